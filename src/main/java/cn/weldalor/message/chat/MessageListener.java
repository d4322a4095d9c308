package cn.weldalor.message.chat;

/**
 * 消息列表变化的监听（CommentMessageManager 的监听器）
 */
public interface MessageListener {
    /**
     * @param id 本次变化的标识（变化时的毫秒时间）
     */
    void onUpdate(long id);
}
