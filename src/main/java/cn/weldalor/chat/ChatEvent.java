package cn.weldalor.chat;

/**
 * 聊天相关的 EventBus 事件类型（以 EnumValue 发出）
 */
public enum ChatEvent {
    kMessageStatusUpdate,       // 消息发送状态变化
    kSetTop,                    // 会话置顶
    kMessageAtMember,           // @某人，value 为 UserInfo
    kMessageTranslation,        // 消息翻译完成
    kTotalUnreadMsgCountUpdate  // 总未读数变化
}
