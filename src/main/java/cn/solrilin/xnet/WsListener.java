package cn.solrilin.xnet;

public interface WsListener {
    /**
     * ws 关闭
     * @param w {@link WebSocket}
     */
    default void onClose(WebSocket w) {}

    /**
     * 收到ws文本消息
     * @param text 收到的消息
     */
    default void onText(String text) {}

    /**
     * 收到ws的二进制消息
     * @param data 收到的数据
     */
    default void onBinary(byte[] data) {}
}
