/*
 * Runs the server side of a WebSocket connection after the HTTP upgrade. start issues a read whose
 * handler parses every complete frame in the buffer, answers pings, assembles fragmented text or
 * binary messages for the listener, then reads again. Outgoing frames from send, pong and close go
 * through a queue that trigger drains one buffer at a time, with _writing allowing only one
 * pending channel write. close marks the socket closed, queues a close frame and notifies the
 * listener; the write handler closes the channel once the queue is empty.
 */
package cn.solrilin.xnet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket 连接(RFC 6455). {@link HttpServer} 在升级请求时创建, 交给路由设置 {@link WsListener}
 */
public class WebSocket implements AutoCloseable {
    protected static final Logger log = LoggerFactory.getLogger(WebSocket.class);

    protected final AsynchronousSocketChannel       channel;
    protected WsListener                            listener = new WsListener() {};
    // 收数据缓冲区
    protected ByteBuffer                            buf = ByteBuffer.allocate(8192);
    // 分片消息
    protected final ByteArrayOutputStream           fragments = new ByteArrayOutputStream();
    /**
     * Opcode of the first fragment, kept because continuation frames carry op 0.
     */
    protected int                                   fragmentOp;
    // == 会话状态
    protected final AtomicBoolean                   _closed = new AtomicBoolean(false);
    protected final AtomicBoolean                   _writing = new AtomicBoolean(false);
    // == 等待发送的数据
    protected final Queue<ByteBuffer>               waiting = new ConcurrentLinkedQueue<>();

    // == 读取帧的handler
    protected final CompletionHandler<Integer, ByteBuffer> readHandler = new CompletionHandler<Integer, ByteBuffer>() {
        @Override
        public void completed(Integer count, ByteBuffer b) {
            if (count < 0) { close(); return; }
            buf.flip();
            // Parses frames until one is incomplete or the socket closes; any exception closes the
            // socket.
            try { while (frame()) ; }
            catch (Exception ex) { log.error("WebSocket error: " + channel, ex); close(); }
            // Compact keeps a partial frame; a full buffer is doubled so a frame bigger than the
            // buffer can still arrive.
            buf.compact();
            if (!buf.hasRemaining()) buf = ByteBuffer.allocate(buf.capacity() * 2).put(buf.flip());
            start();
        }
        @Override
        public void failed(Throwable ex, ByteBuffer b) {
            if (!(ex instanceof ClosedChannelException)) log.error(channel.toString(), ex);
            close();
        }
    };
    // == 发送的handler
    protected final CompletionHandler<Integer, ByteBuffer> writeHandler = new CompletionHandler<Integer, ByteBuffer>() {
        @Override
        public void completed(Integer n, ByteBuffer data) {
            // A partial write continues before the next queued buffer is taken.
            if (data.hasRemaining()) { channel.write(data, data, this); return; }
            _writing.set(false);
            // Closed with nothing queued means the close frame was the last write, so the channel
            // is closed; otherwise the next buffer is sent.
            if (_closed.get() && waiting.isEmpty()) failed(null, data); // 关闭帧已发出
            else trigger();
        }
        @Override
        public void failed(Throwable ex, ByteBuffer data) {
            try { channel.close(); } catch (Exception e) { }
        }
    };


    public WebSocket(AsynchronousSocketChannel channel) { this.channel = channel; }


    /**
     * 设置监听
     * @param listener {@link WsListener}
     * @return WebSocket
     */
    public WebSocket listener(WsListener listener) { this.listener = listener; return this; }


    /** 开始读取 */
    protected void start() { if (!_closed.get()) channel.read(buf, buf, readHandler); }


    /** 发送文本消息 */
    public void send(String text) { if (!_closed.get()) write(frame(1, text.getBytes(StandardCharsets.UTF_8))); }


    /** 发送二进制消息 */
    public void send(byte[] data) { if (!_closed.get()) write(frame(2, data)); }


    /**
     * 发送关闭帧并关闭连接
     */
    @Override
    public void close() {
        // compareAndSet lets only the first close send the frame and notify the listener.
        if (!_closed.compareAndSet(false, true)) return;
        write(frame(8, new byte[] {3, (byte) 0xe8})); // 1000: 正常关闭
        listener.onClose(this);
    }


    /**
     * 解析缓冲区中的一帧
     * @return true: 继续解析下一帧
     */
    protected boolean frame() {
        // h is the header size before the mask: 2, or 4 with a 16-bit length, or 10 with a 64-bit
        // length.
        int p = buf.position(), n = buf.remaining(), h = 2;
        if (n < 2) return false;
        int b0 = buf.get(p), b1 = buf.get(p + 1);
        long len = b1 & 0x7f;
        if (len == 126) { if (n < 4) return false; len = buf.getShort(p + 2) & 0xffff; h = 4; }
        else if (len == 127) { if (n < 10) return false; len = buf.getLong(p + 2); h = 10; }
        byte[] mask = new byte[(b1 & 0x80) != 0 ? 4 : 0];
        // Waits for the whole frame, e.g. a masked 5-byte payload needs 2 + 4 + 5 = 11 bytes;
        // position is left alone until then.
        if (n < h + mask.length + len) return false;
        byte[] data = new byte[(int) len];
        buf.position(p + h);
        buf.get(mask).get(data);
        // Unmasks by XOR with the four key bytes in turn.
        for (int i = 0; mask.length > 0 && i < data.length; i++) data[i] ^= mask[i % 4];

        int op = b0 & 0x0f;
        // Pong echoes the ping payload; ops 0 (continuation), 1 (text) and 2 (binary) feed the
        // fragment buffer.
        if (op == 9) write(frame(10, data)); // ping
        else if (op == 8) close();
        else if (op < 3) {
            if (op != 0) fragmentOp = op;
            fragments.write(data, 0, data.length);
            if ((b0 & 0x80) != 0) { // 最后一个分片
                byte[] msg = fragments.toByteArray();
                fragments.reset();
                if (fragmentOp == 1) listener.onText(new String(msg, StandardCharsets.UTF_8));
                else listener.onBinary(msg);
            }
        }
        // Stops the loop once a close frame has been handled.
        return !_closed.get();
    }


    /**
     * 服务端的帧(不加掩码)
     */
    protected static ByteBuffer frame(int op, byte[] data) {
        // Capacity covers the largest 10-byte header since server frames carry no mask; FIN is
        // always set, so messages are never fragmented.
        ByteBuffer b = ByteBuffer.allocate(data.length + 10).put((byte) (0x80 | op));
        // Lengths under 126 fit in the second byte, under 65536 follow 126 as 2 bytes, larger
        // follow 127 as 8 bytes.
        if (data.length < 126) b.put((byte) data.length);
        else if (data.length < 65536) b.put((byte) 126).putShort((short) data.length);
        else b.put((byte) 127).putLong(data.length);
        return b.put(data).flip();
    }


    /**
     * Callable from any thread; the buffer is queued and written in order by trigger.
     */
    protected void write(ByteBuffer data) {
        waiting.offer(data);
        trigger();
    }


    /**
     * 从待写入队列中取出一条写入
     */
    protected void trigger() {
        // Only the caller winning the flag starts a write; others leave their buffer for the write
        // handler.
        if (waiting.isEmpty() || !_writing.compareAndSet(false, true)) return;
        ByteBuffer data = waiting.poll();
        // If the queue emptied before poll, the flag is released and trigger retried so a buffer
        // offered meanwhile is not stranded.
        if (data == null) { _writing.set(false); trigger(); }
        else channel.write(data, data, writeHandler);
    }
}
