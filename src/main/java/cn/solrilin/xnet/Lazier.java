/*
 * Caches a supplier's result on first get with double-checked locking; done is volatile and set
 * after value, so any thread seeing done also sees value, and the supplier runs once.
 */
package cn.solrilin.xnet;

import java.util.function.Supplier;

/**
 * 延迟计算: 第一次 {@link #get()} 时计算, 之后一直返回该值
 * @param <T> 值类型
 */
public class Lazier<T> implements Supplier<T> {
    protected final Supplier<T>     supplier;
    protected volatile boolean      done;
    protected T                     value;


    public Lazier(Supplier<T> supplier) { this.supplier = supplier; }


    @Override
    public T get() {
        if (!done) {
            synchronized (this) {
                if (!done) { value = supplier.get(); done = true; }
            }
        }
        return value;
    }
}
