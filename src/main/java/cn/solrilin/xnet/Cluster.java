/*
 * Keeps a map from application name to the cluster nodes this process knows, and keeps it current
 * by exchanging `Node` descriptions over HTTP with the `X-Upgrade: X-Cluster` header. `start` must
 * run first: it checks for a node name, stores this node, registers the routes and starts the
 * heartbeat loop. Each heartbeat calls `sync`, which posts this node to one random master per
 * application via `nodeUp`. The receiver stores the node, prunes stale or conflicting entries, and
 * spreads the data through `nodeUpdate`. `nodeDown` removes nodes, `close` sends it to masters,
 * and `http(appName, path)` sends a request to a random peer.
 */
package cn.solrilin.xnet;

import cn.solrilin.xchain.IMvc;
import cn.solrilin.xchain.Route;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微服务组件集群化
 *
 * 1. 每个节点有应用名 `name` 和节点id. 相同 `name` 的节点属于同一个应用
 * 2. 每个集群节点需要到 `master` 上注册自己
 */
@Route(path = "/", protocol = Cluster.X_CLUSTER)
public class Cluster extends XNetBase {
    protected final static Logger           log = LoggerFactory.getLogger(Cluster.class);

    //region 常量
    // 集群消息协议
    public final static String   X_CLUSTER      = "X-Cluster";

    // 集群内部接口
    protected final static String NODE_UPDATE   = "nodeUpdate";
    protected final static String NODE_UP       = "nodeUp";
    protected final static String NODE_DOWN     = "nodeDown";
    //endregion


    // 节点名字
    protected final Lazier<String>                                  _nodeName = new Lazier<>(() -> getAttr("name", String.class, null));
    // 节点id(未配置时随机生成)
    protected final Lazier<String>                                  _nodeId = new Lazier<>(() -> {
        // Falls back to an 11-character generated id when `cluster.id` is missing or empty, so
        // every node has an id even without configuration.
        String id = getAttr("id", String.class, null);
        return id == null || id.isEmpty() ? xNet.genID(11) : id;
    });
    // 所有已知节点信息
    protected final Map<String, CopyOnWriteArrayList<Node>>         nodeMap = new ConcurrentHashMap<>();
    // 集群内请求顺序号生成
    protected final AtomicLong                                      idSeq = new AtomicLong(1);


    public Cluster(XNet xNet) { super(xNet); }


    @Override
    protected void start() {
        // Checked before anything else because `getMe`, `isMe` and the map keys all depend on the
        // node name.
        if (getNodeName() == null || getNodeName().isEmpty()) throw new IllegalArgumentException("Cluster node name required");

        // 把自己加入进去
        Node self = getMe();
        // Gives the self entry a timestamp, which `nodeUp` and `nodeUpdate` compare against
        // `updateSelfTimeout` when they decide to rewrite it.
        self._uptime = System.currentTimeMillis();
        getOrCreate(getNodeName()).add(self);
        log.info("Register self: {}, my master: {}", self, master().getData());

        // 注册控制器
        xNet.http().chain().resolve(this);
        // 心跳
        heartbeat();
    }


    /**
     * 通知所有master节点下线
     */
    @Override
    public void close() {
        // For each application list, sends `nodeDown` with infect=true to the first master that is
        // not this node, then stops for that list. So each application gets at most one notice,
        // and that master forwards it. The short timeouts keep shutdown from waiting on dead
        // masters.
        for (Iterator<Map.Entry<String, CopyOnWriteArrayList<Node>>> it = nodeMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CopyOnWriteArrayList<Node>> e = it.next();
            for (Node n : e.getValue()) {
                if (n._master && !isMe(n)) {
                    upgrade(http(n, NODE_DOWN + "/true").param("name", getNodeName()).param("id", getNodeId())
                            .connectTimeout(1000).readTimeout(2000)
                    ).debug().post();
                    break;
                }
            }
        }
    }


    /**
     * 从cfg中取配置. 默认前缀为: `cluster.`
     * @param key 配置key
     * @return 配置值
     */
    @Override
    public Object getAttr(String key) { return super.getAttr("cluster." + key); }


    /** 定时心跳同步节点 */
    protected void heartbeat() {
        // 默认最小30秒,最大180秒内 随机心跳. 启动时按 initTimes 快速心跳几次
        Supplier<Integer> next = new Supplier<Integer>() {
            // Parses "min~max" in seconds, so the default "30~180" gives min 30 and bound 150, and
            // `nextInt(150) + 30` yields 30 to 179. The second value must exceed the first,
            // because `nextInt` needs a positive bound.
            final String[] arr   = (getAttr("heartbeat", String.class, "30~180")).split("~");
            final int min  = Integer.parseInt(arr[0]);
            final int bound = Integer.parseInt(arr[1]) - min;
            // The initial delays are used in order before any random delay. With "5,15" the second
            // and third syncs come 5 and then 15 seconds after the one before.
            List<Integer> ls  = Arrays.stream(getAttr("initTimes", String.class, "5,15").split(",")).map(String::trim).
                    filter(s -> !s.isEmpty()).
                    map(Integer::valueOf).collect(Collectors.toCollection(LinkedList::new));
            @Override
            public Integer get() {
                // After the list is drained it is set to null, so later calls go straight to the
                // random delay.
                if (ls != null) {
                    if (!ls.isEmpty()) return ls.remove(0);
                    else ls = null;
                }
                return new Random().nextInt(bound) + min;
            }
        };
        // Runs once at once, so the first sync happens during start. The finally block reschedules
        // the task after every run, including a failed sync, so one error does not end the loop.
        new Runnable() {
            @Override public void run() {
                try {
                    if (xNet.exec.isShutdown()) return;
                    sync();
                } catch (Throwable ex) {
                    log.error("Sched up error", ex);
                } finally {
                    xNet.after(Duration.ofSeconds(next.get()), this);
                }
            }
        }.run();
    }


    /**
     * /cluster/nodeUp
     *
     * @param upNode 上线的节点信息
     * @param backFeed 是否把所有已知节点同步给请求方
     * @return R
     */
    @Route(path = NODE_UP, method = "post")
    R<?> nodeUp(Node upNode, Boolean backFeed) {
        // Rejects a node without name, hp or id, because matching and the conflict checks below
        // dereference all three.
        if (upNode == null || upNode.name == null || upNode.hp == null || upNode.id == null) return R.fail("Node up incomplete: " + upNode);
        if (isMe(upNode)) return R.fail("Not allow receive self " + NODE_UP);

        // Replaces the sender's timestamp with the receive time, so staleness is measured on this
        // node's clock.
        upNode._uptime = System.currentTimeMillis();
        log.debug("Receive node up: {}", upNode);
        // A node that sends no exposeTo is treated as visible to every application ("*").
        upNode.exposeTo = upNode.exposeTo == null ? Collections.singleton("*") : upNode.exposeTo;
        // upNode的暴露节点有自己 则进行同步操作
        boolean exposeToMe = upNode.isExposeTo(getNodeName());
        Predicate<Node> isUpNode = n -> upNode.id.equals(n.id) && upNode.name.equals(n.name);
        AtomicBoolean isNew = new AtomicBoolean(false); // 是否是新节点上线

        if (exposeToMe) {
            List<Node> nodes = getOrCreate(upNode.name);
            Node exist = nodes.stream().filter(n -> upNode.id.equals(n.id)).findFirst().orElse(null);
            isNew.set(exist == null);
            if (exist == null) {
                nodes.add(upNode); // 新节点上线
                log.info("New node online. {}", upNode);
            } else {
                // Keeps the local master flag, because `copyFrom` takes the incoming node's fields
                // and the sender does not know how this node sees it.
                boolean m = exist._master;
                exist.copyFrom(upNode);
                exist._master = m; // 保持master值
            }
        }

        // 做一些清理工作
        long timeout = Duration.ofMinutes(getAttr("dropNodeTimeout", Long.class, 15L)).toMillis(); // 一段时间没有心跳, 节点会被移除. 默认15分钟
        // Removing during the loop is allowed: `CopyOnWriteArrayList` iterates over a snapshot and
        // `ConcurrentHashMap` iteration tolerates removal.
        for (Map.Entry<String, CopyOnWriteArrayList<Node>> e : nodeMap.entrySet()) {
            for (Node node : e.getValue()) {
                if (node == null) {e.getValue().remove(null); continue;}
                // hp相同, 但id和name不同, 则可能是集群名字配错了或多个集群使用相同的端口. 则不可能是同一个集群
                if (node.hp.equals(upNode.hp) && !node.id.equals(upNode.id) && !node.name.equals(upNode.name)) {
                    e.getValue().remove(node);
                    log.debug("Drop same hp and conflict app node: {}", node);
                }
                else if (isMe(node)) { // 万一我的数据被清理,则需要补回
                    // This refreshes this node's own stored entry. Example: with the default
                    // 60000, a self entry stamped 0 and an upNode stamped 61000 gives 61000 >
                    // 60000, so the entry is rebuilt from `getMe` and restamped 61000.
                    if (upNode._uptime - node._uptime > getAttr("updateSelfTimeout", Integer.class, 60_000)) {
                        node.copyFrom(getMe());
                        node._uptime = upNode._uptime; // 这里补写
                    }
                }
                else if (upNode._uptime - node._uptime > timeout) { // 超过timeout, 则认为节点下线(应该没有发送nodeDown协议)
                    e.getValue().remove(node);
                    log.warn("Drop timeout node: {}", node);
                }
            }
            // Drops application keys whose lists became empty, so `apps()` and `master()` do not
            // report them.
            if (e.getValue().isEmpty()) nodeMap.remove(e.getKey());
        }

        // 发送节点信息 src 到节点 to
        BiConsumer<Node, Node> doUpdate = (to, src) -> {
            try {
                upgrade(http(to, NODE_UPDATE).jsonBody(JSONObject.toJSONString(src)))
                        .debug(log.isDebugEnabled()).post();
            } catch (Exception ex) {
                log.error("nodeUpdate error. " + to + "; " + src, ex);
            }
        };
        // 把已知节点同步给 upNode
        if (upNode.syncToMe) exec(() -> nodeMap.entrySet().stream().
                filter(e -> Boolean.TRUE.equals(backFeed) || isNew.get() || e.getKey().equals(getNodeName())).
                flatMap(e -> e.getValue().stream()).
                filter(n -> !isUpNode.test(n) && n.isExposeTo(upNode.name)).
                forEach(n -> doUpdate.accept(upNode, isMe(n) ? n.copyTo(new Node()).set_master(true): n))
        );
        // 把 upNode 同步到其暴露的节点
        exec(() -> nodeMap.entrySet().stream().
                filter(e -> upNode.isExposeTo(e.getKey())).
                flatMap(e -> e.getValue().stream()).
                filter(n -> !isMe(n) && !isUpNode.test(n) && n.syncToMe).
                forEach(n -> doUpdate.accept(n, upNode))
        );
        // Both forwarding jobs go through `exec`, so they may still be running when this reply is
        // sent.
        return R.ok();
    }


    /**
     * /cluster/nodeUpdate
     *
     * @param updateNode 节点信息
     * @return R
     */
    @Route(path = NODE_UPDATE, method = "post")
    R<?> nodeUpdate(Node updateNode) {
        // Stricter than `nodeUp`: an empty name or empty id is also rejected.
        if (updateNode == null || updateNode.name == null || updateNode.name.isEmpty() || updateNode.hp == null || updateNode.id == null || updateNode.id.isEmpty()) return R.fail("Node info incomplete");
        if (isMe(updateNode)) return R.fail("Not allow receive self " + NODE_UPDATE);

        updateNode.exposeTo = updateNode.exposeTo == null ? Collections.singleton("*") : updateNode.exposeTo;
        // Unlike `nodeUp`, data not exposed to this application is refused outright.
        if (!updateNode.isExposeTo(getNodeName())) return R.fail("Not expose to me");

        updateNode._uptime = updateNode._uptime == null ? System.currentTimeMillis() : updateNode._uptime;
        Predicate<Node> isUpdateNode = n -> updateNode.id.equals(n.id) && updateNode.name.equals(n.name);
        long timeout = Duration.ofMinutes(getAttr("dropNodeTimeout", Long.class, 15L)).toMillis(); // 一段时间没有心跳, 节点会被移除. 默认15分钟
        // 确保 updateNode.name 应用名存在
        getOrCreate(updateNode.name);
        for (Map.Entry<String, CopyOnWriteArrayList<Node>> e : nodeMap.entrySet()) {
            Node exist = null;
            for (Node node : e.getValue()) {
                if (isUpdateNode.test(node)) {
                    exist = node;
                    if (updateNode._uptime > node._uptime) {
                        node.copyFrom(updateNode);
                        log.debug("Update node: {}", node);
                    }
                } else if (node.hp.equals(updateNode.hp)) { // hp相同, 但应用名不同, 则可能是集群名字配错了或多个集群使用相同的端口. 则不可能是同一个集群
                    if (!updateNode.name.equals(e.getKey())) {
                        e.getValue().remove(node);
                        log.info("Drop same hp and conflict app node: {}", node);
                    }
                }
                else if (isMe(node)) { // 万一我的数据被清理,则需要补回
                    if (updateNode._uptime - node._uptime > getAttr("updateSelfTimeout", Integer.class, 60_000)) {
                        node.copyFrom(getMe());
                        node._uptime = updateNode._uptime; // 这里补写
                    }
                }
                else if (updateNode._uptime - node._uptime > timeout) { // 超过timeout, 则认为节点下线. 应该也没发送nodeDown协议
                    e.getValue().remove(node);
                    log.info("Drop timeout node: {}", node);
                }
            }
            // updateNode 是否是新节点
            if (e.getKey().equals(updateNode.name) && exist == null) {
                e.getValue().add(updateNode);
                log.info("Add new node: " + updateNode);
            }
            if (e.getValue().isEmpty()) nodeMap.remove(e.getKey());
        }
        return R.ok();
    }


    /**
     * 节点下线操作
     * /cluster/nodeDown/:infect
     *
     * @param infect 是否传染
     * @param name 下线节点名字
     * @param id 下线节点id
     * @return R
     */
    @Route(path = NODE_DOWN + "/{infect}", method = "post")
    R<?> nodeDown(Boolean infect, String name, String id) {
        // Without a name there is nothing to look up. A missing id means the whole application is
        // removed.
        if (name == null || name.isEmpty()) return R.fail("Param name required");
        //不允许移除自己
        if (getNodeName().equals(name) && getNodeId().equals(id)) return R.fail("Not allow receive self " + NODE_DOWN);
        AtomicReference<Node> downNode = new AtomicReference<>();
        List<Node> nodes = nodeMap.get(name);
        if (nodes != null) {
            // With an id, only the first node with that id is removed. Without one, the entire
            // application entry is dropped.
            if (id != null && !id.isEmpty()) {
                for (Node node : nodes) {
                    if (Objects.equals(node.id, id)) {
                        nodes.remove(node);
                        downNode.set(node);
                        log.info("Removed down node: " + node);
                        break;
                    }
                }
                if (nodes.isEmpty()) nodeMap.remove(name);
            } else {
                log.info("Removed down nodes: " + nodes);
                nodeMap.remove(name);
            }
        }

        // 是否传染
        if (Boolean.TRUE.equals(infect)) exec(() -> nodeMap.entrySet().stream().
                // 把自己所在的列表排到前面去
                sorted((e1, e2) -> {
                    // Puts this node's own application first, so its peers are notified before the
                    // rest.
                    if (getNodeName().equals(e1.getKey())) return -1;
                    if (getNodeName().equals(e2.getKey())) return 1;
                    return 0;
                }).
                flatMap(e -> e.getValue().stream()).
                filter(n -> !isMe(n) && (!n.id.equals(id) || !n.name.equals(name))
                                && (downNode.get() == null || downNode.get().isExposeTo(n.name)) &&
                                n.syncToMe
                ).
                forEach(n -> upgrade(
                        http(n, NODE_DOWN + "/false")
                ).param("name", name).param("id", id).debug().post())
        );
        return R.ok();
    }


    /**
     * 同步自己到 master
     * @return R
     */
    @Route(path = "sync", method = "post")
    public R<?> sync() { return sync(getAttr("backFeed", Boolean.class, false)); }
    /**
     * The configured `cluster.backFeed` (default false) decides whether masters send back every
     * known node or only their own application's nodes.
     */
    @Route(path = "sync/{backFeed}", method = "post")
    public R<?> sync(boolean backFeed) {
        // For each application in the master map, posts this node to a random candidate. The lists
        // come fresh from `master()`, so removing tried candidates here changes no shared state.
        master().getData().forEach((app, nodes) -> new Runnable() {
            // Uses shorter timeouts (1000/1500 ms) when there are several candidates to fall back
            // on, and longer ones (3000/5000 ms) when only one is left.
            final int connectTimeout = nodes.size() > 1 ? 1000 : 3000, readTimeout = nodes.size() > 1 ? 1500 : 5000;
            @Override public void run() {
                if (nodes.isEmpty()) return;
                Node n = nodes.remove(new Random().nextInt(nodes.size())); // 随机分配master
                try {
                    R resp = JSON.parseObject(upgrade(
                            http(n, NODE_UP + "?backFeed=" + backFeed).
                                    jsonBody(JSONObject.toJSONString(getMe())).
                                    connectTimeout(connectTimeout).readTimeout(readTimeout)
                    ).debug(log.isDebugEnabled()).post(), R.class);

                    // Any reply that is not OK, like an exception, falls through to try the next
                    // remaining candidate.
                    if (R.OK_CODE.equals(resp.getCode())) return;
                } catch (Exception ex) {
                    String s = ("Sync error. ") + (app.isEmpty() ? "" :  ("(" + app + ") ")) + n;
                    // Logs an error only when no candidate is left; earlier failures are warnings.
                    if (nodes.isEmpty()) log.error(s, ex);
                    else log.warn(s, ex);
                }
                run();
            }
        }.run());
        return R.ok();
    }


    /**
     * 查询应用节点列表
     * @param appName 应用名
     * @return R
     */
    @Route(path = "nodes/{appName}", method = "get")
    public R<List<Node>> nodes(String appName) {
        // An empty name returns OK with no data, and an unknown application returns OK with null.
        return (appName == null || appName.isEmpty()) ? R.ok() : R.ok(nodeMap.get(appName));
    }


    /**
     * 查询已知所有应用
     * @return R
     */
    @Route(path = "apps", method = "get")
    public R<Set<String>> apps() { return R.ok(nodeMap.keySet()); }


    @Route(path = "me", method = "get")
    public R<Node> me() {
        // Returns the stored self entry rather than a fresh `getMe()`, so this shows what peers
        // were last told, or null if it was removed.
        return R.ok(nodeMap.entrySet().stream().
                filter(e -> e.getKey().equals(getNodeName())).
                flatMap(e -> e.getValue().stream()).
                filter(this::isMe).
                findFirst().orElse(null)
        );
    }


    /**
     * 获取可用的 master 列表
     * @return R
     */
    @Route(path = "master", method = "get")
    public R<Map<String, List<Node>>> master() {
        // Without `cluster.master` configured, the map is empty and `sync` sends nothing.
        String master = getAttr("master", String.class, null);
        if (master == null || master.isEmpty()) return R.ok(Collections.emptyMap());

        // master 节点优先已注册的节点
        Map<String, List<Node>> masterApp = nodeMap.entrySet().stream().
                filter(e -> e.getValue().stream().anyMatch(n -> n._master)).
                collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().stream().filter(n -> !isMe(n)).collect(Collectors.toCollection(LinkedList::new))
                ));

        // 从配置解析出地址列表
        Arrays.stream(master.split(",")).map(hp -> {
            if (hp == null) return null;
            try {
                String arr[] = hp.trim().split(":");
                String host  = arr[0].trim();
                return new Hp((host.isEmpty() ? "127.0.0.1": host.trim()), Integer.valueOf(arr[1].trim()));
            } catch (Exception ex) {
                log.error("'master' config error. " + hp, ex);
                return null;
            }
        }).
                filter(Objects::nonNull).
                flatMap(hp -> {
                    try {
                        // Each host name expands to all of its resolved addresses, so one
                        // configured name can yield several candidates.
                        return Arrays.stream(InetAddress.getAllByName(hp.host)).map(addr -> new Hp(addr.getHostAddress(), hp.port));
                    } catch (UnknownHostException e) {
                        log.error("", e);
                        // `Stream.flatMap` treats a null stream as empty, so a host that cannot be
                        // resolved contributes nothing.
                        return null;
                    }
                }).
                filter(Objects::nonNull).
                forEach(hp -> { // 配置的master地址可能跟 已注册的master的地址不一致, 这里做下合并
                    // A configured address already present in any list is skipped. Others go under
                    // the "" key as bare nodes holding only an hp.
                    if (masterApp.entrySet().stream().noneMatch(e -> e.getValue().stream().anyMatch(n -> n.hp.equals(hp)))) {
                        List<Node> ls = masterApp.computeIfAbsent("", k -> new LinkedList<>());
                        if (ls.stream().noneMatch(n -> n.hp.equals(hp))) ls.add(new Node().setHp(hp));
                    }
                });
        if (log.isTraceEnabled()) log.trace("available master: {}", masterApp);
        return R.ok(masterApp);
    }


    /**
     * Double-checked creation under a lock on the map, so concurrent callers get the same list and
     * no list replaces another.
     */
    protected CopyOnWriteArrayList<Node> getOrCreate(String name) {
        CopyOnWriteArrayList<Node> nodes = nodeMap.get(name);
        if (nodes == null) {
            synchronized (nodeMap) {
                nodes = nodeMap.get(name);
                if (nodes == null) {
                    nodes = new CopyOnWriteArrayList<>();
                    nodeMap.put(name, nodes);
                }
            }
        }
        return nodes;
    }


    /**
     * 构造自己的节点信息
     * @return 节点信息
     */
    public Node getMe() {
        // Builds a new object on each call, with no timestamp set. Callers stamp it themselves, as
        // `start` and the self-refresh steps do.
        Node me = new Node();
        me.id = getNodeId();
        me.name = getNodeName();
        me.syncToMe = getAttr("syncToMe", Boolean.class, true);
        String proxyHp = getAttr("proxyHp", String.class, null); // 当前节点代理地址
        // A configured `proxyHp` is advertised instead of this process's own address, so peers
        // reach it through the proxy.
        if (proxyHp != null && !proxyHp.isEmpty()) me.hp = Hp.parse(proxyHp);
        else me.hp = xNet.getHp().resolved();

        String g = getAttr("exposeTo", String.class, "*"); // 控制当前实例应用可被哪些应用所知. 默认是整个集群都知道
        // "a, b," becomes {a, b}. An empty setting gives an empty set.
        if (g != null && !g.isEmpty()) me.exposeTo = Arrays.stream(g.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        else me.exposeTo = new HashSet<>(1);

        return me;
    }


    public boolean isMe(Node n) {
        // Identity is name plus id, not address, so a restart with a new id counts as a different
        // node.
        return getNodeName().equals(n.name) &&
                getNodeId().equals(n.id);
    }


    /**
     * 节点名
     * @return 节点名
     */
    public String getNodeName() { return _nodeName.get(); }


    /**
     * 本节点id
     * @return 本节点id
     */
    public String getNodeId() { return _nodeId.get(); }


    /**
     * http 请求
     * @param node 请求目标
     * @param path 请求resource
     * @return Httper
     */
    public Httper http(Node node, String path) { return new Httper(url(node.getHp(), path)).id(requestId()); }


    /**
     * 同一个应用节点的请求. 会选择多个节点中的一个
     * @param path 请求resource
     * @return Http请求器
     */
    public Httper http(String path) {
        return http(getNodeName(), path);
    }


    /**
     * 同一个应用节点的请求. 会选择多个节点中的一个
     * @param appName 应用名
     * @param path 请求path
     * @return Httper
     */
    public Httper http(String appName, String path) {
        // The candidate list is a local copy, so retries can remove from it without touching the
        // map.
        List<Node> nodes = nodeMap.containsKey(appName) ?
                nodeMap.get(appName).stream().filter(n -> !isMe(n)).collect(Collectors.toList()) :
                Collections.emptyList();
        if (nodes.isEmpty()) throw new RuntimeException("Not found available node for " + appName);
        // Held in an `AtomicReference` so the exception handler can switch the target between
        // attempts.
        AtomicReference<Node> _node = new AtomicReference<>(nodes.get(new Random().nextInt(nodes.size())));
        return new Httper(url(_node.get().getHp(), path)).id(requestId()).exHandler((ex, h) -> {
            CopyOnWriteArrayList<Node> ns = nodeMap.get(appName);
            // On any failure the node is removed from the shared list, unless it is that list's
            // last entry.
            if (ns != null && ns.size() > 1) ns.remove(_node.get());

            // 尝试其他节点重试
            if (XNet.isConnectError(ex)) {
                nodes.remove(_node.get());
                if (!nodes.isEmpty()) {
                    _node.set(nodes.get(new Random().nextInt(nodes.size())));
                    h.urlStr = url(_node.get().getHp(), path);
                    h.execute();
                    return;
                }
            }
            if (ex instanceof RuntimeException) throw (RuntimeException) ex;
            throw new RuntimeException(ex);
        });
    }


    protected String url(Hp hp, String path) {
        hp = hp.resolved();
        // The scheme follows `hp.secure`, and a path like "nodeUp" gains a leading slash before it
        // is appended.
        return (hp.secure ? "https://" : "http://") + hp + (path.startsWith("/") ? path: ("/" + path));
    }


    /**
     * 生成请求id
     * @return 请求id
     */
    protected String requestId() { return getNodeName() + ":" + getNodeId() + ":" + idSeq.getAndIncrement(); }


    /**
     * 集群代理升级协议的http请求
     * @param httper Httper
     * @return Httper
     */
    public Httper upgrade(Httper httper) { return httper.header("X-Upgrade", X_CLUSTER); }


    /**
     * Reads through `getAttr(key)`, so the `cluster.` prefix is applied. The default is used only
     * when the value is absent; otherwise `IMvc.to` converts it to the requested type.
     */
    public <T> T getAttr(String key, Class<T> type, T defaultValue) {
        Object v = getAttr(key);
        if (v == null) return defaultValue;
        return IMvc.to(v, type);
    }
}
