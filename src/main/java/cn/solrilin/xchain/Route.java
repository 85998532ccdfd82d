package cn.solrilin.xchain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由. 类上的 path 是方法 path 的前缀; 方法没有 protocol 时用类的
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Route {
    // 路径, {name} 为路径变量
    String path() default "";
    // http 方法, 空为所有
    String method() default "";
    // 协议(请求头 X-Upgrade), 空为普通请求
    String protocol() default "";
}
