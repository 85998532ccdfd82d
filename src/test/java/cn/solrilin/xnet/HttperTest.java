/*
 * Tests Httper against a small HTTP/1.1 server rebuilt for each test on 127.0.0.1. The accept
 * thread counts connections in conns and serves each on its own thread. That thread reads a header
 * block up to the blank line, then Content-Length bytes of body, and records the request in reqs.
 * It then writes the parts returned by answer, pausing 100 ms between parts so the client sees
 * them in separate reads. A connection serves more requests until the client closes, the path is
 * /reset, or the first part carries Connection: close; closed counts ended connections. Tests
 * replace answer to shape replies and read reqs, conns and closed to see what Httper sent and how
 * it used its sockets.
 */
package cn.solrilin.xnet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Httper against a small HTTP server of the test, on 127.0.0.1
 */
class HttperTest {
    /**
     * Opened fresh in start() for each test on a port the OS picks, so pool keys from earlier
     * tests never match.
     */
    ServerSocket server;
    /**
     * Thread-safe because serving threads append while the test thread reads.
     */
    final List<Req> reqs = new CopyOnWriteArrayList<>();
    /**
     * conns rises on each accept. closed rises in serve's finally block, so it also counts
     * connections ended by an error or by the client.
     */
    final AtomicInteger conns = new AtomicInteger(), closed = new AtomicInteger();
    // the answer to a request: parts written with a pause between them
    volatile Function<Req, byte[][]> answer = r -> new byte[][] {resp("200 OK", "", "ok")};

    /**
     * Header names are lowercased for lookup; each value is everything after the first colon,
     * untrimmed.
     */
    static class Req {
        String line; Map<String, String> headers = new HashMap<>(); byte[] body;
        String body() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * Content-Length is body.length() in chars, which matches the byte count only because the
     * bodies used here are ASCII.
     */
    static byte[] resp(String status, String headers, String body) {
        return ("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\n" + headers + "\r\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    @BeforeEach
    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop ends when stop() closes the server and accept throws. The thread is a daemon so
        // it cannot keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    conns.incrementAndGet();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException ignore) {}
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void stop() throws IOException { server.close(); }

    void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                StringBuilder head = new StringBuilder();
                int c;
                while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) head.append((char) c);
                // End of stream before a complete header means the client closed, so this
                // connection is done.
                if (!head.toString().endsWith("\r\n\r\n")) break;
                Req r = new Req();
                String[] lines = head.toString().split("\r\n");
                r.line = lines[0];
                // A header line without a colon throws here, which ends the connection through the
                // catch below.
                for (int i = 1; i < lines.length; i++) r.headers.put(lines[i].substring(0, lines[i].indexOf(':')).toLowerCase(), lines[i].substring(lines[i].indexOf(':') + 1));
                // Without a content-length header, the body is read as zero bytes.
                r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
                reqs.add(r);
                // answer is read for every request, so a test's new answer applies even on a
                // connection already pooled from an earlier request.
                byte[][] parts = answer.apply(r);
                for (int i = 0; i < parts.length; i++) {
                    // The pause makes each part reach the client in a separate read, which tests
                    // partial header and chunk lines.
                    if (i > 0) Thread.sleep(100);
                    out.write(parts[i]);
                    out.flush();
                }
                // The pause lets the answer reach the client first. SO_LINGER with a 0 timeout
                // then makes the close send a reset.
                if (r.line.contains("/reset ")) { Thread.sleep(100); s.setSoLinger(true, 0); break; } // an RST in place of a FIN
                // With no parts (a test that never answers), the connection stays open and the
                // loop waits for another request.
                if (parts.length > 0 && new String(parts[0]).contains("Connection: close")) break;
            }
        } catch (Exception ignore) {
        } finally { closed.incrementAndGet(); }
    }

    String url(String path) { return "http://127.0.0.1:" + server.getLocalPort() + path; }

    @Test
    void getEncodesParamsAsQuery() {
        // In the query, the space becomes '+' and '&' becomes %26; the int parameter is sent as
        // text.
        assertEquals("ok", new Httper(url("/q")).param("a", "x y&z").param("b", 1).get());
        assertEquals("GET /q?a=x+y%26z&b=1 HTTP/1.1", reqs.get(0).line);
        assertEquals(0, reqs.get(0).body.length);

        // A URL without a path is sent as "/", and an already-escaped path is sent unchanged.
        new Httper("http://127.0.0.1:" + server.getLocalPort()).get();
        new Httper(url("/a%20b/c%2Fd")).get();
        assertEquals("GET / HTTP/1.1", reqs.get(1).line);
        assertEquals("GET /a%20b/c%2Fd HTTP/1.1", reqs.get(2).line);
    }

    @Test
    void postSendsFormAndBodies() {
        new Httper(url("/f")).param("n", "v 1").post();
        // Form parameters go in a urlencoded body, not the query.
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8", reqs.get(0).headers.get("content-type"));
        assertEquals("n=v+1", reqs.get(0).body());

        new Httper(url("/j")).jsonBody("{\"a\":1}").post();
        assertEquals("application/json;charset=UTF-8", reqs.get(1).headers.get("content-type"));
        assertEquals("{\"a\":1}", reqs.get(1).body());
    }

    @Test
    void putDeleteAndMethod() {
        // method("PATCH") sends whatever verb it is given in the request line.
        new Httper(url("/p")).textBody("t").put();
        new Httper(url("/p")).delete();
        new Httper(url("/p")).method("PATCH");
        assertEquals("PUT /p HTTP/1.1", reqs.get(0).line);
        assertEquals("t", reqs.get(0).body());
        assertEquals("DELETE /p HTTP/1.1", reqs.get(1).line);
        assertEquals("PATCH /p HTTP/1.1", reqs.get(2).line);
    }

    @Test
    void multipartSendsWhatItDeclares() throws IOException {
        File f = File.createTempFile("xnet", ".txt");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "file-data");
        byte[] stream = "stream-data-and-more".getBytes();
        // The stream is 20 bytes, but 11 is declared, so only "stream-data" may be sent, as the
        // last assertion checks.
        new Httper(url("/m")).param("k", "v").param("f", f).fileStream("s", new ByteArrayInputStream(stream), 11, "s.txt").post();

        Req r = reqs.get(0);
        String boundary = r.headers.get("content-type").split("boundary=")[1];
        String body = r.body();
        // The server reads exactly Content-Length bytes, so the full closing boundary with its
        // trailing CRLFs arriving proves the declared length matched.
        assertTrue(body.endsWith("--" + boundary + "--\r\n\r\n"), body); // Content-Length counts every byte sent
        assertTrue(body.contains("name=\"k\"\r\nContent-Type: text/plain\r\n\r\nv\r\n"), body);
        assertTrue(body.contains("filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\nfile-data\r\n"), body);
        assertTrue(body.contains("filename=\"s.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nstream-data\r\n"), body);
    }

    @Test
    void basicAuth() {
        new Httper(url("/")).basicAuth("u", "p").get();
        assertEquals("Basic dTpw", reqs.get(0).headers.get("authorization"));
    }

    @Test
    void digestAuthAnswersTheChallenge() throws InterruptedException {
        // A request without Authorization gets a 401 Digest challenge. The retry is checked
        // against the qop=auth response computed from the challenge values, and it gets 200 only
        // if both response and opaque match. The header is parsed by splitting on ',' and '=',
        // which works here because these values contain neither.
        answer = r -> {
            String auth = r.headers.get("authorization");
            if (auth == null) return new byte[][] {resp("401 Unauthorized", "WWW-Authenticate: Digest realm=\"r\", qop=\"auth\", nonce=\"n1\", opaque=\"o1\"\r\n", "")};
            Map<String, String> f = new HashMap<>();
            for (String kv : auth.trim().substring("Digest ".length()).split(",")) f.put(kv.split("=")[0], kv.split("=")[1].replace("\"", ""));
            String ha1 = Utils.md5Hex("u:r:p".getBytes()), ha2 = Utils.md5Hex("GET:/d".getBytes());
            String expect = Utils.md5Hex((ha1 + ":n1:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2).getBytes());
            return new byte[][] {expect.equals(f.get("response")) && "o1".equals(f.get("opaque")) ? resp("200 OK", "", "in") : resp("403 Forbidden", "", "no")};
        };
        Httper h = new Httper(url("/d")).digestAuth("u", "p");
        assertEquals("in", h.get());
        assertEquals(200, h.getResponseCode());
        // Waits up to about a second for the server to see the first socket end.
        for (int i = 0; i < 50 && closed.get() < 1; i++) Thread.sleep(20);
        assertEquals(1, closed.get()); // the 401 answer's socket is closed, not left in the pool
    }

    @Test
    void setCookieIsSentAgain() {
        // One cookie value contains '=' and the other is empty; both must come back on the next
        // request of the same Httper, joined by ';'.
        answer = r -> new byte[][] {resp("200 OK", "Set-Cookie: sid=a=b; Path=/\r\nSet-Cookie: e=\r\n", "ok")};
        Httper h = new Httper(url("/c"));
        h.get();
        h.get();
        assertNull(reqs.get(0).headers.get("cookie"));
        assertEquals("sid=a=b;e=", reqs.get(1).headers.get("cookie"));
    }

    @Test
    void chunkedAnswerWithLinesSplitAcrossReads() {
        // The Transfer-Encoding header and the first chunk's data are split across parts, so
        // Httper must join partial lines across reads.
        answer = r -> new byte[][] {
                "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Enc".getBytes(),
                "oding: chunked\r\n\r\n5\r\nhel".getBytes(),
                "lo\r\n6\r\n world\r\n0\r\n\r\n".getBytes()};
        assertEquals("hello world", new Httper(url("/")).get());
    }

    @Test
    void gzipAnswerLongerThanOneRead() throws IOException {
        // 60,000 letters from a fixed seed compress poorly, so the gzip body spans many reads.
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        while (text.length() < 60_000) text.append((char) ('a' + random.nextInt(26)));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(text.toString().getBytes()); }
        byte[] zipped = bos.toByteArray();
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Encoding: gzip\r\n";
        answer = r -> new byte[][] {(head + "Content-Length: " + zipped.length + "\r\n\r\n").getBytes(), zipped};
        assertEquals(text.toString(), new Httper(url("/")).get());

        ByteArrayOutputStream chunked = new ByteArrayOutputStream();
        chunked.writeBytes((head + "Transfer-Encoding: chunked\r\n\r\n").getBytes());
        // The same gzip bytes are re-sent in 5000-byte chunks with hex sizes, so the body must be
        // de-chunked before it is gunzipped.
        for (int i = 0; i < zipped.length; i += 5000) {
            int n = Math.min(5000, zipped.length - i);
            chunked.writeBytes((Integer.toHexString(n) + "\r\n").getBytes());
            chunked.write(zipped, i, n);
            chunked.writeBytes("\r\n".getBytes());
        }
        chunked.writeBytes("0\r\n\r\n".getBytes());
        answer = r -> new byte[][] {chunked.toByteArray()};
        assertEquals(text.toString(), new Httper(url("/")).get());
    }

    @Test
    void answersWithoutLengthEndAtNoContentOrClose() {
        // A 204 with no length must end with an empty body instead of waiting. The second answer
        // has no length but says Connection: close, so its body runs until the server closes.
        answer = r -> new byte[][] {"HTTP/1.1 204 No Content\r\n\r\n".getBytes()};
        Httper h = new Httper(url("/"));
        assertEquals("", h.get());
        assertEquals(204, h.getResponseCode());
        answer = r -> new byte[][] {"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nuntil close".getBytes()};
        assertEquals("until close", new Httper(url("/")).get());
    }

    @Test
    void fileHandleAndResultHandle() {
        answer = r -> new byte[][] {resp("200 OK", "Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=a.txt\r\nX-N: 7\r\n", "data")};
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        String[] name = new String[1];
        // fileHandle receives the Content-Disposition filename and the stream the body is written
        // to; get then returns null.
        assertNull(new Httper(url("/")).fileHandle(n -> { name[0] = n; return file; }).get());
        assertEquals("a.txt", name[0]);
        assertEquals("data", file.toString());

        // resultHandle receives the body stream and the headers under lowercase names, and its
        // return value becomes get's result.
        assertEquals("7:data", new Httper(url("/")).resultHandle((os, h) -> h.get("x-n") + ":" + os).get());
        assertNull(new Httper(url("/")).get()); // a type that is not text gives null
    }

    @Test
    void exHandlersChainOnConnectError() throws IOException {
        int port;
        // The port is freed at once, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        List<String> seen = new CopyOnWriteArrayList<>();
        // Both exHandlers run in the order they were added. When a handler is set, get returns
        // null instead of throwing.
        String r = new Httper("http://127.0.0.1:" + port + "/")
                .exHandler((ex, h) -> seen.add("1" + XNet.isConnectError(ex)))
                .exHandler((ex, h) -> seen.add("2"))
                .get();
        assertNull(r);
        assertEquals(List.of("1true", "2"), seen);
        // Without an exHandler, the same failure reaches the caller as a RuntimeException.
        assertThrows(RuntimeException.class, () -> new Httper("http://127.0.0.1:" + port + "/").get());
    }

    @Test
    void readTimeoutReachesExHandlerOrCaller() {
        answer = r -> new byte[0][]; // never answers
        List<Throwable> seen = new CopyOnWriteArrayList<>();
        // The read times out after 300 ms, and the SocketTimeoutException goes to the handler.
        assertNull(new Httper(url("/")).readTimeout(300).exHandler((ex, h) -> seen.add(ex)).get());
        assertEquals(1, seen.size());
        assertInstanceOf(SocketTimeoutException.class, seen.get(0));
        RuntimeException e = assertThrows(RuntimeException.class, () -> new Httper(url("/")).readTimeout(300).get());
        assertInstanceOf(SocketTimeoutException.class, e.getCause());
    }

    @Test
    void httpsChecksTheCertificateHost() throws Exception {
        try {
            for (String san : new String[] {"dns:other.test", "ip:127.0.0.1"}) {
                // a certificate for san, which this JVM trusts for the test
                File ks = File.createTempFile("xnet", ".p12");
                ks.delete();
                ks.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                        "-storepass", "secret", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=xnet", "-ext", "san=" + san).start();
                assertEquals(0, keytool.waitFor());
                System.setProperty("javax.net.ssl.trustStore", ks.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "secret");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(KeyStore.getInstance(ks, "secret".toCharArray()), "secret".toCharArray());
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(kmf.getKeyManagers(), null, null);
                try (ServerSocket tls = sc.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
                    new Thread(() -> {
                        // Writes the answer right away, then reads one byte so the socket stays
                        // open until the client closes it.
                        while (!tls.isClosed()) try (Socket s = tls.accept()) { s.getOutputStream().write(resp("200 OK", "Content-Type: text/plain\r\n", "ok")); s.getInputStream().read(); }
                        catch (IOException ignore) {}
                    }).start();
                    String url = "https://127.0.0.1:" + tls.getLocalPort() + "/";
                    if (san.startsWith("ip")) assertEquals("ok", new Httper(url).get());
                    else assertInstanceOf(SSLHandshakeException.class, assertThrows(RuntimeException.class, () -> new Httper(url).get()).getCause());
                }
            }
        } finally {
            // Cleared so later tests do not use the temporary trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void pooledSocketIsReusedUntilClose() throws Exception {
        // Two requests in a row reuse the one pooled socket, so the server accepts one connection.
        new Httper(url("/1")).get();
        new Httper(url("/2")).get();
        assertEquals(1, conns.get());
        // Closing the pool closes its sockets, which the server sees as one ended connection; the
        // next request must connect anew.
        Httper.close();
        for (int i = 0; i < 50 && closed.get() < 1; i++) Thread.sleep(20);
        assertEquals(1, closed.get());
        new Httper(url("/3")).get();
        assertEquals(2, conns.get());

        // The server answers, then resets the socket after 100 ms while it sits idle in the pool.
        new Httper(url("/reset")).get();
        for (Httper.SocketHolder h : Httper.socketCache.get("http://127.0.0.1:" + server.getLocalPort())) h.lastUsed -= Httper.checkValidTimeout + 1; // idle long enough to be probed
        Thread.sleep(300);
        new Httper(url("/5")).get(); // the probe meets the reset
        // The probe finds the reset, so a third connection is opened and only that live socket
        // remains pooled.
        assertEquals(3, conns.get());
        assertEquals(1, Httper.socketCache.get("http://127.0.0.1:" + server.getLocalPort()).size());
    }
}
