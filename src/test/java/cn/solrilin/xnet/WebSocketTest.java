/*
 * Starts an XNet whose "ws" route gives each WebSocket a listener that answers text with an
 * "echo:" prefix, sends binary data back and records the close. The JDK WebSocket client then
 * drives it in sequence: text, a 300-byte binary frame, a ping and a close. The client listener
 * puts each text, binary length or pong into got and calls request(1), because the JDK client
 * delivers only as many messages as were requested. Every wait is capped at 5 seconds, so a
 * missing reply fails the test instead of hanging it.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import cn.solrilin.xchain.Route;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The JDK's WebSocket client against an XNet route that echoes
 */
class WebSocketTest {

    @Test
    void echoPingAndClose() throws Exception {
        int port = XNetTest.freePort();
        // Filled by the server-side onClose, so the test can see that a client close reached the
        // route's listener.
        BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<>();
        XNet x = new XNet("127.0.0.1:" + port);
        x.http().chain().resolve(new Object() {
            @Route(path = "ws", method = "get")
            void ws(WebSocket ws) {
                ws.listener(new WsListener() {
                    public void onText(String text) { ws.send("echo:" + text); }
                    public void onBinary(byte[] data) { ws.send(data); }
                    public void onClose(WebSocket w) { closed.add(w); }
                });
            }
        });
        x.start();
        try {
            BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            java.net.http.WebSocket.Listener listener = new java.net.http.WebSocket.Listener() {
                public CompletionStage<?> onText(java.net.http.WebSocket w, CharSequence data, boolean last) {
                    // Asks for the next message; without this the client stops delivering after
                    // the first one.
                    got.add(data.toString()); w.request(1); return null;
                }
                public CompletionStage<?> onBinary(java.net.http.WebSocket w, ByteBuffer data, boolean last) {
                    got.add(data.remaining()); w.request(1); return null;
                }
                public CompletionStage<?> onPong(java.net.http.WebSocket w, ByteBuffer data) {
                    got.add("pong"); w.request(1); return null;
                }
            };
            java.net.http.WebSocket c = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), listener).get(5, TimeUnit.SECONDS);
            // get() waits until the frame is sent, so the poll that follows only waits for the
            // echo.
            c.sendText("hi", true).get();
            assertEquals("echo:hi", got.poll(5, TimeUnit.SECONDS));
            c.sendBinary(ByteBuffer.wrap(new byte[300]), true).get(); // a 16-bit length
            // The echoed frame's remaining() must equal the 300 bytes sent.
            assertEquals(300, got.poll(5, TimeUnit.SECONDS));
            // The route's listener has no ping handler, so the pong comes from XNet itself.
            c.sendPing(ByteBuffer.wrap("p".getBytes())).get();
            assertEquals("pong", got.poll(5, TimeUnit.SECONDS));
            c.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "bye").get();
            // The close frame must reach the route's onClose.
            assertNotNull(closed.poll(5, TimeUnit.SECONDS));

            // A path with no route refuses the upgrade, so buildAsync completes exceptionally.
            assertThrows(ExecutionException.class, () -> HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/none"), listener).get(5, TimeUnit.SECONDS)); // 404
        } finally {
            x.close();
        }
    }
}
