package cn.solrilin.xnet;

import cn.solrilin.xchain.IMvc;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.function.Consumer;

/**
 * XNet 的协议. 插件(ServiceLoader)需要公开的无参构造器, 由 XNet 启动时赋予 {@link #xNet}
 */
public abstract class XNetBase implements AutoCloseable {
    protected XNet      xNet;


    public XNetBase(XNet xNet) { this.xNet = xNet; }


    /** 启动 */
    protected void start() {}


    @Override
    public void close() {}


    /**
     * 接收一个新连接. 默认不接收: fn.accept(false) 交给下一个协议
     * @param channel 连接
     * @param fn 是否接收了连接
     */
    protected void accept(AsynchronousSocketChannel channel, Consumer<Boolean> fn) { fn.accept(false); }


    /**
     * 执行任务
     * @param fn 任务
     */
    public void exec(Runnable fn) { xNet.exec(fn); }


    public Object getAttr(String key) { return xNet.getAttr(key); }


    public <T> T getAttr(String key, Class<T> type, T defaultValue) {
        Object v = getAttr(key);
        if (v == null) return defaultValue;
        return IMvc.to(v, type);
    }
}
