/*
 * Runs an asynchronous TCP server and hands each accepted connection to a list of protocol
 * handlers (XNetBase), which each decide whether to take it. The "hp" attribute gives the bind
 * address and defaults to ":7001". start() binds the server socket on a channel group backed by
 * the executor, loads plugins through ServiceLoader, adds the cluster protocol if "cluster.name"
 * is set, starts every protocol then in the list, and begins accepting. accept(), the acceptor
 * handler and doAccept() form a loop: each accepted channel is offered to the protocols in list
 * order, and accepting is then re-armed. close() tears down the channel group, the server socket,
 * the protocols and both executors.
 */
package cn.solrilin.xnet;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络服务启动器
 */
public class XNet implements AutoCloseable {
    protected static final Logger                       log = LoggerFactory.getLogger(XNet.class);

    // 属性参数
    protected final Map<String, Object>                 attrs;
    // 已加载的协议
    protected final List<XNetBase>                      servers = new LinkedList<>();
    // 任务执行器
    protected final ExecutorService                     exec;
    /**
     * Used by after() for delayed tasks, including the retry of a failed accept.
     */
    protected final ScheduledExecutorService            sched;
    // 内部异步io处理组
    protected AsynchronousChannelGroup                  cg;
    // 用于接受服务端客户端连接的ServerSocketChannel
    protected AsynchronousServerSocketChannel           ssc;

    // 服务绑定的地址
    protected final Lazier<Hp>                  _hp     = new Lazier<>(() -> Hp.parse(getStr("hp").orElse(":7001").trim()));
    // 接收连接的时候,用来处理接收结果的hander
    protected final CompletionHandler<AsynchronousSocketChannel, XNet> acceptor = new CompletionHandler<AsynchronousSocketChannel, XNet>() {
        // doAccept() re-arms accept itself, so this handler needs no extra step on success.
        @Override
        public void completed(AsynchronousSocketChannel channel, XNet srv) {
            doAccept(channel);
        }
        @Override
        public void failed(Throwable ex, XNet srv) {
            // A ClosedChannelException (its subclass AsynchronousCloseException included) means
            // the server socket or its group was closed, so the accept loop is allowed to end
            // here.
            if (!(ex instanceof ClosedChannelException)) {
                log.error( (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()), ex);
                // The 100 ms delay keeps repeated accept failures from looping back-to-back on the
                // executor.
                srv.after(Duration.ofMillis(100), srv::accept); // 稍后继续接收下一个连接
            }
        }
    };


    /**
     * A null attrs gets a ConcurrentHashMap, a null exec gets a pool named xnet-N and a null sched
     * gets a single-thread scheduler named sched-N. With an unbounded LinkedBlockingQueue,
     * ThreadPoolExecutor only adds threads past the core size when the queue refuses a task, so
     * the default pool runs at most 4 threads.
     */
    public XNet(Map<String, Object> attrs, ExecutorService exec, ScheduledExecutorService sched) {
        this.attrs = (attrs == null ? new ConcurrentHashMap<>() : attrs);
        // The same executor later backs the AsynchronousChannelGroup, so socket completion
        // handlers and exec() tasks share these threads.
        this.exec = (exec == null ? new ThreadPoolExecutor(4, 8, 4, TimeUnit.HOURS, new LinkedBlockingQueue<>(), new ThreadFactory() {
            final AtomicInteger i = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {return new Thread(r, "xnet-" + i.incrementAndGet());}
        }) : exec);
        this.sched = (sched == null ? new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            final AtomicInteger i = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {return new Thread(r, "sched-" + i.incrementAndGet());}
        }) : sched);
    }


    /**
     * Wraps hp in a one-entry map under "hp", which getHp() parses. A null hp makes
     * Collectors.toMap throw NullPointerException, since it rejects null values.
     */
    public XNet(String hp, ExecutorService exec) {
        this(Stream.of(Collections.singletonMap("hp", hp)).collect(Collectors.toMap(
                m -> m.keySet().iterator().next(), m -> m.values().iterator().next()
        )), exec, null);
    }


    public XNet(String hp) { this(hp, null); }


    /**
     * 启动方法
     * @return XNet
     */
    public XNet start() {
        // A non-null ssc marks a started instance, so a second start() throws.
        if (ssc != null) throw new RuntimeException(XNet.class.getSimpleName() + " is already running");
        try {
            cg = AsynchronousChannelGroup.withThreadPool(exec);
            ssc = AsynchronousServerSocketChannel.open(cg);
            ssc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // A null or empty host binds the wildcard address on the port, which listens on all
            // local interfaces.
            InetSocketAddress addr = (((getHp().host == null) || (getHp().host.isEmpty())) ? new InetSocketAddress(getHp().port) :
                    (new InetSocketAddress(getHp().host, getHp().port)));
            // The "backlog" attribute defaults to 128, and a non-numeric value throws
            // NumberFormatException from getInteger().
            ssc.bind(addr, getInteger("backlog").orElse(128));

            // 加载插件协议
            ServiceLoader<XNetBase> plugins = ServiceLoader.load(XNetBase.class);
            // Each plugin gets a back reference to this XNet before it is appended after any
            // protocols registered earlier. List order sets the order in which doAccept() offers
            // connections.
            plugins.iterator().forEachRemaining(p -> { p.xNet = this; servers.add(p); });
            // cluster() registers HTTP and Cluster only if they are absent, so this step is
            // harmless when they were added earlier.
            if (getStr("cluster.name").isPresent()) cluster(); // 负责集群节点
            // Protocols are started before the first accept, so none is asked to accept a
            // connection before its start() has run.
            for (XNetBase server : servers) server.start();

            log.info("Start listen {}", getHp());
            // Only the first accept is submitted here, and every later one is re-armed from
            // doAccept() or from the acceptor's failure path.
            exec.execute(this::accept);
        } catch (IOException ex) {
            throw new RuntimeException(XNet.class.getSimpleName() + " starting error", ex);
        }
        return this;
    }


    /**
     * 开启http协议
     * @return {@link HttpServer}
     */
    public HttpServer http() {
        // Returns the first HttpServer in the list, or creates and registers one, so repeated
        // calls return the same instance.
        return ((HttpServer) servers.stream().filter(o -> (o instanceof HttpServer)).findFirst().orElseGet(() -> {
            HttpServer srv = new HttpServer(this);
            servers.add(srv);
            return srv;
        }));
    }


    /**
     * 开启集群协议
     * @return {@link Cluster}
     */
    public Cluster cluster() {
        // HTTP is registered first, so it comes before Cluster in the list and is offered each
        // connection earlier.
        http();
        return (Cluster) servers.stream().filter(o -> (o instanceof Cluster)).findFirst().orElseGet(() -> {
            Cluster srv = new Cluster(this);
            servers.add(srv);
            return srv;
        });
    }


    public AP ap() {
        // AP needs Cluster, and Cluster needs HTTP, so a fresh ap() call appends HTTP, Cluster and
        // AP in that order.
        cluster();
        return (AP) servers.stream().filter(o -> (o instanceof AP)).findFirst().orElseGet(() -> {
            AP srv = new AP(this);
            servers.add(srv);
            return srv;
        });
    }


    /**
     * No duplicate check is made here. A plugin added after start() is not started by XNet, yet it
     * still receives connections from doAccept().
     */
    public XNet add(XNetBase plugin) {
        servers.add(plugin);
        return this;
    }


    /**
     * 执行任务
     * @param fn 任务
     */
    protected void exec(Runnable fn) { exec.execute(fn); }


    /**
     * 定时执行任务
     * @param time 时长
     * @param fn 任务
     */
    protected void after(Duration time, Runnable fn) { sched.schedule(fn, time.toMillis(), TimeUnit.MILLISECONDS); }


    @Override
    public void close() {
        // shutdownNow() closes every open channel in the group. A pending accept then fails with a
        // closed-channel exception, which the acceptor treats as the end of the loop.
        if (cg != null) try { cg.shutdown(); cg.shutdownNow(); } catch (Exception e) { log.error("", e); }
        if (ssc != null) try { ssc.close(); } catch (IOException e) { log.error("", e); }
        for (XNetBase server : servers) server.close(); // 关闭所有插件
        // shutdown() lets tasks already queued run to completion instead of interrupting them.
        sched.shutdown();
        exec.shutdown();
    }


    /**
     * 开始接收客户端连接,
     * Server Socket被客户端请求连接后, 会调用 completionHandler里的completed函数
     */
    protected void accept() { ssc.accept(this, acceptor); }


    /**
     * 收到客户端连接
     * @param channel 客户端socket连接通道
     */
    protected void doAccept(final AsynchronousSocketChannel channel) {
        // With no protocol registered, the connection is closed at once and accepting continues.
        if (servers.isEmpty()) {
            log.warn("No found protocol");
            try {channel.close();} catch (IOException e) { log.error("Not found protocol error: " + channel, e); }
            accept();
            return;
        }
        // Walks the protocol list with index i. Each protocol's accept() gets a callback, and
        // false means "not mine", which moves on to the next protocol. A true result ends the
        // walk, because that protocol now owns the channel. The callback may run later on another
        // thread, so the walk can go on after doAccept() has returned.
        new Runnable() {
            int i = 0;
            @Override
            public void run() {
                // Once every protocol has refused, the channel is closed. With two protocols that
                // both refuse, i goes 0, 1, 2 and then the close runs.
                if (i >= servers.size()) {
                    try { channel.close(); } catch (IOException e) { log.error("Unknown protocol error: " + channel, e); }
                    return;
                }
                final AtomicBoolean flag = new AtomicBoolean(false);
                servers.get(i).accept(channel, f -> {
                    // The flag is new for each protocol, so a callback fired twice with false
                    // advances past that protocol only once.
                    if (!f && flag.compareAndSet(false, true)) {
                        i++;
                        run();
                    }
                });
            }
        }.run();
        // Accepting is re-armed without waiting for a protocol's decision, so new connections are
        // taken while earlier ones are still being offered.
        accept(); // 接收连接后再开始接收下一个连接
    }


    /**
     * xnet 监听的ip和端口
     */
    public Hp getHp() { return _hp.get(); }


    /**
     * 判断是否是底层网络连接错误类异常
     */
    public static boolean isConnectError(Throwable ex) {
        // Walks the whole cause chain, so a network error wrapped in other exceptions still
        // counts. SocketExceptions match only by substrings of their message.
        for (Throwable e = ex; e != null; e = e.getCause()) {
            if (
                e instanceof ConnectException ||
                (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("Connection reset")) ||
                (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("Write failed")) ||
                (e instanceof SocketTimeoutException && e.getMessage() != null && e.getMessage().contains("connect timed out"))
            ) return true;
        }
        return false;
    }


    /**
     * base62编码
     * 0-9a-zA-Z
     */
    // ---0---------1---------2---------3---------4---5---5------
    // ---0123456789012345678901234567890123456789012345678901234---
    protected static final char CS[] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Emits digits most significant first by inserting each remainder at the front. For example,
     * 62 gives remainder 0 ('0') and then 1 ('1'), so the result is "10". Zero or a negative input
     * yields an empty string.
     */
    static String base62(long num) {
        StringBuilder sb = new StringBuilder();
        for (; num > 0; num /= CS.length) sb.insert(0, CS[(int) (num % CS.length)]);
        return sb.toString();
    }
    /**
     * 生成ID
     * @param len 长度
     */
    protected String genID(int len) {
        // The ID starts with the current epoch milliseconds in base62, so IDs created later sort
        // after earlier ones when they have the same prefix length.
        StringBuilder sb = new StringBuilder();
        sb.append(base62(System.currentTimeMillis()));
        // len must cover at least the timestamp prefix, otherwise the call throws.
        if (len < sb.length()) throw new IllegalArgumentException("Param len must >= " + sb.length());

        SecureRandom sr = new SecureRandom();
        // Pads with random base62 characters up to len. With a 7-character prefix and len 16, 9
        // random characters are appended.
        for (int i = len - sb.length(); i > 0; i--) sb.append(CS[sr.nextInt(CS.length)]);
        return sb.toString();
    }


    public Object getAttr(String key) { return attrs.get(key); }


    public XNet setAttr(String key, Object value) { attrs.put(key, value); return this; }


    protected Optional<String> getStr(String key) {
        return Optional.ofNullable(getAttr(key)).map(Object::toString);
    }


    /**
     * Values of any type are converted through toString() and then parsed, so a value that doesn't
     * parse throws instead of giving an empty Optional.
     */
    protected Optional<Integer> getInteger(String key) { return Optional.ofNullable(getAttr(key)).map(Object::toString).map(Integer::valueOf); }


    protected Optional<Long> getLong(String key) { return Optional.ofNullable(getAttr(key)).map(Object::toString).map(Long::valueOf); }


    /**
     * Boolean.valueOf never throws: any string except "true" (case-insensitive) gives false.
     */
    protected Optional<Boolean> getBoolean(String key) { return Optional.ofNullable(getAttr(key)).map(Object::toString).map(Boolean::valueOf); }


    protected Optional<Double> getDouble(String key) { return Optional.ofNullable(getAttr(key)).map(Object::toString).map(Double::valueOf); }
}
