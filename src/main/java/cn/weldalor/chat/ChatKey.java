/*
 * Immutable chat id and chat type pair that serves as a serializable ChatTarget; isSameChat
 * compares any two targets by both values.
 */
package cn.weldalor.chat;

import java.io.Serializable;

class ChatKey implements ChatTarget, Serializable {
    private final long chatId;
    private final ChatType chatType;

    public ChatKey(long chatId, ChatType chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * True only when id and type both match, so equal ids of a group and a single chat differ.
     */
    public static boolean isSameChat(ChatTarget chat1, ChatTarget chat2) {
        return chat1.getChatId() == chat2.getChatId()
                && (chat1.getChatType() == chat2.getChatType());
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }
}
