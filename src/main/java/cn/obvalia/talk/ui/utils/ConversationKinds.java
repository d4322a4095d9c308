package cn.obvalia.talk.ui.utils;

/**
 * 会话类型
 */
public class ConversationKinds {
    /**
     * @param kNone         未定义的会话类型
     * @param kCallActivity 通话
     * @param kChatActivity 消息沟通
     */
    public enum ConversationKind {
        kNone(-1),
        kCallActivity(1),
        kChatActivity(2);

        private final int value;

        private ConversationKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
