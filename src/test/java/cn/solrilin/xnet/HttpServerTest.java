/*
 * Starts one XNet on a free port whose routes come from Ctrl, with the class-level @Route making
 * "/api" the prefix of every method path. Each test drives it with Httper and checks path and
 * query binding with type conversion, form and JSON bodies, how X-Upgrade picks between two routes
 * on one path, the 404 and 500 statuses, and reuse of a pooled connection.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import cn.solrilin.xchain.Route;

import com.alibaba.fastjson2.JSON;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpServerTest {
    static XNet xNet;
    static String base;

    @Route(path = "/api")
    static class Ctrl {
        /**
         * {id} is converted to Long, so items/41 gives "42" followed by the query value.
         */
        @Route(path = "items/{id}", method = "get")
        String item(Long id, String q) { return (id + 1) + ":" + q; }

        @Route(path = "form", method = "POST")
        String form(String a, int b) { return a + (b + 1); }

        @Route(path = "node", method = "post")
        Node node(Node n) { n.id = "seen"; return n; }

        @Route(path = "who")
        String plain() { return "plain"; }

        /**
         * Shares the path "who" with plain() but is chosen only when the request carries
         * X-Upgrade: P.
         */
        @Route(path = "who", protocol = "P")
        String p() { return "p"; }

        @Route(path = "boom")
        String boom() { throw new IllegalStateException("bad thing"); }
    }

    @BeforeAll
    static void start() throws Exception {
        int port = XNetTest.freePort();
        base = "http://127.0.0.1:" + port + "/api/";
        xNet = new XNet("127.0.0.1:" + port);
        xNet.http().chain().resolve(new Ctrl());
        xNet.start();
    }

    @AfterAll
    static void stop() { xNet.close(); }

    @Test
    void pathVariableAndQuery() {
        assertEquals("42:x y", new Httper(base + "items/41").param("q", "x y").get());
    }

    @Test
    void formParameters() {
        assertEquals("v2", new Httper(base + "form").param("a", "v").param("b", 1).post());
    }

    @Test
    void jsonBodyAndJsonAnswer() {
        Node n = new Node().setHp(Hp.parse("127.0.0.1:9"));
        n.name = "a";
        Httper h = new Httper(base + "node").jsonBody(JSON.toJSONString(n));
        Node r = JSON.parseObject(h.post(), Node.class);
        assertEquals("application/json; charset=UTF-8", h.responseHeader.get("content-type"));
        assertEquals("seen", r.id);
        assertEquals(n.hp, r.hp);
    }

    @Test
    void protocolChosenByXUpgrade() {
        assertEquals("plain", new Httper(base + "who").get());
        assertEquals("p", new Httper(base + "who").header("X-Upgrade", "P").get());
        Httper other = new Httper(base + "who").header("X-Upgrade", "Q");
        other.get();
        // An unknown protocol Q does not fall back to the plain route; it gives 404.
        assertEquals(404, other.getResponseCode());
    }

    @Test
    void notFoundAndError() {
        // "items" without an id matches no route.
        Httper none = new Httper(base + "items");
        none.get();
        assertEquals(404, none.getResponseCode());
        Httper boom = new Httper(base + "boom");
        // The exception's message becomes the body, with status 500.
        assertEquals("bad thing", boom.get());
        assertEquals(500, boom.getResponseCode());
    }

    @Test
    void twoRequestsOverOnePooledConnection() {
        // The pool key is scheme, host and port, without the path. Httper.close() first empties
        // the pool, so sockets from earlier tests are not counted.
        String key = base.substring(0, base.length() - "/api/".length());
        Httper.close();
        new Httper(base + "who").get();
        new Httper(base + "who").get();
        assertEquals(1, Httper.socketCache.get(key).size());
    }
}
