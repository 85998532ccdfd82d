/*
 * Keeps the direct xio sessions between cluster applications. Inbound ones arrive from HttpServer
 * after its 101 reply and enter through open; outbound ones are made by session, which picks a
 * random other node of the named application, performs the upgrade handshake in connect and then
 * opens the session. Every session is tracked in sessions, outbound ones also in appSessions by
 * application name, and each session's doClose removes it from both. Messages from all sessions
 * reach this object as XioHandler and go to the single handler set with handler; close closes
 * every tracked session.
 */
package cn.solrilin.xnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群应用之间的 xio 直连会话 {@link XioSession}
 *
 * 1. 接入: XNet 端口上带 `Upgrade: X-AP` 的 http 请求, {@link HttpServer} 回复 101 后交给 AP
 * 2. 连出: {@link #session(String)} 连到应用的一个节点
 * 3. 所有会话的消息交给 {@link #handler(BiConsumer)} 设置的处理器
 */
public class AP extends XNetBase implements XioHandler {
    protected static final Logger       log = LoggerFactory.getLogger(AP.class);

    // AP 协议名(请求头 Upgrade)
    public final static String          X_AP = "X-AP";

    // 所有打开的会话
    protected final Set<XioSession>                         sessions = ConcurrentHashMap.newKeySet();
    // 连出的会话: 应用名 -> 会话
    protected final Map<String, XioSession>                 appSessions = new ConcurrentHashMap<>();
    // 消息处理
    protected BiConsumer<List<XioStream>, XioSession>       handler;


    public AP(XNet xNet) { super(xNet); }


    /**
     * 设置所有会话的消息处理
     * @param handler [消息的字段, 会话]
     * @return AP
     */
    public AP handler(BiConsumer<List<XioStream>, XioSession> handler) { this.handler = handler; return this; }


    @Override
    public void handle(List<XioStream> fields, XioSession session) {
        // With no handler set the message is only logged and its fields are never read.
        if (handler == null) log.warn("No handler for message of {}", session);
        else handler.accept(fields, session);
    }


    /**
     * 从cfg中取配置. 默认前缀为: `ap.`
     * @param key 配置key
     * @return 配置值
     */
    @Override
    public Object getAttr(String key) { return super.getAttr("ap." + key); }


    /**
     * 到应用 appName 的一个节点(不含自己)的会话. 已打开的会话会重用
     * @param appName 应用名
     * @return 会话
     */
    public XioSession session(String appName) {
        XioSession s = appSessions.get(appName);
        // A cached session is reused only while open; a closed one falls through to a fresh
        // connection that replaces it in the map.
        if (s != null && !s._closed.get()) return s;
        Cluster cluster = xNet.cluster();
        // Candidates are copied into a new list without this node, so removing tried nodes leaves
        // the cluster map untouched; an unknown application gives an empty list and the exception
        // below.
        List<Node> nodes = cluster.nodeMap.getOrDefault(appName, new CopyOnWriteArrayList<>()).stream().
                filter(n -> !cluster.isMe(n)).collect(Collectors.toList());
        while (!nodes.isEmpty()) { // 随机选择节点, 连接失败则尝试其他节点
            // Removing the picked node means each candidate is tried at most once before giving
            // up.
            Node n = nodes.remove(new Random().nextInt(nodes.size()));
            try {
                s = open(connect(n.getHp().resolved()));
                appSessions.put(appName, s);
                return s;
            } catch (Exception ex) {
                log.warn("Connect error. (" + appName + ") " + n, ex);
            }
        }
        throw new RuntimeException("Not found available node for " + appName);
    }


    /**
     * 连接并升级为 AP 协议
     * @param hp 地址
     * @return 连接通道
     */
    protected AsynchronousSocketChannel connect(Hp hp) throws Exception {
        // Read as "ap.connectTimeout" through the getAttr override, default 3000 ms, and applied
        // separately to the connect, the write and each read.
        int timeout = getAttr("connectTimeout", Integer.class, 3000);
        AsynchronousSocketChannel channel = AsynchronousSocketChannel.open(xNet.cg);
        try {
            channel.connect(new InetSocketAddress(hp.host, hp.port)).get(timeout, TimeUnit.MILLISECONDS);
            // A minimal GET carrying Upgrade: X-AP, which HttpServer answers with 101 and hands to
            // its AP.
            channel.write(ByteBuffer.wrap(("GET / HTTP/1.1\r\nHost: " + hp + "\r\nConnection: Upgrade\r\nUpgrade: " + X_AP + "\r\n\r\n").
                    getBytes(StandardCharsets.UTF_8))).get(timeout, TimeUnit.MILLISECONDS);
            ByteBuffer buf = ByteBuffer.allocate(1024);
            // Searches a flipped duplicate so the buffer keeps filling from its position; the
            // 1024-byte buffer never grows, so a longer reply or end of stream ends in
            // IOException.
            while (Utils.indexOf(buf.duplicate().flip(), HttpServer.HEADER_END) < 0) {
                if (!buf.hasRemaining() || channel.read(buf).get(timeout, TimeUnit.MILLISECONDS) < 0) throw new IOException("Upgrade no response: " + hp);
            }
            String resp = new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
            // Only the status line is checked; any other reply is refused with its first line in
            // the message.
            if (!resp.startsWith("HTTP/1.1 101")) throw new IOException("Upgrade refused: " + hp + ", " + resp.split("\r\n")[0]);
            return channel;
        } catch (Exception ex) {
            // The channel is closed on every failure before rethrowing, so session moves on to the
            // next node without a half-open socket.
            channel.close();
            throw ex;
        }
    }


    /**
     * 在连接上打开会话并记录, 会话关闭时移除
     * @param channel 连接通道
     * @return 会话
     */
    protected XioSession open(AsynchronousSocketChannel channel) {
        // The anonymous subclass hooks close so the session unregisters itself from both
        // collections.
        XioSession s = new XioSession(channel, this) {
            @Override
            protected void doClose(XioSession session) {
                sessions.remove(session);
                appSessions.values().remove(session);
            }
        };
        // Registered before start, so a close during start still finds the entry to remove.
        sessions.add(s);
        return s.start();
    }


    @Override
    public void close() {
        for (XioSession s : sessions) s.close();
    }
}
