/*
 * Conversation-list entry for a one-to-one chat; title, avatar and view type all come from the
 * peer's profile in MemberInfoManager, looked up by chatId on each call.
 */
package cn.weldalor.chat;

import android.content.Context;

import org.json.JSONObject;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.module.account.UserInfo;

public class SingleChatItem extends ChatItem {

    public SingleChatItem(JSONObject obj) {
        super(ChatType.kSingleChat, obj);
    }

    public SingleChatItem(Context context, ChatMessage message) {
        super(context, message);
    }

    public SingleChatItem(UserInfo account) {
        super(account);
    }

    @Override
    public String getTitle(Context context) {
        // Until the peer's profile is fetched, getMember returns an id-only placeholder and starts
        // a request, so the title is whatever that placeholder reports.
        return MemberInfoManager.getInstance().getMember(chatId)
                .getDisplayName();
    }

    @Override
    public Picture getAvatar(Context context) {
        return MemberInfoManager.getInstance().getMember(chatId).loadAvatar(
                context);
    }

    @Override
    public int getViewType() {
        // The view type is the peer's getGov value.
        return MemberInfoManager.getInstance().getMember(chatId).getGov();
    }
}
