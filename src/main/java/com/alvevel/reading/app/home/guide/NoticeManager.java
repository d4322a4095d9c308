/*
 * Turns the latest comment message from someone else into a home-page notice, at most once per
 * message id. If the sender's avatar is still empty, it keeps the message and callback and retries
 * on each member-info change. The saved maximum id stops the same message from being shown again.
 */
package com.alvevel.reading.app.home.guide;

import android.text.TextUtils;

import cn.cydevex.module.account.UserInfo;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.MemberInfoManager;
import cn.obvalia.talk.app.AppComponents;

/**
 * 首页公告信息获取
 */
public class NoticeManager implements MemberInfoManager.MemberChangeListener {

    public interface NoticeListener {
        public void onNotice(String avatar, String context, String name, ChatItem item);
    }

    private ChatMessage pendingNotice;
    private NoticeListener listener;

    public void requestNotice(NoticeListener callback) {

        ChatMessage lastMsg = CommentMessageManager.getInstance().getLatestOtherMessage();
        if (lastMsg == null) {
            return;
        }

        if (isNewNotice(lastMsg)) {
            if (TextUtils.isEmpty(lastMsg.getPeerAccount().getAvatar())) {
                pendingNotice = lastMsg;
                listener = callback;
                MemberInfoManager.getInstance().addListener(this);
            } else {
                showNotice(lastMsg, callback);
            }
        }
    }

    @Override
    public void onChanged() {
        showNotice(pendingNotice, listener);
    }

    private void showNotice(ChatMessage lastMsg, NoticeListener callback) {
        if (lastMsg == null) {
            return;
        }

        if (!isNewNotice(lastMsg)) {
            return;
        }

        UserInfo user = lastMsg.getPeerAccount();
        // While the avatar stays empty nothing happens and the listener stays registered, so the
        // next onChanged tries again.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            if (callback != null) {
                // The id is saved only when a callback exists. Without one the message stays new,
                // but the pending state is still cleared.
                saveMaxNoticeId(lastMsg.getMsgId());
                callback.onNotice(user.getAvatar(), lastMsg.getContent(), user.getName(), ChatManager.getInstance().notifyListeners(lastMsg));
            }
            MemberInfoManager.getInstance().removeListener(this);
            pendingNotice = null;
            listener = null;
        }
    }

    public void saveMaxNoticeId(long newId) {
        AppComponents.getPrefs().edit().putLong("max_home_notice_id", newId).apply();
    }

    public boolean isNewNotice(ChatMessage msg) {
        if (msg.isReadVoice()) {
            return false;
        }

        // With no saved value maxId is 0. For example, a saved 40 makes message 41 new and message
        // 40 old.
        long maxId = AppComponents.getPrefs().getLong("max_home_notice_id", 0);
        return maxId < msg.getMsgId();
    }

}
