package cn.solrilin.xnet;

import java.util.List;

/**
 * xio 会话的消息处理
 * @see XioSession
 */
public interface XioHandler {

    /**
     * 收到消息(第一个字段开始到达时即调用, 字段边收边读)
     * @param fields 消息的所有字段
     * @param session 会话
     */
    void handle(List<XioStream> fields, XioSession session) throws Exception;


    /**
     * 执行任务
     * @param fn 任务
     */
    void exec(Runnable fn);


    /**
     * 取配置
     * @param key 配置key
     * @param type 类型
     * @param defaultValue 默认值
     * @return 配置值
     */
    <T> T getAttr(String key, Class<T> type, T defaultValue);
}
