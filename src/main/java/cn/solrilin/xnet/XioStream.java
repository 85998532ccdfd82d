/*
 * Exposes one message field as an InputStream: addStream appends received chunks and read consumes
 * them, blocking on the object monitor until data arrives, the declared length has been read or
 * the stream is closed. received counts bytes appended and readCnt bytes consumed, so available is
 * their difference and isEnd compares readCnt with length. A field built for sending queues its
 * whole byte array at once.
 */
package cn.solrilin.xnet;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * 消息的一个字段: 发送时来自 byte[], 接收时按声明的长度边收边读
 * @see XioSession
 */
public class XioStream extends InputStream {
    // 字段总长度
    public final long                   length;
    // 已收到的长度
    public volatile long                received;
    // 已读取的长度
    public volatile long                readCnt;
    // 已收到未读取的数据块
    protected final LinkedList<byte[]>  chunks = new LinkedList<>();
    // 第一个数据块已读取的位置
    protected int                       offset;
    protected volatile boolean          closed;


    /**
     * 接收的字段
     * @param length 声明的长度
     */
    public XioStream(int length) { this.length = length; }


    /**
     * 发送的字段
     * @param data 字段数据
     */
    public XioStream(byte[] data) {
        this.length = data.length;
        // The whole array is queued, so reading yields the data and then -1.
        addStream(data);
    }


    /**
     * 还差多少没有收到
     */
    public long leftReceived() { return length - received; }


    /**
     * 追加收到的数据
     * @param bs 数据
     */
    public synchronized void addStream(byte[] bs) {
        chunks.add(bs);
        received += bs.length;
        // Wakes readers blocked in read.
        notifyAll();
    }


    @Override
    public int read() {
        byte[] b = new byte[1];
        // Masks to 0..255 as InputStream requires, keeping -1 for the end.
        return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
    }


    /**
     * 读数据, 没有数据时等待数据到达
     * @return 读取的长度, 字段结束或已关闭时为 -1
     */
    @Override
    public synchronized int read(byte[] bs, int off, int len) {
        if (len == 0) return 0;
        // Interruption restores the thread's flag and reports end of stream.
        while (!closed && !isEnd() && available() == 0) {
            try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return -1; }
        }
        if (closed || isEnd()) return -1;
        int n = 0;
        while (n < len && !chunks.isEmpty()) {
            byte[] c = chunks.getFirst();
            // Copies across chunks, with offset marking progress in the first, e.g. chunks of 3
            // and 4 bytes with len 5 take 3 then 2, leaving offset 2.
            int l = Math.min(len - n, c.length - offset);
            System.arraycopy(c, offset, bs, off + n, l);
            n += l; offset += l;
            if (offset == c.length) { chunks.removeFirst(); offset = 0; }
        }
        readCnt += n;
        return n;
    }


    /**
     * 已收到未读取的长度
     */
    @Override
    public int available() { return (int) (received - readCnt); }


    /**
     * 是否已读完
     */
    public boolean isEnd() { return readCnt >= length; }


    @Override
    public synchronized void close() {
        closed = true;
        // Unread data is dropped and waiting readers wake to return -1.
        chunks.clear();
        notifyAll();
    }
}
