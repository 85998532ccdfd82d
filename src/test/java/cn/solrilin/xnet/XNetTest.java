/*
 * Tests XNet's handing of new connections to protocol plugins listed in META-INF/services, plus ID
 * generation and connect-error classification. Decliner counts each connection it is offered and
 * passes it to XNetBase's accept. Taker takes a connection only when its XNet has the attr
 * test.take: it writes "taken" and closes. freePort is also used by the other test classes.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

public class XNetTest {

    /**
     * The socket is closed at once, so the port is free again when it is returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** A plugin (META-INF/services) that counts the connections offered to it and declines them */
    public static class Decliner extends XNetBase {
        /**
         * Static because the plugin instances are made by the service loader, not by the test; the
         * test compares the count before and after.
         */
        static final AtomicInteger offers = new AtomicInteger();
        public Decliner() { super(null); }
        @Override
        protected void accept(AsynchronousSocketChannel channel, Consumer<Boolean> fn) {
            offers.incrementAndGet();
            // The test relies on XNetBase's accept declining, so the connection moves on to later
            // plugins.
            super.accept(channel, fn);
        }
    }

    /** A plugin that takes a connection where its XNet has the attr "test.take" */
    public static class Taker extends XNetBase {
        public Taker() { super(null); }
        @Override
        protected void accept(AsynchronousSocketChannel channel, Consumer<Boolean> fn) {
            // Declining with false lets XNet offer the connection to the next plugin.
            if (getAttr("test.take") == null) { fn.accept(false); return; }
            fn.accept(true);
            channel.write(ByteBuffer.wrap("taken".getBytes()), null, new java.nio.channels.CompletionHandler<Integer, Object>() {
                // Closing after the write gives the client end of stream, so readAllBytes returns
                // "taken".
                public void completed(Integer n, Object a) { try { channel.close(); } catch (IOException ignore) {} }
                public void failed(Throwable ex, Object a) {}
            });
        }
    }

    @Test
    void connectionsGoToThePluginsInOrder() throws Exception {
        int port = freePort();
        Map<String, Object> attrs = new HashMap<>(Map.of("hp", "127.0.0.1:" + port, "test.take", "true"));
        int before = Decliner.offers.get();
        try (XNet x = new XNet(attrs, null, null).start(); Socket s = new Socket("127.0.0.1", port)) {
            assertEquals("taken", new String(s.getInputStream().readAllBytes()));
            // Decliner was offered this connection exactly once before Taker took it.
            assertEquals(before + 1, Decliner.offers.get());
        }
        try (XNet x = new XNet("127.0.0.1:" + port).start(); Socket s = new Socket("127.0.0.1", port)) {
            // The timeout keeps the test from hanging if the connection is left open instead of
            // closed.
            s.setSoTimeout(3000);
            assertEquals(-1, s.getInputStream().read()); // every protocol declined: closed
        }
        // Closing the XNet releases its listening port.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    @Test
    void genIDIsBase62OfTheAskedLength() {
        // Only genID is used, so this XNet is never started.
        XNet x = new XNet(":0");
        assertTrue(x.genID(11).matches("[0-9a-zA-Z]{11}"));
        assertThrows(IllegalArgumentException.class, () -> x.genID(5)); // shorter than the time part
    }

    @Test
    void isConnectError() {
        assertTrue(XNet.isConnectError(new ConnectException("refused")));
        // The cause is checked as well, so a SocketException reporting "Connection reset" inside a
        // RuntimeException counts as a connect error.
        assertTrue(XNet.isConnectError(new RuntimeException(new SocketException("Connection reset"))));
        // A plain IOException is not a connect error.
        assertFalse(XNet.isConnectError(new IOException("other")));
    }
}
