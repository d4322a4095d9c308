/*
 * Lets implementers receive MessageListener updates through onMessagesChanged, passing the change
 * id through as peerId.
 */
package cn.weldalor.im.chat;

import cn.weldalor.message.chat.MessageListener;

/**
 * 以 onMessagesChanged 接收 MessageListener 的回调
 */
public interface ChatListener extends MessageListener {
    void onMessagesChanged(long peerId);

    @Override
    default void onUpdate(long id) {
        onMessagesChanged(id);
    }
}
