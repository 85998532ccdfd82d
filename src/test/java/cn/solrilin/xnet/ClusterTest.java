/*
 * Checks cluster membership among four nodes in one JVM: a master m, two nodes of app a and one of
 * app b, started once in start() and shared by every test. Tests 1 to 4 carry @Order because each
 * changes that shared membership. Test 2 adds and then loses a fake node, and test 3 closes a2 and
 * re-registers a1. With JUnit's OrderAnnotation orderer, tests without @Order run after the
 * ordered ones and use apps x and z, which the ordered tests never touch. The helpers call cluster
 * routes through an upgraded Httper and read a node's local nodeMap directly.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import cn.solrilin.xchain.Route;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A master m, two nodes of app a and one of app b, all in this JVM on 127.0.0.1
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest {
    /**
     * Shared by all tests, so each ordered test depends on the state the earlier ones leave
     * behind.
     */
    static XNet m, a1, a2, b;

    /**
     * Polls c every 100 ms, up to 100 times (about 10 seconds), then asserts it once more so a
     * timeout fails instead of passing.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(c.getAsBoolean());
    }

    static XNet node(String name, XNet master, String... attrs) throws Exception {
        Map<String, Object> m = new HashMap<>(Map.of("hp", "127.0.0.1:" + XNetTest.freePort(), "cluster.name", name,
                "cluster.heartbeat", "1~2", "cluster.initTimes", "1", "cluster.dropNodeTimeout", "1"));
        if (master != null) m.put("cluster.master", master.getHp().toString());
        // An odd number of attrs throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < attrs.length; i += 2) m.put(attrs[i], attrs[i + 1]);
        XNet x = new XNet(m, null, null);
        // The "who" route answers with this node's own hp, so test 2 can tell which node of app a
        // served a request.
        x.http().chain().resolve(new Object() {
            @Route(path = "who", method = "get")
            String who() { return x.getHp().toString(); }
        });
        return x;
    }

    /**
     * The request goes to x's own server after x.cluster().upgrade has prepared it. A null body
     * sends a GET; any other body is serialized to JSON and POSTed. The reply is read as JSON with
     * code, desc and data fields.
     */
    static JSONObject call(XNet x, String path, Object body) {
        Httper h = x.cluster().upgrade(new Httper("http://" + x.getHp() + "/" + path));
        return JSON.parseObject(body == null ? h.get() : h.jsonBody(JSON.toJSONString(body)).post());
    }

    /**
     * An app this node has not heard of yields a fresh empty list, not null, so size checks work
     * before the app appears.
     */
    static List<Node> nodes(XNet x, String app) { return x.cluster().nodeMap.getOrDefault(app, new java.util.concurrent.CopyOnWriteArrayList<>()); }

    /**
     * Builds a Node with only name, id and hp, used to fake registrations sent to the cluster
     * routes.
     */
    static Node info(String name, String id, int port) {
        Node n = new Node().setHp(new Hp("127.0.0.1", port));
        n.name = name; n.id = id;
        return n;
    }

    @BeforeAll
    static void start() throws Exception {
        m = node("m", null).start();
        a1 = node("a", m).start();
        a2 = node("a", m).start();
        b = node("b", m).start();
    }

    @AfterAll
    static void stop() {
        // a2 is not in this list because closeSendsNodeDownAndSyncRegistersAgain closes it.
        for (XNet x : new XNet[] {b, a1, m}) x.close();
    }

    @Test @Order(1)
    void nodesRegisterAndLearnOfEachOther() throws Exception {
        // Registration is asynchronous, so this waits until the master lists all three apps.
        await(() -> call(m, "apps", null).getJSONArray("data").containsAll(List.of("m", "a", "b")));
        assertEquals(2, call(m, "nodes/a", null).getJSONArray("data").size());
        assertEquals(a1.cluster().getNodeId(), call(a1, "me", null).getJSONObject("data").getString("id"));
        // The master route returns data keyed by app name; the first entry under "m" must be m
        // itself, flagged _master.
        Node master = call(a1, "master", null).getJSONObject("data").getJSONArray("m").getObject(0, Node.class);
        assertEquals(m.getHp(), master.hp);
        assertTrue(master._master);
        // b learns of a's nodes from the master, not directly, so this needs its own wait.
        await(() -> nodes(b, "a").size() == 2);
    }

    @Test @Order(2)
    void httpToAnAppSkipsADeadNode() throws Exception {
        // Registers on b a fake node of app a with id "dead" on a free port where nothing listens,
        // giving b three a nodes.
        assertEquals(R.OK_CODE, call(b, "nodeUpdate", info("a", "dead", XNetTest.freePort())).getString("code"));
        assertEquals(3, nodes(b, "a").size());
        // Sends up to 50 requests from b to app a while "dead" is still listed. Every answer must
        // come from a1 or a2, which shows that a failed connection to the dead node moves on to a
        // live one. The loop stops once b drops the dead node.
        for (int i = 0; i < 50 && nodes(b, "a").stream().anyMatch(n -> n.id.equals("dead")); i++) {
            String who = b.cluster().http("a", "who").get();
            assertTrue(who.equals(a1.getHp().toString()) || who.equals(a2.getHp().toString()), who);
        }
        assertEquals(2, nodes(b, "a").size());
    }

    @Test @Order(3)
    void closeSendsNodeDownAndSyncRegistersAgain() throws Exception {
        String id = a2.cluster().getNodeId();
        // Closing a2 must remove it from the master, from b and from a1 without waiting for a
        // timeout.
        a2.close();
        await(() -> nodes(m, "a").size() == 1 && nodes(b, "a").size() == 1 && nodes(a1, "a").size() == 1);
        // The one node left must be a1, not the closed a2.
        assertNotEquals(id, nodes(b, "a").get(0).id);

        // A nodeDown for a1 sent straight to the master removes it at once; a1's sync route must
        // then register it again.
        Httper down = m.cluster().upgrade(new Httper("http://" + m.getHp() + "/nodeDown/false"));
        down.param("name", "a").param("id", a1.cluster().getNodeId()).post();
        assertTrue(nodes(m, "a").isEmpty());
        call(a1, "sync", new Object());
        assertEquals(1, nodes(m, "a").size());
    }

    @Test @Order(4)
    void exposeToHidesANodeFromOtherApps() throws Exception {
        // c is exposed only to app m. After m sees c, the pause lets b run heartbeats, and b must
        // still not list c.
        try (XNet c = node("c", m, "cluster.exposeTo", "m").start()) {
            await(() -> nodes(m, "c").size() == 1);
            Thread.sleep(2500); // b's heartbeats
            assertTrue(nodes(b, "c").isEmpty());
        }
    }

    @Test
    void refusedRequests() {
        // Both nodeUp and nodeUpdate must refuse a node without an id and a node that is the
        // receiver itself.
        Node self = m.cluster().getMe();
        for (String route : List.of("nodeUp", "nodeUpdate")) {
            assertTrue(call(m, route, info("x", null, 1)).getString("desc").contains("incomplete"));
            assertTrue(call(m, route, self).getString("desc").startsWith("Not allow receive self"));
        }
        // nodeDown without a name parameter is refused with a fixed message.
        Httper down = m.cluster().upgrade(new Httper("http://" + m.getHp() + "/nodeDown/true"));
        assertEquals("Param name required", JSON.parseObject(down.post()).getString("desc"));
    }

    @Test
    void silentNodeIsDropped() throws Exception {
        // A node z whose uptime is two minutes old is accepted at first, then removed by the
        // master's own heartbeat.
        Node old = info("z", "old", 1);
        old._uptime = System.currentTimeMillis() - 120_000; // dropNodeTimeout is 1 minute
        call(m, "nodeUpdate", old);
        assertEquals(1, nodes(m, "z").size());
        await(() -> nodes(m, "z").isEmpty()); // the next heartbeat's nodeUp drops it
    }
}
