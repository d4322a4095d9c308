/*
 * Conversation-list entry for a group chat. Title, avatar and view type read the group from
 * GroupManager by chatId, where a dialog id of 0 marks a group whose profile is not loaded yet;
 * each such read starts a profile fetch and still answers with the current group object's values.
 */
package cn.weldalor.group;

import android.content.Context;

import org.json.JSONObject;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.module.account.UserInfo;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.model.GroupInfo;

public class GroupChatItem extends ChatItem {

    public GroupChatItem(Context context, ChatMessage message) {
        super(context, message);
    }

    public GroupChatItem(JSONObject obj) {
        super(ChatType.kGroupChat, obj);
    }

    public GroupChatItem(GroupInfo groupInfo) {
        super(groupInfo);
    }

    @Override
    public String getTitle(Context context) {
        GroupInfo info = GroupManager.getInstance().getGroup(chatId);
        if (info.getDialogId() == 0) {
            GroupManager.getInstance().fetchGroupProfile(chatId, false);
        }

        return info.getGroupName();
    }

    @Override
    public Picture getAvatar(Context context) {
        GroupInfo info = GroupManager.getInstance().getGroup(chatId);
        if (info.getDialogId() == 0) {
            GroupManager.getInstance().fetchGroupProfile(chatId, false);
        }

        return info.loadAvatar(context);
    }

    @Override
    public int getViewType() {
        // The view type is the group owner's getGov value, and 0 while the group is not loaded.
        GroupInfo info = GroupManager.getInstance().getGroup(chatId);
        if (info.getDialogId() == 0) {
            GroupManager.getInstance().fetchGroupProfile(chatId, false);
            return 0;
        }

        // The owner lookup can itself start a profile request for the owner through
        // MemberInfoManager.
        UserInfo owner = MemberInfoManager.getInstance().getMember(info.getOwnerUid());
        return null == owner ? 0 : owner.getGov();
    }
}
