/*
 * Implements a small HTTP/1.1 client that writes requests by hand over raw sockets and parses the
 * responses itself. A caller chains setters for the URL, params, body, headers, cookies and
 * handlers, then calls get, post, put, delete or method. These set the verb and run execute, which
 * builds the request line and headers, borrows a pooled keep-alive socket from getOrCreate, writes
 * the body and passes the input stream to receive. receive parses the status line and headers with
 * processLine and readLine, moves the body through decodeContent or processChunked into the stream
 * chosen by grafting, and resultHandler turns that stream into the returned string. Sockets are
 * shared by every instance in the static socketCache, keyed by protocol, host and port.
 * Per-request state such as responseHeader, respCode, result and chunkedLen is never cleared by
 * execute.
 */
package cn.solrilin.xnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 低功能、轻量级http客户端<br/>
 * 适合: d端数据传输<br/>
 * 优势: 程序内嵌，体积小时效快<br/>
 * <p>
 * {@code new Httper(url).param().header().exHandler().readTimeout().debug().method()}
 *
 */
public class Httper {
    protected final static Logger log = LoggerFactory.getLogger(Httper.class);
    /**
     * 长链接的 Socket 多久验证可用性
     */
    protected final static long   checkValidTimeout = Long.getLong("xnetHttpCheckValidTimeout", 30_000L);
    /**
     * 全部长链接
     */
    protected final static Map<String, List<SocketHolder>> socketCache = new ConcurrentHashMap<>();
    /**
     * CRLF, written after every request line; readLine splits on its last byte only, so a parsed
     * line keeps its trailing "\r".
     */
    protected final static String end = "\r\n";

    /**
     * Target URL. For GET, execute appends the params to it as a query, and the default
     * resultHandler checks it for a ".m3u8" suffix.
     */
    protected String         urlStr;
    /**
     * 内容类型
     */
    protected String         contentType;
    /**
     * Set by the verb methods just before execute and written unchanged into the request line; the
     * digestAuth pre-request also reads it when computing its hash.
     */
    protected String         method;
    /**
     * When non-empty, this body takes precedence over params in execute and is encoded with
     * charset.
     */
    protected String         bodyStr;
    /**
     * Insertion-ordered and null until the first param call. For GET the entries go into the URL,
     * for multipart they become form parts, and for POST they become a urlencoded body.
     */
    protected Map<String, Param>  params;
    /**
     * Sent as a single Cookie header joined by ";", and also filled from the set-cookie response
     * headers that receive parses.
     */
    protected Map<String, Object> cookies;
    /**
     * Header order is kept as set. execute adds its defaults with putIfAbsent, so values the
     * caller set win, but only under the exact same name case.
     */
    protected final Map<String, String>     requestHeader  = new LinkedHashMap<>();// 客户端请求头

    /**
     * 服务端响应回来的http头
     */
    public final Map<String, String>        responseHeader = new LinkedHashMap<>();

    /**
     * Http 请求连接超时
     */
    protected       int      connectTimeout = 3000;
    /**
     * 收取服务端数据超时
     */
    protected       int            readTimeout = 10_000;
    /**
     * 服务远端响应码
     */
    protected       Integer        respCode;
    /**
     * 是否打印日志
     */
    protected       boolean        debug;
    /**
     * 如果请求IO发送错误 重新发送次数
     */
    protected       int            ioExceptionRetryCount = 0;
    /**
     * Used to encode the request text and body, to decode header lines, and as the fallback
     * charset for the result string.
     */
    protected       Charset        charset               = StandardCharsets.UTF_8;
    /**
     * 异常处理
     */
    protected       BiConsumer<Throwable, Httper> exHandler;
    /**
     * 用来嫁接 响应数据的输出流
     */
    protected Function<Map<String, String>, OutputStream> grafting;
    /**
     * 这些类型的响应数据转换为字符串
     */
    protected final Set<String> toStringType = new HashSet<>(Arrays.asList(
        "application/json",
        "text/plain",
        "application/javascript",
        "application/x-javascript",
        "text/html",
        "text/css",
        "text/xml"
    ));
    /**
     * Default handler. It returns the body as text only when the output is a ByteArrayOutputStream
     * and the content type is missing, listed in toStringType, or the URL ends with ".m3u8";
     * otherwise it returns null, which leaves result null.
     */
    protected BiFunction<OutputStream, Map<String, String>, ?> resultHandler = (os, headers) -> {
        String _ct = headers.get("content-type");
        // 不带"content-type"的字节流直接转换为 字符串
        if (_ct == null || _ct.isEmpty()) {
            if (os instanceof ByteArrayOutputStream) {
                try {
                    return ((ByteArrayOutputStream) os).toString(charset.name());
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return Optional.ofNullable(_ct).map(s -> s.split(";")).map(arr -> {
            String ct = arr[0].trim().toLowerCase();
            // Takes the text after "=" in the second segment, e.g. "text/html; charset=GBK" yields
            // "GBK"; with only one segment the configured charset name is used.
            String charset = arr.length > 1 ? arr[1].trim().split("=")[1] : this.charset.toString();

            if (toStringType.contains(ct) || urlStr.endsWith(".m3u8")) {
                if (os instanceof ByteArrayOutputStream) {
                    try {
                        return ((ByteArrayOutputStream) os).toString(charset);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return null;
        }).orElse(null);
    };

    /**
     * Bytes still owed by the current chunk, carried across processChunked calls; values of zero
     * and below mark which framing line is expected next (see processChunked).
     */
    protected transient long chunkedLen = 0;
    /**
     * Requests run synchronously at the start of every execute, including a retry; digestAuth adds
     * one whose handler sets this instance's Authorization header.
     */
    protected final List<Httper> preReq = new LinkedList<>();
    /**
     * 最后执行的返回结果
     */
    protected String result = null;

    /**
     * 请求服务端
     *
     * @param url http|https url
     */
    public Httper(String url) {
        // Only stores the URL; an empty or null URL is rejected later, in execute.
        urlStr = url;
    }


    /**
     * Tries to close every pooled socket. SocketHolder.close only acts on released holders, so a
     * socket currently locked by a request stays open. Removal during the loop is tolerated
     * because each list is a CopyOnWriteArrayList.
     */
    public static void close() {
        for (Map.Entry<String, List<SocketHolder>> e : socketCache.entrySet()) {
            for (SocketHolder sh : e.getValue()) {
                sh.close();
            }
        }
    }

    /**
     * Get请求
     * @return 远端server响应内容
     */
    public String get() {
        // For GET, execute moves the params into the URL query.
        method = "GET";
        return execute();
    }

    /**
     * Streams the body into a caller stream chosen from the text after "filename=" in
     * content-disposition, or from null when that header is absent. The result handler is replaced
     * so the stream is closed and result becomes null.
     */
    public Httper fileHandle(Function<String, OutputStream> fileConsumer) {
        if (fileConsumer == null) return this;
        grafting = headers -> {
            return fileConsumer.apply(
                Optional.ofNullable(headers.get("content-disposition")).map(s -> s.split("filename=")[1].trim()).
                    orElse(null)
            );
        };
        resultHandler = (os, headers) -> {
            try {
                os.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return null;
        };
        return this;
    }

    /**
     * 处理http响应结果
     * @param resultHandler [响应字节流, 响应的http response头, ]
     * @return
     */
    public Httper resultHandle(BiFunction<OutputStream, Map<String, String>, ?> resultHandler) {
        // Replaces the default string conversion; the returned object's toString becomes result,
        // and a null return gives a null result.
        this.resultHandler = resultHandler;
        return this;
    }

    /**
     * Post请求
     * @return 远端server响应内容
     */
    public String post() {
        method = "POST";
        return execute();
    }

    public String put() {
        method = "PUT";
        return execute();
    }
    public String delete() {
        method = "DELETE";
        return execute();
    }

    /**
     * Any verb is accepted, but only "GET" puts params in the URL and only "POST" sends them as a
     * urlencoded body. Another verb with plain params and no body sends Content-Length:0.
     */
    public String method(String method) {
        this.method = method;
        return execute();
    }


    /**
     * 设置内容类型
     * @param contentType text/xml;charset=xxx; application/json;charset=xxx;
     * @return Httper
     */
    public Httper contentType(String contentType) {
        // execute appends ";charset=" plus the configured charset unless that exact text is
        // present; a multipart type is rewritten with a boundary instead.
        this.contentType = contentType;
        return this;
    }


    /**
     * Compared with the lowercased content type in the default handler, so entries must be
     * lowercase to match.
     */
    public Httper toStringType(String contentType) {
        toStringType.add(contentType);
        return this;
    }

    /**
     * 设置json类型请求体
     * @param jsonStr
     * @return Httper
     */
    public Httper jsonBody(String jsonStr) {
        this.bodyStr = jsonStr;
        this.contentType = "application/json";
        return this;
    }

    public Httper textBody(String bodyStr) {
        this.bodyStr = bodyStr;
        this.contentType = "text/plain";
        return this;
    }
    public Httper formBody(String bodyStr) {
        this.bodyStr = bodyStr;
        this.contentType = "application/x-www-form-urlencoded";
        return this;
    }
    /**
     * 设置元数据请求体
     * @param bodyStr
     * @return Httper
     */
    public Httper body(String bodyStr) {
        // Keeps any earlier contentType; if none was set, execute sends form-urlencoded with the
        // charset.
        this.bodyStr = bodyStr;
        return this;
    }
    public Httper body(String bodyStr, String contentType) {
        this.bodyStr = bodyStr;
        this.contentType = contentType;
        return this;
    }

    /**
     * Milliseconds. getOrCreate applies the value to the socket each time it is borrowed.
     */
    public Httper readTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }
    public Httper connectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    /**
     * Besides logging, debug without an exHandler makes execute swallow a failure and return the
     * current result instead of throwing.
     */
    public Httper debug() {
        return debug(true);
    }
    public Httper debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Charset.forName throws for an unknown or unsupported name.
     */
    public Httper charset(String charset) {
        this.charset = Charset.forName(charset);
        return this;
    }

    /**
     * The id also becomes the multipart boundary suffix and prefixes the log lines.
     */
    public Httper id(String id) {
        header("x-request-id", id);
        return this;
    }

    /**
     * A File value switches the request to multipart. A null value is stored but is skipped by
     * both the GET query and the POST form.
     */
    public Httper param(String name, Object value) {
        if (params == null) params = new LinkedHashMap<>();
        params.put(name, new Param(value));
        if (value instanceof File) contentType = "multipart/form-data";
        return this;
    }

    /**
     * The per-param content type is used only for non-file multipart parts.
     */
    public Httper param(String name, Object value, String contentType) {
        if (params == null) params = new LinkedHashMap<>();
        params.put(name, new Param(value, contentType));
        if (value instanceof File) this.contentType = "multipart/form-data";
        return this;
    }

    /**
     * 添加 文件流
     * @param name 参数名
     * @param is 输入源
     * @param length 长度
     * @param filename 文件名
     * @return 当前
     */
    public Httper fileStream(String name, InputStream is, int length, String filename) {
        // Forces multipart. FileStream rejects a null stream or a length below 1, and execute
        // reads at most that length without closing the stream.
        if (params == null) params = new LinkedHashMap<>();
        params.put(name, new Param(new FileStream(is, length, filename)));
        this.contentType = "multipart/form-data";
        return this;
    }

    /**
     * put replaces an earlier value under the same name; names differing only in case are sent as
     * separate headers.
     */
    public Httper header(String name, String value) {
        requestHeader.put(name, value);
        return this;
    }

    /**
     * 摘要认证: 先执行一次前置请求, 从 www-authenticate 响应头计算 Authorization 头
     * @param username
     * @param password
     * @return 当前
     */
    public Httper digestAuth(String username, String password) {
        // Registers a pre-request to the same URL, sent with this instance's content type and verb
        // and expected to return a www-authenticate challenge. Its handler cuts realm, qop, nonce
        // and opaque out of that header by string splitting and sets the resulting Authorization
        // header on this instance before the main request is built.
        preReq.add(new Httper(urlStr).resultHandle((os, headers) -> {
            // resultHandler here is the outer instance's field, read when the pre-request
            // finishes, so the pre-request's body is still turned into its result.
            Object r = resultHandler.apply(os, headers);

            String hValue = headers.get("www-authenticate");
            String realm = hValue.split("realm=")[1].split(",")[0].trim().replace("\"", "");
            String qop = hValue.split("qop=")[1].split(",")[0].trim().replace("\"", "");
            String nonce = hValue.split("nonce=")[1].split(",")[0].replace("\"", "");
            String opaque = hValue.contains("opaque") ? hValue.split("opaque=")[1].split(",")[0].replace("\"", "") : null;

            // nc stays "00000001", and a fresh cnonce is drawn each time the pre-request runs.
            String nc = "00000001";
            URI uri = URI.create(urlStr);
            String cnonce = UUID.randomUUID().toString().replace("-", "");

            StringBuilder sb = new StringBuilder();
            sb.append("Digest ").append("username=\"").append(username).append("\",") .append("realm=\"").append(realm).append("\",")
              .append("qop=").append(qop).append(",").append("nonce=\"").append(nonce).append("\",").append("uri=\"").append(uri.getPath()).append("\",")
              .append("nc=").append(nc).append(",").append("cnonce=\"").append(cnonce).append("\"")
            ;
            // opaque is appended only when the challenge contained it.
            if (opaque != null && !nonce.isEmpty()) sb.append(",opaque=\"").append(opaque).append("\"");

            // The response value is Utils.md5Hex over "ha1:nonce:nc:cnonce:qop:ha2", where ha1
            // covers "user:realm:password" and ha2 covers "METHOD:path".
            String ha1 = Utils.md5Hex((username + ":" + realm + ":" + password).getBytes());
            String ha2 = Utils.md5Hex((method.toUpperCase() + ":" + uri.getPath()).getBytes());
            String response = Utils.md5Hex((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2).getBytes());
            sb.append(",response=\"").append(response).append("\"");

            header("Authorization", sb.toString());
            return r;
        }));
        return this;
    }


    /**
     * "Basic " + Base64(username + ":" + password)
     * @param username
     * @param password
     * @return Httper
     */
    public Httper basicAuth(String username, String password) {
        // getBytes here uses the platform default charset, not this.charset.
        header("Authorization", "Basic " + new String(Base64.getEncoder().encode((username + ":" + password).getBytes())));
        return this;
    }

    /**
     * receive also calls this for each set-cookie, so server cookies accumulate and a later value
     * for the same name replaces the earlier one.
     */
    public Httper cookie(String name, Object value) {
        if (cookies == null) cookies = new LinkedHashMap<>(7);
        cookies.put(name, value);
        return this;
    }

    /**
     * Each call adds a handler; they run in the order they were added, and the first one's
     * exception stops the rest.
     */
    public Httper exHandler(BiConsumer<Throwable, Httper> exHandler) {
        if (this.exHandler == null) this.exHandler = exHandler;
        else {
            BiConsumer<Throwable, Httper> exist = this.exHandler;
            this.exHandler = (ex, h) -> {
                exist.accept(ex, h); exHandler.accept(ex, h);
            };
        }
        return this;
    }


    /**
     * Returns the live map, null when no cookie was set or received.
     */
    public Map<String, Object> cookies() { return cookies; }


    /**
     * server response code
     */
    public Integer getResponseCode() {
        // Null until a status line has been parsed.
        return respCode;
    }


    /**
     * value may be a File, a FileStream, or any object whose toString is sent; contentType matters
     * only for non-file multipart parts.
     */
    protected static class Param {
        public final Object value;
        public final String contentType;

        public Param(Object value) {
            this(value, null);
        }
        public Param(Object value, String contentType) {
            this.value = value;
            this.contentType = contentType;
        }
    }

    /**
     * Pooled connection. _locked true means some request owns it, and it starts true so the
     * creator owns a new holder until it calls release. lastUsed is the time of the last borrow.
     */
    protected static class SocketHolder implements AutoCloseable {
        final Socket socket;
        final String key;
        /**
         * Idle limit in milliseconds from a system property, default 1,800,000 (thirty minutes).
         */
        final long expire = Long.getLong("xnetHttpConnectionExpire", 1000 * 60 * 30);
        long lastUsed = System.currentTimeMillis();
        final AtomicBoolean _locked = new AtomicBoolean(true);

        public SocketHolder(Socket socket, String key) {
            this.socket = socket;
            this.key = key;
        }

        @Override
        public void close() {
            // Acts only if it can flip _locked from false to true, so owners call release first; a
            // second close finds the flag already true and does nothing.
            if (_locked.compareAndSet(false, true)) {
                List<SocketHolder> holders = socketCache.get(key);
                holders.remove(this);
                // Emptiness is rechecked under the socketCache lock that getOrCreate also holds
                // while adding, so a list that just gained a holder is not dropped.
                if (holders.isEmpty()) {
                    synchronized (socketCache) {
                        if (holders.isEmpty()) socketCache.remove(key);
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    log.error("close socket error: " + key, e);
                }
            }
        }


        /**
         * True when idle longer than expire, e.g. lastUsed 0, now 1,800,001, default expire gives
         * true.
         */
        boolean isExpired(long now) { return now - lastUsed > expire; }

        /**
         * Hands the holder back to the pool, where it can be borrowed again or closed.
         */
        void release() { this._locked.set(false); }
    }


    /**
     * 得到(或创建)长链接
     * @param uri
     * @return SocketHolder
     */
    protected SocketHolder getOrCreate(URI uri) throws Exception {
        String proto = uri.toURL().getProtocol();
        boolean secure = "https".equalsIgnoreCase(proto);
        int port = uri.getPort() > 1 ? uri.getPort() : (secure ? 443 : 80);
        String key = proto + "://" + uri.getHost() + ":" + port;
        // The list per key is created lazily with a double check under the socketCache lock.
        List<SocketHolder> holders = socketCache.get(key);
        if (holders == null) {
            synchronized (socketCache) {
                holders = socketCache.get(key);
                if (holders == null) {
                    holders = new CopyOnWriteArrayList<>(); // 需要Iterator过程中不能报错
                    socketCache.put(key, holders);
                }
            }
        }

        long now = System.currentTimeMillis();

        for (Iterator<SocketHolder> it = holders.iterator(); it.hasNext(); ) {
            SocketHolder holder = it.next();
            // The compare-and-set claims the holder, so at most one request uses a socket at a
            // time; holders owned elsewhere are skipped.
            if (!holder._locked.compareAndSet(false, true)) continue;
            // 判断 socket 是否可用
            if (
                    holder.socket.isClosed() || !holder.socket.isConnected() || !holder.socket.isBound() ||
                    holder.socket.isInputShutdown() || holder.socket.isOutputShutdown() || holder.isExpired(now)
            ) {
                // release comes before close because close only acts on released holders.
                holder.release(); holder.close();
                continue;
            }

            // A holder idle past checkValidTimeout is probed with a 1 ms read: -1 means the peer
            // closed, a timeout means the connection is alive with nothing pending, and any other
            // IOException means it is broken.
            if (now - holder.lastUsed > checkValidTimeout) { // 还可能存在损坏的socket, 验证可用性
                try {
                    holder.socket.setSoTimeout(1);
                    if (holder.socket.getInputStream().read() == -1) {
                        holder.release(); holder.close();
                        continue;
                    }
                } catch (SocketTimeoutException ignore) {
                } catch (IOException ex) { // reset or otherwise broken
                    holder.release(); holder.close();
                    continue;
                }
            }

            // Restores this request's read timeout after the 1 ms probe.
            holder.socket.setSoTimeout(readTimeout);
            holder.lastUsed = now;

            /**
             * 清理过期空闲链接
             */
            while (it.hasNext()) {
                // After one holder is claimed, the rest of the list is swept for expired holders;
                // close skips any still locked.
                SocketHolder h = it.next();
                if (h.isExpired(now)) h.close();
            }

            return holder;
        }

        // No usable pooled socket, so a new TCP connection is opened within connectTimeout.
        Socket socket = SocketFactory.getDefault().createSocket();
        socket.setKeepAlive(true);
        socket.setReuseAddress(false);
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(uri.getHost(), port), connectTimeout);
        if (secure) {
            // init with nulls uses the default key managers, trust managers and randomness.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            // The TLS socket wraps the connected one; passing true makes closing it close the
            // underlying socket too.
            socket = sc.getSocketFactory().createSocket(socket, uri.getHost(), port,true);
            SSLSocket sso = (SSLSocket) socket;
            // The handshake also checks that the certificate is issued for uri's host.
            SSLParameters sp = sso.getSSLParameters();
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            sso.setSSLParameters(sp);
            sso.startHandshake();
        }
        // Joins the pool still locked; the caller releases or closes it after the response. It is
        // added under the lock that close() takes, to the key's current list, since a close() may
        // have dropped the list taken above.
        SocketHolder holder = new SocketHolder(socket, key);
        synchronized (socketCache) { holders = socketCache.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()); holders.add(holder); }
        // The read timeout is set on the final (possibly TLS) socket that receive will read from.
        socket.setSoTimeout(readTimeout);

        // Logs the pool size for this key after the new holder was added.
        log.info("New connection({})({}): {}", holders.size(), proto, socket);

        return holder;
    }


    /**
     * Sends the request and reads the response. An IOException while connecting or sending is
     * retried once. Any other failure is thrown as a RuntimeException, passed to exHandler, or
     * swallowed in debug mode, and the method returns result.
     */
    protected String execute() {
        if (urlStr == null || urlStr.isEmpty()) throw new IllegalArgumentException("url不能为空");
        // boundary is non-null only for multipart requests.
        String boundary = null; Exception ex = null; SocketHolder holder = null; // 用于请求表单
        // start stays 0 unless logging is wanted, and 0 turns off the final log line.
        long start = (debug || log.isDebugEnabled()) ? System.currentTimeMillis() : 0L;
        try {
            for (Httper h : preReq) { // 先执行前置请求
                // Each pre-request gets this instance's current content type and verb and runs to
                // completion first.
                h.contentType(contentType).method(method);
            }
            // For GET, params with non-null keys and values are merged into the URL.
            // Collectors.toMap yields a HashMap, so query order need not follow insertion order.
            URI uri = URI.create(
                    "GET".equalsIgnoreCase(method) ? buildUrl(urlStr, params == null ? null :
                    params.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getValue() != null && entry.getValue().value != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().value)))
                    : urlStr
            );
            // Builds a request line such as "GET /a/b?x=1 HTTP/1.1"; the headers are appended
            // below.
            StringBuilder pre = new StringBuilder(); // 请求头
            // The raw path and query keep their percent-encoding, the query's produced by buildUrl.
            // An empty path is sent as "/".
            pre.append(method).append(" ").
                    append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()).
                    append((uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).// 此处用 getQuery() 会与input混淆; 这里先不支持form-urlencoded方式请求get
                    append(" ").
                    append("HTTP/1.1");

            // With no content type set, the default is e.g.
            // "application/x-www-form-urlencoded;charset=UTF-8".
            if (contentType == null) { // contentType 是app和server之间数据商定
                this.contentType = "application/x-www-form-urlencoded;charset=" + this.charset;
            } else {
                if (contentType.toLowerCase().contains("multipart/form-data")) {
                    // The boundary reuses the request id, creating one that is then also sent as
                    // x-request-id, e.g. id "abc" gives "boundaryabc".
                    String id = requestHeader.computeIfAbsent("x-request-id",
                        k -> UUID.randomUUID().toString().replace("-", "")
                    );
                    boundary = "boundary" + id;
                    this.contentType = "multipart/form-data;boundary=" + boundary;
                } else {
                    // Appends the charset unless the exact text ";charset=" is already present.
                    if (!contentType.toLowerCase().contains(";charset=")) contentType += ";charset=" + this.charset;
                }
            }

            // Defaults go in only when the caller has not set the same name with the same case.
            requestHeader.putIfAbsent("Accept", "*/*");
            // Host carries a port only when the URL states one explicitly.
            requestHeader.putIfAbsent("Host", uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""));
            requestHeader.putIfAbsent("Connection", "keep-alive");
            requestHeader.putIfAbsent("User-Agent", "XNet");
            requestHeader.putIfAbsent("Content-Type", contentType); // 服务端需要的数据类型
            // Cookies are joined as "a=1;b=2" with no space, unless a Cookie header was set
            // directly.
            if (cookies != null) {
                requestHeader.putIfAbsent("Cookie", cookies.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).
                        collect(Collectors.joining(";")));
            }

            // Each header is written as "Name:value" after a CRLF, so pre has no trailing CRLF
            // yet; every branch below adds Content-Length and the blank line.
            for (Map.Entry<String, String> e : requestHeader.entrySet()) {
                pre.append(end).append(e.getKey()).append(":").append(e.getValue());
            }

            // The socket comes back locked and is owned by this call until the release in the
            // finally below or in the catch.
            holder = getOrCreate(uri);
            OutputStream os = holder.socket.getOutputStream();
            if (bodyStr != null && !bodyStr.isEmpty()) {
                // Content-Length is the encoded byte count, e.g. "é" in UTF-8 counts 2.
                byte[] bs = bodyStr.getBytes(charset);
                pre.append(end).append("Content-Length:").append(bs.length).append(end);
                pre.append(end);
                os.write((pre.toString().getBytes(charset)));// 写请求头
                os.write(bs);
            } else if (boundary != null && params != null && !params.isEmpty()) { // 传递表单
                // The overridden add sums byte arrays, File lengths and declared stream lengths,
                // so the total is known before any body byte is written.
                AtomicLong contentLength = new AtomicLong(); // 数据部分长度
                // piece holds byte arrays, Files and FileStreams in the order they are written.
                List<Object> piece = new LinkedList<Object>() { // 请求体
                    @Override
                    public boolean add(Object o) {
                        if (o instanceof byte[]) contentLength.addAndGet(((byte[]) o).length);
                        else if (o instanceof File) contentLength.addAndGet(((File) o).length());
                        else if (o instanceof FileStream) contentLength.addAndGet(((FileStream) o).length);
                        return super.add(o);
                    }
                };
                String twoHyphens = "--";

                /**
                 *  将 文件 排在最后面
                 */
                for (Iterator<Map.Entry<String, Param>> it = params.entrySet().stream().sorted((left, right) -> {
                    // Puts File parts last. FileStream is not File, so it sorts with the plain
                    // fields, and the stable sort keeps insertion order within each group.
                    if (left.getValue().value instanceof File && !(right.getValue().value instanceof File)) return 1;
                    else if (!(left.getValue().value instanceof File) && right.getValue().value instanceof File) return -1;
                    else return 0;
                }).iterator(); it.hasNext(); ) {
                    Map.Entry<String, Param> e = it.next();
                    // Each part opens with CRLF, "--" and the boundary; these bytes count toward
                    // Content-Length.
                    StringBuilder sb = new StringBuilder().append(end).append(twoHyphens).append(boundary).append(end);
                    if (e.getValue().value instanceof File) {
                        // File part header with the File's own name and octet-stream type; the
                        // file's bytes follow as a separate piece read at write time.
                        piece.add(sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"; filename=\"").append(((File) e.getValue().value).getName()).append("\"").append(end).
                                append("Content-Type: application/octet-stream").append(end).append(end).toString().getBytes(charset));
                        piece.add(e.getValue().value);
                    } else if(e.getValue().value instanceof FileStream) {
                        piece.add(sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"; filename=\"").append(((FileStream) e.getValue().value).name).append("\"").append(end).
                                append("Content-Type: application/octet-stream").append(end).append(end).toString().getBytes(charset));
                        piece.add(e.getValue().value);
                    } else {
                        // Plain field: the value's toString, under the part's own content type or
                        // text/plain.
                        piece.add(sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"").append(end).
                                append("Content-Type: ").append(e.getValue().contentType == null ? "text/plain" : e.getValue().contentType).append(end).
                                append(end).
                                append(e.getValue() == null ? "" : e.getValue().value).
                                toString().getBytes(charset));
                    }
                }
                // Closing delimiter: CRLF, "--boundary--", then two CRLFs.
                piece.add(new StringBuilder().append(end).append(twoHyphens).append(boundary).append(twoHyphens).append(end).append(end).toString().getBytes(charset));

                // File lengths were measured when the parts were added, so a file must not change
                // size before it is written or the body will not match this header.
                pre.append(end).append("Content-Length:").append(contentLength.get()).append(end).append(end);
                os.write((pre.toString().getBytes(charset)));// 写请求头

                for (Object b : piece) {// 写请求主体
                    if (b instanceof byte[]) {
                        os.write((byte[]) b);
                    } else if (b instanceof File) {
                        // Files are copied in 5 KB blocks and closed afterwards.
                        try (FileInputStream is = new FileInputStream((File) b)) {
                            int l ;
                            byte[] bs = new byte[5 * 1024]; // 每次读取的文件块
                            while ( -1 != (l = is.read(bs)) ) {
                                os.write(bs, 0, l);
                            }
                        }
                    } else if (b instanceof FileStream) {
                        FileStream fs = (FileStream) b;
                        int l ;
                        long remain = fs.length; // 只写声明的长度, 与 Content-Length 一致
                        byte[] bs = new byte[5 * 1024];
                        // Reads no more than the bytes still owed and stops early if the stream
                        // ends; the stream is not closed here.
                        while ( remain > 0 && -1 != (l = fs.is.read(bs, 0, (int) Math.min(bs.length, remain))) ) {
                            os.write(bs, 0, l);
                            remain -= l;
                        }
                    }
                }
            } else if ("POST".equalsIgnoreCase(method) && params != null && !params.isEmpty()) { // 请求表单
                // Keys are sent as they are; values use one-argument URLEncoder.encode, which uses
                // the platform default encoding, e.g. a="x y" gives "a=x+y".
                String queryStr = params.entrySet().stream().filter(entry -> entry.getValue().value != null).
                        map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue().value.toString())).
                        collect(Collectors.joining("&"));
                byte[] body = queryStr.getBytes(charset);
                pre.append(end).append("Content-Length:").append(body.length).append(end);
                pre.append(end);
                os.write((pre.toString().getBytes(charset)));// 写请求头
                os.write(body);
            } else { // 无参数
                // Every other case, GET included, sends an explicit Content-Length:0.
                pre.append(end).append("Content-Length:0").append(end).append(end);
                os.write((pre.toString().getBytes(charset)));
            }

            os.flush();
        } catch (Exception err) {
            // An IOException while connecting or sending triggers one retry. The counter is
            // incremented, so a second failure is kept; the dropped socket is closed so the retry
            // takes another or a new one, and the whole request, pre-requests included, is
            // rebuilt.
            if ((err instanceof IOException) && ioExceptionRetryCount++ < 1) {
                if (holder != null) { holder.release(); holder.close(); } // 防止死链
                return execute();
            } else {
                ex = err;
                // A non-IO failure, or a second IOException, is kept for the error handling below.
                if (holder != null) { holder.release(); holder.close(); } // a failed receive is closed in its finally
            }
        }
        if (ex == null && holder != null) {
            // The response is read only after a successful send.
            try { receive(holder.socket.getInputStream()); } // 处理服务端响应数据
            catch (Exception e) {
                ex = e;
            } finally {
                // The connection returns to the pool only on a 200 response without "connection:
                // close"; any other status closes the socket.
                // close() only acts on a released holder, so release() comes first.
                holder.release();
                if ("close".equalsIgnoreCase(responseHeader.get("connection")) || respCode == null || respCode != 200) holder.close();
            }
        }
        if (start > 0) { // and log
            String id = requestHeader.get("x-request-id");
            // The log line holds the id, verb, URL, params, body, elapsed milliseconds, status and
            // result.
            String logMsg = (id == null ? "" : "(" + id + ")")
                    + "(" + method + ")" + urlStr + (params == null ? "" : ", params: " + params) + (bodyStr == null ? "" : ", body: " + bodyStr)
                    + ", spend: " + (System.currentTimeMillis() - start)
                    + ", result" + (respCode == null ? "" : "(" + respCode + ")") + ": " + result;
            if (ex == null) log.info(logMsg);
            else log.error(logMsg, ex);
        }
        if (ex != null) {
            // Without a handler and not in debug mode the failure is thrown; with a handler it is
            // passed on and result, possibly null, is returned.
            if (exHandler == null && !debug) {
                if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                else throw new RuntimeException(ex);
            } else if (exHandler != null) exHandler.accept(ex, this);
        }

        return result;
    }


    /**
     * Runs a small state machine over 2048-byte reads: status line, then headers, then body. datas
     * holds bytes read but not yet consumed, carried from one read to the next.
     */
    protected void receive(InputStream is) throws Exception {
        List<ByteBuffer> datas = new LinkedList<>(); // 未处理好数据
        AtomicBoolean firstLine = new AtomicBoolean(false), headerEnd = new AtomicBoolean(false);
        AtomicReference<OutputStream> os = new AtomicReference<>();
        AtomicReference<ByteArrayOutputStream> gzip = new AtomicReference<>(); // 压缩的数据
        AtomicReference<Long> contentLength = new AtomicReference<>();
        // A progress line is logged once for each 5 MB step; logFlags remembers the steps already
        // logged.
        int logPerStep = 5 * 1024 * 1024; // 每5MB打印一次相应进度日志
        Set<Long> logFlags = new HashSet<>();
        long contentCount = 0L, logFlag; // 记录 已处理的数据
        AtomicBoolean chunked = new AtomicBoolean(false);
        int len;
        readLoop:
        while (true) {
            byte[] bs = new byte[2048];
            len = is.read(bs);
            // Without Content-Length or chunking, the body ends when the server closes.
            if (len == -1) { if (headerEnd.get() && !chunked.get() && contentLength.get() == null) break; throw new EOFException(); }
            // A zero-length read adds nothing, and processing resumes with what is already
            // buffered.
            if (len > 0) datas.add(ByteBuffer.wrap(bs, 0, len));
            if (datas.isEmpty()) continue;

            if (!firstLine.get()) {
                if (processLine(datas, line -> {
                    line = line.replace("\r", "");
                    String[] arr = line.split(" ");
                    // The status is the second space-separated token, e.g. "HTTP/1.1 404 Not
                    // Found" gives 404.
                    this.respCode = Integer.valueOf(arr[1]);
                    firstLine.set(true);
                })) {
                    // 继续读取header
                } else {
                    continue;
                }
            }

            while (!headerEnd.get()) {
                if (
                    processLine(datas, line -> {
                        // A line holding only "\r" is the blank line that ends the headers.
                        if ("\r".equals(line)) {
                            headerEnd.set(true);
                            // A missing content-length leaves the limit null; a negative one is
                            // rejected.
                            contentLength.set(Optional.ofNullable(responseHeader.get("content-length")).map(String::trim).map(Long::valueOf).orElse(null));
                            if (contentLength.get() != null && contentLength.get() < 0) {
                                throw new IllegalArgumentException("Incorrect content-length: " + contentLength.get());
                            }
                            chunked.set(Optional.ofNullable(responseHeader.get("transfer-encoding")).map("chunked"::equalsIgnoreCase).orElse(false));
                            // Without grafting, the body goes to a ByteArrayOutputStream sized
                            // min(Content-Length, 8192), or 512 when no length is given; the
                            // choice is stored on the instance.
                            grafting = grafting == null ? headers -> new ByteArrayOutputStream(contentLength.get() == null ? 512 : (int) Math.min(contentLength.get(), 8192L))
                                                        : grafting;
                            os.set(grafting.apply(responseHeader));
                            // A gzip body is gathered whole and decoded as one stream after the
                            // read loop.
                            if ("gzip".equalsIgnoreCase(responseHeader.get("content-encoding"))) gzip.set(new ByteArrayOutputStream());
                        } else {
                            int index = line.indexOf(":");
                            // Names are lowercased and values trimmed, e.g. "Content-Type:
                            // text/html\r" is stored as "content-type" with value "text/html".
                            String hName = line.substring(0, index).toLowerCase(), hValue = line.substring(index + 1).trim();
                            if ("set-cookie".equals(hName)) { // 处理cookie
                                // Only the name=value before the first ";" becomes a cookie, split
                                // at the first "=".
                                String[] nameValue = hValue.split(";")[0].split("=", 2);
                                cookie(nameValue[0].trim(), nameValue[1]);
                                // Repeated set-cookie values are joined with ","; other repeated
                                // headers keep the last value.
                                if (responseHeader.containsKey(hName)) hValue = responseHeader.get(hName) + "," + hValue;
                            }
                            responseHeader.put(hName, hValue);
                        }
                    })
                ) { // 已处理 response header部分
                    // 继续读取header
                } else {
                    // Headers are incomplete, so the outer loop reads more bytes.
                    continue readLoop; // 数据不够, 继续读取
                }
            }

            if (chunked.get()) { // 处理 Transfer-Encoding: chunked
//                 [16进制长度信息]/r/n[n位数据部分]/r/n[16进制长度信息]/r/n[n位数据部分]/r/n0/r/n/r/n // r/n是chunk包分隔符
                contentCount += len;
                // Chunked bodies end when processChunked sees the terminating blank line.
                if (processChunked(datas, gzip.get() == null ? os.get() : gzip.get())) break; // 结束
            } else {
                // decodeContent returns body bytes moved. Reading stops at Content-Length, or at
                // once for 204 or 304 without a length; otherwise it continues until the server
                // closes.
                contentCount += decodeContent(datas, gzip.get() == null ? os.get() : gzip.get(), contentLength.get());
                // 204 and 304 answers have no body.
                if (contentLength.get() == null ? respCode == 204 || respCode == 304 : contentCount >= contentLength.get()) break; // 结束
            }

            if ((logFlag = contentCount / logPerStep) > 0 && !logFlags.contains(logFlag)) {
                logFlags.add(logFlag);
                String id = requestHeader.get("x-request-id");
                log.info("{}Http received. {}{}",
                        (id != null && !id.isEmpty() ? "(" + id + ")" : ""),
                        contentLength.get() == null ? "" : contentLength.get() + ", ", contentCount
                );
            }
        }

        if (gzip.get() != null) {
            // A gzip body is inflated in one pass into the chosen output stream.
            try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gzip.get().toByteArray()))) { gis.transferTo(os.get()); }
        }
        // result is the handler's return value as a string, or null.
        this.result = Optional.ofNullable(resultHandler.apply(os.get(), responseHeader)).map(Object::toString).orElse(null);
    }


    /**
     * 处理一行文本
     * @param datas
     * @param lineConsumer
     * @return true: have line to next, false: 已经读取结束
     */
    protected boolean processLine(List<ByteBuffer> datas, Consumer<String> lineConsumer) {
        // Returns false when no complete line is buffered yet; empty buffers at the front are
        // dropped first.
        if (datas.isEmpty()) return false;
        ByteBuffer first = datas.get(0);
        if (!first.hasRemaining()) { datas.remove(0); return processLine(datas, lineConsumer); }
        String line = readLine(first);
        if (line != null) {
            lineConsumer.accept(line);
            return true; // have line to next
        } else {
            // When the first buffer has no delimiter it is merged with the second and the search
            // is retried, e.g. "HTTP/1.1 2" plus "00 OK\r\n" becomes one buffer holding the full
            // line.
            if (datas.size() > 1) {
                ByteBuffer second = datas.remove(1);
                // put drains the remaining bytes of both buffers and flip makes the merged buffer
                // readable from its start.
                datas.set(0, ByteBuffer.allocate(first.remaining() + second.remaining()).put(first).put(second).flip());
                return processLine(datas, lineConsumer);
            }
        }
        return false;
    }


    /**
     * 遍历分块
     * @param datas
     * @param os
     * @return true: 结束, false到下一个
     */
    protected boolean processChunked(List<ByteBuffer> datas, OutputStream os) throws Exception {
        // Returns true at the end of the body. Trace: "5\r" sets chunkedLen to 5, five data bytes
        // bring it to 0, the following "\r" makes it -1; "0\r" parses to 0 and becomes -1, and the
        // final "\r" makes it -2, which resets it to 0 and ends.
        if (datas.isEmpty()) return false;
        if (chunkedLen < 1L) { // 读取此块信息
            if (processLine(datas, line -> {
                if ("\r".equals(line)) chunkedLen--;
                else {
                    line = line.replace("\r", "");
                    chunkedLen = Long.parseLong(line, 16);// chunkLen 十六进制
                    if (chunkedLen == 0L) chunkedLen--;
                }
            })) {
                if (chunkedLen == -2L) { chunkedLen = 0L; return true; }
                else return processChunked(datas, os);
            }
        } else {
            // The limit keeps the next chunk's size line in datas; the method recurses until the
            // buffered data runs out.
            chunkedLen -= decodeContent(datas, os, chunkedLen);// 仅仅处理此块数据
            return processChunked(datas, os);
        }
        return false;
    }


    /**
     * 读取内容
     * @param datas
     * @param os
     * @return 处理好数据的长度
     */
    protected long decodeContent(List<ByteBuffer> datas, OutputStream os, Long limit) throws Exception {
        // Returns the raw bytes taken from datas, which callers compare with Content-Length or
        // the chunk size; a gzip body is decoded by receive. A null limit takes everything
        // buffered.
        if (datas.isEmpty()) return 0L;
        // len counts the bytes moved to os; the caller subtracts it from the chunk size or adds it
        // to the body count.
        long len = 0; // 记录处理好的数据
        // Exhausted buffers are removed, while a partly read buffer stays with its position
        // advanced so the rest is kept for later.
        for (Iterator<ByteBuffer> it = datas.iterator(); it.hasNext() && (limit == null || limit > 0);) {
            ByteBuffer data = it.next();
            if (!data.hasRemaining()) { it.remove(); continue; }
            // e.g. 2048 bytes remaining with a limit of 100 copies 100 bytes and leaves 1948 in
            // the buffer.
            byte[] bs = new byte[limit == null ? data.remaining() : (int) Math.min(data.remaining(), limit)];
            len += bs.length;
            limit = limit == null ? null : limit - len;
            data.get(bs);
            os.write(bs);
        }
        return len;
    }


    /**
     * 只读取一行数据<br/>
     * @param buf
     * @return line or NULL
     */
    protected String readLine(ByteBuffer buf) {
        // The delimiter is end without its leading "\r", i.e. just "\n", so the returned line
        // still ends in "\r".
        byte[] lineDelimiter = end.substring(1).getBytes(charset);
        int index = Utils.indexOf(buf, lineDelimiter);
        if (index == -1) return null;

        // 有效可读数据长度
        int readableLength = index - buf.position();

        byte[] bs = new byte[readableLength];
        buf.get(bs);

        // Steps over the delimiter so the next call starts at the following line.
        for (int i = 0; i < lineDelimiter.length; i++) buf.get(); // 后移

        return new String(bs, charset);
    }




    /**
     * A caller stream with a declared length that counts toward the multipart Content-Length; a
     * null name becomes "" and others are trimmed.
     */
    protected static class FileStream {
        public final InputStream is;
        public final int length;
        public String name;

        public FileStream(InputStream is, int length, String name) {
            if (is == null) throw new RuntimeException("File stream required");
            if (length < 1) throw new RuntimeException("File length incorrect");
            this.is = is; this.length = length;
            this.name = name == null ? "" : name.trim();
        }
    }



    /**
     * 处理get 请求 url后面的参数
     * @param urlStr
     * @param params
     * @return url
     */
    protected static String buildUrl(String urlStr, Map<String, Object> params) {
        if (params == null || params.isEmpty()) return urlStr;
        String queryStr = params.entrySet().stream().
                filter(e -> e.getValue() != null).
                map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue().toString())).
                collect(Collectors.joining("&"));

        // A URL already ending in "?" or "&" takes the query directly, with no extra separator.
        if (urlStr.endsWith("?") || urlStr.endsWith("&")) urlStr += queryStr;
        else if (urlStr.contains("?")) urlStr += "&" + queryStr;
        else urlStr += "?" + queryStr;
        return urlStr;
    }
}
