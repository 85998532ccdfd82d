/*
 * Wraps one asynchronous socket as a two-way message session. Each message on the wire is one byte
 * holding the field count, then a 4-byte length per field, then the field contents in order.
 * Reading: start() arms read(), readHandler feeds each filled buffer to doRead(), and doRead()
 * parses headers into a ReadRecord and streams the bytes into XioStream fields. The handler is
 * dispatched as soon as the first field receives data, before the message is complete. Writing:
 * write() queues a WriteRecord, and trigger() lets one record at a time go through writeHandler,
 * chunk by chunk. close() runs once and fails any queued writes that have not started.
 */
package cn.solrilin.xnet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 总结: Socket连接上来记录会话(Session)和事件监听(Listener)
 *
 * xio会话. 底层直连会话, 可双向收发送数据
 * 一次会话(XioSession)会收发很多条消息,所以设计时需要结合{@link XioStream} 编解码. 避免粘包
 * 消息结构(第一个字节是字段个数, 然后是每个字段的长度(4字节), 最后是字段内容)
 *
 * @see XioStream   流式数据解析 分流
 * @see XioSession  会话
 * @see XioHandler  连接事件/读取消息
 * @see AP
 */
public class XioSession implements AutoCloseable {
    protected static final Logger log = LoggerFactory.getLogger(XioSession.class);

    // == 收要素
    protected final AsynchronousSocketChannel       channel;
    /**
     * Supplies the configuration attributes, the executor for callbacks and handle() for received
     * messages.
     */
    public final XioHandler                         handler;

    // == 收数据缓冲区
    protected final ByteBuffer buf;
    // == 最后使用时间
    protected Long lastUsed = System.currentTimeMillis();

    // == 会话状态
    protected final AtomicBoolean                   _closed = new AtomicBoolean(false);
    /**
     * Set while a record has a channel write in flight. AsynchronousSocketChannel allows only one
     * pending write, so every write start goes through this flag.
     */
    protected final AtomicBoolean                    _writing  = new AtomicBoolean(false);
    // == 等待发送的数据
    protected final Queue<WriteRecord>               waiting  = new ConcurrentLinkedQueue<>();
    // == 正在收消息 [字段个数, [字段流, 字段流 ...]]
    protected ReadRecord rr;

    // == 消息读取的handler
    protected final CompletionHandler<Integer, ByteBuffer> readHandler = new CompletionHandler<Integer, ByteBuffer>() {
        @Override
        public void completed(Integer count, ByteBuffer buf) {
            // lastUsed is refreshed on every read completion, end of stream included.
            lastUsed = System.currentTimeMillis();
            if (count > 0) {
                // The flip switches the buffer to reading. doRead() always finishes with clear()
                // or compact(), which returns the buffer to filling mode for the next read().
                buf.flip();
                try { doRead(buf); read(); }
                catch (Exception ex) { log.error(handler.getClass().getName(), ex); close(); }
            } else if (count < 0 || !channel.isOpen()) close();
        }
        @Override
        public void failed(Throwable ex, ByteBuffer buf) {
            // Closed-channel failures are expected while closing, so only other failures are
            // logged.
            if (!(ex instanceof ClosedChannelException)) log.error(channel.toString(), ex);
            close();
        }
    };
    // == 消息发送的handler
    protected final CompletionHandler<Integer, WriteRecord> writeHandler = new CompletionHandler<Integer, WriteRecord>() {
        @Override
        public void completed(Integer result, WriteRecord record) {
            // poll() returns the same buffer while bytes remain in it, so a partial channel write
            // is resumed before the next chunk is built.
            final ByteBuffer data = record.poll();
            if (data == null) {
                // 一次发送数据结束
                if (record.okFn != null) handler.exec(record.okFn);
                record.close();
                _writing.set(false);
                trigger();
            } else if (!_closed.get()) channel.write(data, record, writeHandler); // 发送一部分record.data数据
            else { failed(new ClosedChannelException(), record); trigger(); } // 会话已关闭
        }


        // Any write failure ends the session. failFn runs asynchronously through the handler, and
        // without one, errors other than closed-channel are logged.
        @Override
        public void failed(Throwable ex, WriteRecord record) {
            // 是否外面指定失败处理
            if (record.failFn != null) handler.exec(() -> record.failFn.accept(ex, XioSession.this));
            else if (!(ex instanceof ClosedChannelException)) { // 由于连接关闭引起的异常, 属于正常异常,不需要打印错误日志
                log.error(ex.getClass().getName() + " " + XioSession.this.getRemoteAddress() + " ->" + XioSession.this.getLocalAddress(), ex);
            }
            record.close();
            _writing.set(false);
            XioSession.this.close();
        }
    };


    /**
     * 创建会话
     * @param channel 连接通道
     * @param handler 连接处理器
     */
    public XioSession(final AsynchronousSocketChannel channel, final XioHandler handler) {
        if (channel == null) throw new NullPointerException("Param channel required");
        if (handler == null) throw new NullPointerException("Param handler required");
        this.channel = channel;
        this.handler = handler;
        // The receive buffer defaults to 1 MiB. Field bodies are streamed, so a whole message need
        // not fit, but a message header (at most 1 + 127×4 = 509 bytes) must.
        buf = ByteBuffer.allocate(handler.getAttr("receiveMsgBufferSize", Integer.class, 1024 * 1024));
    }


    /**
     * 开始读取
     */
    public XioSession start() { read(); return this; }


    @Override
    public void close() {
        // The compareAndSet makes the teardown run only on the first call.
        if (_closed.compareAndSet(false, true)) {
            // With _closed already true, trigger() fails each queued record that has not started,
            // unless a write is in flight. In that case the in-flight write's completion handles
            // the rest of the queue.
            trigger(); // 需要通知其它等待的处理close
            // Each step is guarded on its own, so one failure doesn't skip the steps after it.
            try { channel.shutdownInput();  } catch (Exception ex) {  }
            try { channel.shutdownOutput(); } catch (Exception ex) {  }
            try { channel.close();          } catch (Exception ex) {  }
            doClose(this);
            log.trace("closed: {}", this);
        }
    }
    /**
     * Hook for subclasses, called once per session after the channel is closed.
     */
    protected void doClose(XioSession session) { }


    /**
     * 尝试获取消息(收消息)
     * @param buf 这次收到的消息流
     */
    protected void doRead(ByteBuffer buf) {
        // An empty buffer ends the recursion, and clear() readies the buffer for the next read.
        if (!buf.hasRemaining()) { buf.clear(); return; }

        // A null rr means the parse is at a message boundary.
        if (rr == null) {
            // A count below 1, including byte values 128–255 read as negative, makes ReadRecord
            // throw, and readHandler then closes the session.
            rr = createReadRecord(buf.get());
            // The header is incomplete. For 2 fields with 5 bytes remaining (8 needed), the count
            // byte is rewound and compacted so it is read again with the next chunk.
            if (buf.remaining() < (rr.fieldCnt * 4)) { // 需要继续收数据
                rr = null;
                buf.position(buf.position() - 1);
                buf.compact();
                return;
            }
            for (byte i = 0; i < rr.fieldCnt; i++) { // 如果多个字段乱序接收,会导致数据解析异常
                int fieldLen = buf.getInt();
                // A negative length fails the read, and readHandler closes the session.
                if (fieldLen < 0) throw new RuntimeException("Invalid field length: " + fieldLen);
                rr.fields.add(new XioStream(fieldLen));
            }
        }
        // 找出第一个没有收完整的字段
        XioStream field = rr.fields.stream().filter(f -> f.leftReceived() > 0).findFirst().orElse(null);
        // Every field is complete, so the message is done, and parsing continues with the next
        // message in the same buffer.
        if (field == null) {
            rr = null; doRead(buf);
            return;
        }
        // Takes no more than this field still needs, leaving later bytes for the next field or
        // message. For a 10-byte field that already has 4 bytes, with 20 bytes buffered, 6 bytes
        // are copied.
        byte[] bs = new byte[(int) Math.min(field.leftReceived(), buf.remaining())];
        buf.get(bs);
        field.addStream(bs);

        // 第一个字段首次收到数据时就开始处理(字段数据流式接收)
        if (rr.fields.get(0) == field && field.received <= bs.length) {
            final List<XioStream> fields = new ArrayList<>(rr.fields);
            handler.exec(() -> {
                try { handler.handle(fields, this); }
                catch (Exception ex) { log.error(getClass().getName() + " receive error", ex); }
            });
        }

        // 递归尝试拆出所有消息
        doRead(buf);
    }


    /**
     * Hook letting subclasses supply their own ReadRecord.
     */
    protected ReadRecord createReadRecord(byte fieldCnt) {
        return new ReadRecord(fieldCnt);
    }


    /**
     * 向连接对面写数据
     *
     * @param fields 需要写数据的多字段
     * @param writeFailFn 写数据失败处理
     * @param writeOkFn 写数据成功处理
     * @see #write(List)
     * @see #write(byte[], BiConsumer, Runnable)
     */
    public void write(List<XioStream> fields, BiConsumer<Throwable, XioSession> writeFailFn, Runnable writeOkFn) {
        if (fields == null) throw new IllegalArgumentException("Param fields required");
        // On a closed session, writeFailFn runs synchronously on the caller's thread, unlike
        // failures from writeHandler.
        if (_closed.get() || !channel.isOpen()) {
            close();
            if (writeFailFn == null) log.error("Already closed. " + this);
            else writeFailFn.accept(new ClosedChannelException(), this);
            return;
        }
        lastUsed = System.currentTimeMillis();
        // The WriteRecord constructor rejects an empty field list or one with more than 127 fields
        // before the record is queued.
        waiting.offer(new WriteRecord(fields, writeFailFn, writeOkFn));
        trigger();
    }


    /**
     * 写数据流
     *
     * @param fields 需要写的字段
     * @see #write(List, BiConsumer, Runnable)
     */
    public void write(XioStream... fields) {
        if (fields == null || fields.length < 1) throw new IllegalArgumentException("Param fields required");
        write(Arrays.asList(fields), null, null);
    }


    /**
     * 只写单字段
     * @param data
     * @param writeFailFn
     * @param writeOkFn
     * @see #write(List, BiConsumer, Runnable)
     */
    public void write(byte[] data, BiConsumer<Throwable, XioSession> writeFailFn, Runnable writeOkFn) {
        if (data == null || data.length < 1) throw new IllegalArgumentException("Param data required");
        write(Collections.singletonList(new XioStream(data)), writeFailFn, writeOkFn);
    }


    /**
     * 写多字段(byte数组的形式)
     * @param fields
     * @see #write(List, BiConsumer, Runnable)
     */
    public void write(byte[]... fields) {
        if (fields == null || fields.length < 1) throw new IllegalArgumentException("Param fields required");
        List<XioStream> streams = new LinkedList<>();
        for (byte[] field : fields) streams.add(new XioStream(field));
        write(streams, null, null);
    }


    /**
     * 写数据字段(byte数组的形式)
     * @param fields 需要写入的字段列表
     * @see #write(List, BiConsumer, Runnable)
     */
    public void write(List<byte[]> fields) {
        if (fields == null || fields.isEmpty()) throw new IllegalArgumentException("Param fields required");
        write(fields.stream().map(XioStream::new).collect(Collectors.toList()), null, null);
    }


    /**
     * 执行写数据流
     * 从待写入队列中取出一条写入
     */
    protected void trigger() {
        // The isEmpty() check returns early before the compareAndSet. The compareAndSet lets only
        // one caller start a write. A losing caller leaves its record queued, and writeHandler
        // calls trigger() again when the current record finishes.
        if (waiting.isEmpty()) return;
        if (!_writing.compareAndSet(false, true)) return;
        final WriteRecord record = waiting.poll();
        if (record != null) {
            if (_closed.get()) {
                // Here failFn runs synchronously, and the recursion drains every queued record
                // after the close.
                if (record.failFn != null) record.failFn.accept(new ClosedChannelException(), this);
                record.close();
                _writing.set(false);
                trigger(); // 继续尝试处理剩余的 waiting, 如果根本不需要写的, 也要关闭掉
            } else channel.write(record.poll(), record, writeHandler);
        } else { // 上面已经通过waiting.isEmpty()来确保不可能进入这段逻辑, 这里只是防止意外
            _writing.set(false);
            trigger();
        }
    }


    /**
     * 循环获取连接发来的数据
     */
    protected void read() {
        if (_closed.get()) return;
        if (!channel.isOpen()) { close();  return; }
        // The buffer is also the attachment, so readHandler receives it directly.
        channel.read(buf, buf, readHandler);
    }


    /**
     * 通信的远程地址
     */
    public String getRemoteAddress() {
        // Returns null if the address cannot be read, and the error is logged.
        try { return channel.getRemoteAddress().toString(); }
        catch (IOException e) { log.error("", e); return null; }
    }


    /**
     * 本地监听的地址
     */
    public String getLocalAddress() {
        try { return channel.getLocalAddress().toString(); }
        catch (IOException e) { log.error("", e); return null; }
    }


    @Override
    public String toString() {
        return XioSession.class.getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[" + channel.toString() + "]";
    }


    /**
     * 写数据记录
     */
    protected class WriteRecord implements AutoCloseable {
        // 写失败处理
        protected final BiConsumer<Throwable, XioSession> failFn;
        // 写成功处理
        protected final Runnable okFn;
        // 消息所有字段
        protected final List<XioStream> fields;
        // 单次发送数据长度
        protected final int perSendLen = handler.getAttr("perSendLen", Integer.class, 1024 * 10);
        // 当前发送数据
        protected ByteBuffer data;


        /**
         * The fields are copied into a LinkedList. Up to 127 fields are accepted, so the count
         * fits the positive range of the header byte.
         */
        public WriteRecord(List<XioStream> fields, BiConsumer<Throwable, XioSession> failFn, Runnable okFn) {
            this.failFn = failFn;
            this.okFn = okFn;
            this.fields = new LinkedList<>(fields);
            if (fields.isEmpty()) throw new IllegalArgumentException("Not found field");
            if (fields.size() > 127) throw new IllegalArgumentException("Too many field, must < 127");
        }


        // 一次获取单次最大发送的内存消息数据
        ByteBuffer poll() {
            // Sends fields in order, starting with the first one not yet at its end, and returns
            // null when all are done.
            XioStream field = fields.stream().filter(o -> !o.isEnd()).findFirst().orElse(null);
            if (field == null) return null;

            if (data != null && data.hasRemaining()) return data;
            try {
                // The first chunk carries the header plus up to perSendLen bytes of the first
                // field. A 100-byte first field in a 2-field message gives 1 + 8 + 100 = 109
                // bytes.
                if (data == null) { // 首次发送带上消息头
                    byte[] bs = new byte[(field.length > perSendLen ? perSendLen : (int) field.length)];

                    data = ByteBuffer.allocate(field.read(bs) + 1 + (fields.size() * 4));
                    data.put((byte) fields.size());
                    // Lengths are written as int, so each field's length must fit in 4 bytes.
                    fields.forEach(f -> data.putInt((int) f.length));
                    data.put(bs).flip();
                } else {
                    // Later chunks are raw field bytes with no header, at most perSendLen bytes
                    // each.
                    long left = field.available();
                    byte[] bs = new byte[(left > perSendLen ? perSendLen : (int) left)];
                    field.read(bs);
                    data = ByteBuffer.wrap(bs);
                }
            } catch (IOException ex) { throw new RuntimeException(ex); }
            return data;
        }


        @Override
        public void close() {
            // Closes every field stream, whether it finished or not.
            for (XioStream field : fields) {
                field.close();
            }
        }
    }


    /**
     * 读消息记录
     */
    protected class ReadRecord implements AutoCloseable {
        // 消息字段总数. 最大127个字段
        protected final byte fieldCnt;
        // 消息所有字段
        protected final List<XioStream> fields;

        public ReadRecord(byte fieldCnt) {
            // Rejects zero and negative counts, which also covers count bytes above 127.
            if (fieldCnt < 1) throw new RuntimeException("Msg no field");
            this.fieldCnt = fieldCnt;
            fields = new ArrayList<>(fieldCnt);
        }


        @Override
        public void close() {
            for (XioStream stream : fields) {
                stream.close();
            }
        }
    }
}
