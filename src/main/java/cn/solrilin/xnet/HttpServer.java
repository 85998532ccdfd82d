/*
 * Serves HTTP/1.1 on every XNet connection. accept claims each channel, and a Conn reads into a
 * growing buffer, handles each complete request it holds and reads again only once a request is
 * incomplete; after each response is written it goes back to the buffer. Requests with Upgrade
 * X-AP get a 101 and pass to the AP server; others go through the route chain, where websocket
 * upgrades are handed to a new WebSocket and plain requests are answered with the route's result
 * as text or JSON. Controllers are registered on the chain returned by chain().
 */
package cn.solrilin.xnet;

import cn.solrilin.xchain.IMvc;
import cn.solrilin.xchain.Mvc;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP/1.1 服务: 接收 XNet 的所有连接, 按路由链 {@link IMvc} 处理请求.
 * 请求头 Upgrade 为 websocket 时转为 {@link WebSocket}, 为 {@link AP#X_AP} 时交给 {@link AP}
 */
public class HttpServer extends XNetBase {
    protected static final Logger   log = LoggerFactory.getLogger(HttpServer.class);
    /**
     * Also used by AP to find the end of the upgrade reply.
     */
    protected static final byte[]   HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The fixed GUID that RFC 6455 appends to the client key before hashing for
     * Sec-WebSocket-Accept.
     */
    protected static final String   WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    // 路由链
    protected final IMvc            chain = new Mvc();


    public HttpServer(XNet xNet) { super(xNet); }


    /**
     * 路由链
     * @return {@link IMvc}
     */
    public IMvc chain() { return chain; }


    @Override
    protected void accept(AsynchronousSocketChannel channel, Consumer<Boolean> fn) {
        // Claims every connection, so no later protocol is offered it.
        fn.accept(true);
        new Conn(channel).read();
    }


    /**
     * 解析查询或表单参数
     * @param s a=1&b=2
     * @param params 解析结果
     */
    protected static void parseParams(String s, Map<String, String> params) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // A pair without '=' gets an empty value and a repeated name keeps the last value,
            // e.g. "a=1&b&a=3" gives {a=3, b=""}.
            params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }


    /**
     * 一个http连接: 用 CompletionHandler 读取, 不占用线程等待
     */
    protected class Conn implements CompletionHandler<Integer, ByteBuffer> {
        protected final AsynchronousSocketChannel   channel;
        // 收到未处理的数据
        protected ByteBuffer                        buf = ByteBuffer.allocate(8192);


        Conn(AsynchronousSocketChannel channel) { this.channel = channel; }


        protected void read() { channel.read(buf, buf, this); }


        @Override
        public void completed(Integer count, ByteBuffer b) {
            // A negative count is end of stream.
            if (count < 0) { close(); return; }
            // Flipped so handle parses from the start of the unread data.
            buf.flip();
            next();
        }


        @Override
        public void failed(Throwable ex, ByteBuffer b) { close(); }


        /**
         * 处理缓冲区中的下一个请求, 请求不完整时继续读取
         */
        protected void next() {
            try {
                // true means a write was queued whose callback continues with next or close, or
                // the channel was handed off, so this path must not read again.
                if (handle()) return;
            } catch (Exception ex) {
                log.error("Http request error: " + channel, ex);
                close();
                return;
            }
            // Compact keeps a partial request at the front; a full buffer is doubled, e.g. 8192 to
            // 16384, so requests larger than the buffer can still arrive.
            buf.compact();
            if (!buf.hasRemaining()) buf = ByteBuffer.allocate(buf.capacity() * 2).put(buf.flip());
            read();
        }


        /**
         * 处理一个完整的请求
         * @return false: 请求还不完整
         */
        protected boolean handle() throws Exception {
            // end is the absolute index of the blank line, searched from position.
            int end = Utils.indexOf(buf, HEADER_END);
            if (end < 0) return false;
            // Header bytes are copied through a duplicate so position stays put until the whole
            // request is known to be buffered.
            byte[] hb = new byte[end - buf.position()];
            buf.duplicate().get(hb);
            String[] lines = new String(hb, StandardCharsets.UTF_8).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int k = lines[i].indexOf(':');
                if (k > 0) headers.put(lines[i].substring(0, k).trim().toLowerCase(), lines[i].substring(k + 1).trim());
            }
            // No Content-Length means no body; the request waits until the whole body is in the
            // buffer.
            int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            if (buf.limit() - end - HEADER_END.length < len) return false;
            byte[] body = new byte[len];
            // Position moves past headers and body, so the next handle call sees the following
            // pipelined request.
            buf.position(end + HEADER_END.length);
            buf.get(body);

            String[] rl = lines[0].split(" ");
            // The query is split off, e.g. "/a?x=1" gives path "/a" and params {x=1}.
            int q = rl[1].indexOf('?');
            String path = q < 0 ? rl[1] : rl[1].substring(0, q), upgrade = headers.getOrDefault("upgrade", "");
            Map<String, String> params = new HashMap<>();
            if (q >= 0) parseParams(rl[1].substring(q + 1), params);
            // Form body fields are merged after the query, so a same-named form field overrides
            // the query value.
            if (headers.getOrDefault("content-type", "").contains("application/x-www-form-urlencoded")) parseParams(new String(body, StandardCharsets.UTF_8), params);
            boolean close = "close".equalsIgnoreCase(headers.get("connection"));

            if (AP.X_AP.equalsIgnoreCase(upgrade)) { // xio 直连会话
                AP ap = (AP) xNet.servers.stream().filter(o -> o instanceof AP).findFirst().orElse(null);
                if (ap == null) write(response("404 Not Found", "Not Found", close), close ? this::close : this::next);
                else write(switching(upgrade, ""), () -> ap.open(channel));
                return true;
            }
            // Route lookup uses the X-Upgrade header as protocol, separate from the Upgrade header
            // checked above.
            IMvc.Invoker route = chain.find(headers.getOrDefault("x-upgrade", ""), rl[0], path);
            if (route == null) {
                write(response("404 Not Found", "Not Found", close), close ? this::close : this::next);
                return true;
            }
            if ("websocket".equalsIgnoreCase(upgrade)) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
                WebSocket ws = new WebSocket(channel);
                // The 101 is queued on the WebSocket before the route runs, so anything the route
                // sends goes out after it.
                ws.write(switching(upgrade, "Sec-WebSocket-Accept: " + accept + "\r\n"));
                // The body is null so non-simple parameters stay null; the WebSocket is injected
                // by type, and start begins reading frames after the route has set its listener.
                route.invoke(params, null, ws);
                ws.start();
                return true;
            }
            Object r; String status = "200 OK";
            try {
                // A route exception becomes a 500 whose text body is the message or, if none, the
                // class name.
                r = route.invoke(params, new String(body, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                log.error("Route error: " + lines[0], ex);
                status = "500 Internal Server Error";
                r = ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage();
            }
            // Keep-alive connections go back to next for the following request; Connection: close
            // closes after writing.
            write(response(status, r, close), close ? this::close : this::next);
            return true;
        }


        /**
         * 写数据, 写完后执行 then
         */
        protected void write(ByteBuffer data, Runnable then) {
            channel.write(data, data, new CompletionHandler<Integer, ByteBuffer>() {
                @Override
                public void completed(Integer n, ByteBuffer d) {
                    // Partial writes resume with the same buffer until it is drained.
                    if (d.hasRemaining()) channel.write(d, d, this);
                    else then.run();
                }
                @Override
                public void failed(Throwable ex, ByteBuffer d) { close(); }
            });
        }


        protected void close() {
            try { channel.close(); } catch (IOException e) { log.error("", e); }
        }
    }


    /**
     * http 响应: String 为 text/plain, 其它为 json
     */
    protected static ByteBuffer response(String status, Object result, boolean close) {
        byte[] body = result instanceof String ? ((String) result).getBytes(StandardCharsets.UTF_8) : JSON.toJSONBytes(result);
        // Content-Length counts the encoded body bytes, not characters.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + (result instanceof String ? "text/plain" : "application/json") + "; charset=UTF-8\r\n" +
                "Content-Length: " + body.length + "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n";
        byte[] hb = head.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(hb.length + body.length).put(hb).put(body).flip();
    }


    /**
     * 升级协议的 101 响应
     */
    protected static ByteBuffer switching(String upgrade, String extra) {
        // extra must end with CRLF when non-empty; the final CRLF ends the header block.
        return ByteBuffer.wrap(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: " + upgrade + "\r\nConnection: Upgrade\r\n" + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
