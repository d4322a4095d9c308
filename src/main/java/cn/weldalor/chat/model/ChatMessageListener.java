/*
 * Lets implementers receive MessageListener updates through a no-argument onMessageUpdate,
 * ignoring the change id.
 */
package cn.weldalor.chat.model;

import cn.weldalor.message.chat.MessageListener;

/**
 * 以无参的 onMessageUpdate 接收 MessageListener 的回调
 */
public interface ChatMessageListener extends MessageListener {
    void onMessageUpdate();

    @Override
    default void onUpdate(long id) {
        onMessageUpdate();
    }
}
