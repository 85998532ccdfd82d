/*
 * Tests the Xio messaging layer: sessions send lists of byte fields, and the handler receives each
 * message as a list of XioStream fields. The first test links two XioSessions over a loopback
 * socket pair, using Collector as the handler. The second checks that an XioStream blocks for
 * bytes and ends at its length or on close. The third sends messages between two cluster nodes
 * built by ClusterTest, replies from the handler, and checks that sessions are cached and cleared
 * when a node closes.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class XioTest {

    /**
     * Reads each field to its end and joins the strings with commas, so "a","b" becomes "a,b". The
     * lambda cannot throw IOException, so it wraps it as UncheckedIOException.
     */
    static String read(List<XioStream> fields) {
        return fields.stream().map(f -> {
            try { return new String(f.readAllBytes()); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }).collect(Collectors.joining(","));
    }

    /** Collects each message's fields; sends and receives in small pieces */
    static class Collector implements XioHandler {
        final ExecutorService pool = Executors.newCachedThreadPool();
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        public void handle(List<XioStream> fields, XioSession session) { got.add(read(fields)); }
        public void exec(Runnable fn) { pool.execute(fn); }
        public <T> T getAttr(String key, Class<T> type, T defaultValue) {
            // Returns 100 for perSendLen and 64 for receiveMsgBufferSize, and the caller's default
            // for any other key.
            return "perSendLen".equals(key) ? type.cast(100) : "receiveMsgBufferSize".equals(key) ? type.cast(64) : defaultValue;
        }
    }

    @Test
    void sessionSendsAndReceivesMessages() throws Exception {
        Collector h = new Collector();
        try (AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            Future<AsynchronousSocketChannel> accepted = server.accept();
            AsynchronousSocketChannel client = AsynchronousSocketChannel.open();
            client.connect(server.getLocalAddress()).get(3, TimeUnit.SECONDS);
            // Only the receiving side is started; the sender is only used to write.
            new XioSession(accepted.get(3, TimeUnit.SECONDS), h).start();
            XioSession sender = new XioSession(client, h);

            String big = "b".repeat(250); // longer than perSendLen
            BlockingQueue<String> done = new LinkedBlockingQueue<>();
            // The 250-byte middle field needs three sends of at most 100 bytes, and the success
            // callback should put "ok" in done.
            sender.write(List.of(new XioStream("a".getBytes()), new XioStream(big.getBytes()), new XioStream("c".getBytes())),
                    (ex, s) -> done.add("fail"), () -> done.add("ok"));
            sender.write("x".getBytes(), "y".getBytes());
            sender.write("z".getBytes());
            Set<String> got = new HashSet<>(); // each handler reads its fields on its own thread
            for (int i = 0; i < 3; i++) got.add(h.got.poll(5, TimeUnit.SECONDS));
            assertEquals(Set.of("a," + big + ",c", "x,y", "z"), got);
            assertEquals("ok", done.poll(5, TimeUnit.SECONDS));

            sender.close();
            // After close, a write must report its failure through the callback, here as
            // ClosedChannelException, rather than throw.
            sender.write("late".getBytes(), (ex, s) -> done.add(ex.getClass().getSimpleName()), () -> done.add("ok"));
            assertEquals(ClosedChannelException.class.getSimpleName(), done.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void streamWaitsForBytesAndEndsAtItsLengthOrOnClose() throws Exception {
        // The declared length is 2, so the stream ends after two bytes.
        XioStream f = new XioStream(2);
        new Thread(() -> f.addStream("ab".getBytes())).start();
        byte[] bs = new byte[4];
        // This read may run before the other thread adds bytes, so it has to wait for them.
        assertEquals(2, f.read(bs));
        // Both declared bytes were read, so the stream reports end even though the buffer has room
        // for more.
        assertEquals(-1, f.read(bs));
        XioStream g = new XioStream(5);
        g.addStream("a".getBytes());
        g.close();
        // Only one of five bytes arrived, but the stream was closed, so this read gives -1.
        assertEquals(-1, g.read(bs));
    }

    @Test
    void apSessionBetweenTwoApps() throws Exception {
        // Node b is created with a as its second argument, which lets b find a.
        XNet a = ClusterTest.node("a", null), b = ClusterTest.node("b", a);
        BlockingQueue<String> atA = new LinkedBlockingQueue<>(), atB = new LinkedBlockingQueue<>();
        a.ap().handler((fields, session) -> {
            String msg = read(fields);
            atA.add(msg);
            session.write(("re:" + msg).getBytes());
        });
        b.ap().handler((fields, session) -> atB.add(read(fields)));
        a.start();
        b.start();
        try {
            // Waits until b lists node a, since session("a") needs an available node.
            ClusterTest.await(() -> !ClusterTest.nodes(b, "a").isEmpty());
            XioSession session = b.ap().session("a");
            session.write("hi".getBytes(), "there".getBytes());
            assertEquals("hi,there", atA.poll(5, TimeUnit.SECONDS));
            assertEquals("re:hi,there", atB.poll(5, TimeUnit.SECONDS));
            // A second lookup returns the same session object.
            assertSame(session, b.ap().session("a"));
            assertEquals("Not found available node for x", assertThrows(RuntimeException.class, () -> b.ap().session("x")).getMessage());

            b.close();
            // Closing b must remove the session on a and the app session on b.
            ClusterTest.await(() -> a.ap().sessions.isEmpty() && b.ap().appSessions.isEmpty());
        } finally {
            a.close();
        }
    }
}
