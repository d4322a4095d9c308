package cn.weldalor.chat;

/**
 * 一个会话的标识：会话 id 与会话类型
 */
public interface ChatTarget {
    long getChatId();

    ChatType getChatType();
}
