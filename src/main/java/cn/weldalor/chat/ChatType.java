/*
 * Maps chat-type codes to enum constants, and each constant to the database table its messages are
 * stored in. fromValue folds two extra codes onto existing constants and returns kUnknown for
 * anything else. getTableName returns an empty name for types that are never stored.
 */
package cn.weldalor.chat;

import cn.cydevex.util.Logger;

public enum ChatType {
    kUnknown(-1),
    kSingleChat(1),
    kGroupChat(2),
	kMutexGroup(11),
    kDirectBroadcastGroup(21), // 临时的直播群
    kClassRoomGroup(22), // 多人同时上课的房间
	kGroupControl(101),
	kGroupApply(1000),
	kNotice(-10001),

    kDependablePushMessage(10001); // 可靠推送

    private int value;
	ChatType(int value) {
		this.value = value;
	}

	public static ChatType fromValue(int value) {
		// Code 11 is read as an ordinary group chat, so fromValue never returns kMutexGroup.
		if (value == ChatType.kMutexGroup.getValue()) {
			return ChatType.kGroupChat;
		}

		for (ChatType type : ChatType.values()) {
			if (type.value == value) {
				return type;
			}
		}

		if (value == 10002) {// 10002 也按可靠推送处理
			return ChatType.kDependablePushMessage;
		}

		return kUnknown;
	}

    public static boolean isChatType(ChatType chatType) {
        // Only single and group chats count; all other types, including kMutexGroup, return false.
        return chatType == kSingleChat || chatType == kGroupChat;
    }

	public int getValue() {
		return value;
	}

	public String getTableName() {
		switch (this) {
			case kSingleChat:
				return "single_chat_msg";
			case kGroupChat:
				return "group_chat_msg";
			case kGroupControl:
			case kNotice:
            case kDirectBroadcastGroup:
            case kClassRoomGroup:
				/*
				 * these messages are not stored in a table
				 */
				return "";
			// kUnknown, kMutexGroup, kGroupApply and kDependablePushMessage reach this branch and
			// get a placeholder table name along with a warning.
			default:
                Logger.warn("unhandled chat type when getTableName: " + this);
				return "invalid_chat_msg";
		}
	}
}
