/*
 * Pinned conversation-list entry standing for group join requests, built around one apply message
 * whose group supplies the avatar and headed by a fixed localized title.
 */
package cn.weldalor.group;

import android.content.Context;

import cn.cydevex.data.picture.Picture;
import cn.weldalor.im.R;
import cn.weldalor.chat.ChatItem;

public class GroupNoticeMessage extends ChatItem {

    private GroupApplyMessage applyMessage;

    public GroupNoticeMessage(GroupApplyMessage applyMessage) {
        super(applyMessage);
        this.applyMessage = applyMessage;
        // Marked as top so the entry stays pinned.
        this.top = true;
    }

    /**
     * Does not zero the count: it is set to the number of requests GroupApplyMessageManager
     * currently holds, e.g. 3 stored asks give an unread count of 3.
     */
    @Override
    public void clearUnread() {
        this.unreadCount = GroupApplyMessageManager.getInstance()
                .getSortedMessages()
                .size();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.group_notification);
    }

    @Override
    public Picture getAvatar(Context context) {
        return applyMessage.getGroup().loadAvatar(context);
    }
}
