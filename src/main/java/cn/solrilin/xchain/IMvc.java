package cn.solrilin.xchain;

import com.alibaba.fastjson2.util.TypeUtils;

import java.util.Map;

/**
 * 路由链: 解析控制器的 {@link Route} 方法, 按请求找到并执行
 */
public interface IMvc {

    /**
     * 注册控制器的所有 {@link Route} 方法
     * @param ctrl 控制器
     * @return IMvc
     */
    IMvc resolve(Object ctrl);


    /**
     * 查找路由
     * @param protocol 协议(请求头 X-Upgrade), 普通请求为 ""
     * @param method http 方法
     * @param path 请求路径(不含参数)
     * @return 路由的执行器, 没有时为 null
     */
    Invoker find(String protocol, String method, String path);


    /**
     * 类型转换. 例: "15" 到 Long, "true" 到 boolean
     */
    static <T> T to(Object v, Class<T> type) { return TypeUtils.cast(v, type); }


    /**
     * 路由执行器
     */
    interface Invoker {
        /**
         * 执行路由方法. 参数按名字取路径变量或 params, 非简单类型取 JSON 请求体, extras 按类型注入
         * @param params 查询和表单参数
         * @param body 请求体
         * @param extras 按类型注入的对象
         * @return 方法返回值
         */
        Object invoke(Map<String, String> params, String body, Object... extras) throws Exception;
    }
}
