/*
 * Conversation-list entry of type kNotice that wraps its latest ChatMessage and covers two kinds
 * of notice: comment messages, which CommentMessageManager accepts, and followed-podcast posts.
 * The wrapped message is stored in the entry's JSON under "message" and decides the title, preview
 * text, icons and unread count. For comment messages the unread count and its clearing are
 * delegated to CommentMessageManager, and updateFrom rebuilds the preview and saves the entry.
 */
package cn.weldalor.message.notice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.picture.Picture;
import cn.weldalor.im.R;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.message.comment.CommentMessageManager;

public class NoticeMessage extends ChatItem {

    private ChatMessage message;

    public NoticeMessage(Context context, ChatMessage message) {
        super(context, message);
        // Set after the base constructor, so the entry is kNotice whatever type the base assigned.
        this.chatType = ChatType.kNotice;
        this.message = message;
    }

    /**
     * The wrapped message is restored from the nested "message" object that toJson writes.
     */
    public NoticeMessage(JSONObject json) {
        super(ChatType.kNotice, json);
        JSONObject messageJson = json.optJSONObject("message");
        message = new ChatMessage(getChatType()).loadFromJson(messageJson);
    }

    /**
     * Default entry with the fixed chat id -10001, the followed-podcast type, localized default
     * text and pinned to the top.
     */
    public NoticeMessage(Context context) {
        this.chatId = -10001L;
        this.chatType = ChatType.kNotice;
        this.messageType = MessageType.kFollowedPodcastMessage;
        this.content = context.getResources().getString(
                R.string.moments_message_default_content);
        this.top = true;
        this.message = new ChatMessage(ChatType.kNotice,
                MessageType.kFollowedPodcastMessage.getValue());
    }

    /**
     * Adds the wrapped message to the base fields so the JSON constructor can restore it.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("message", message.toJson());
        return obj;
    }

    /**
     * The message's content is parsed as JSON and the preview becomes the peer's display name plus
     * ":" followed by its "content" field for comment messages or its "title" field for podcast
     * posts; e.g. a display name "Host" and content {"title":"New episode"} give "Host:New
     * episode". If the content is not valid JSON the preview keeps what super.updateFrom set, and
     * the entry is saved either way.
     */
    @Override
    public void updateFrom(Context context, ChatMessage message) {
        this.message = message;
        super.updateFrom(context, message);
        String nickName = "";
        if (this.message.getPeerAccount().getDisplayName() != null) {
            nickName = this.message.getPeerAccount().getDisplayName() + ":";
        }

        if (CommentMessageManager.getInstance().isMessageAccepted(message)) {
            try {
                JSONObject messageJson = new JSONObject(
                        this.message.getContent());
                this.content = nickName
                        + messageJson.optString("content");
            } catch (JSONException e) {
            }
        } else if(message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            try {
                JSONObject messageJson = new JSONObject(
                        this.message.getContent());
                this.content = nickName
                        + messageJson.optString("title");
            } catch (JSONException e) {
            }
        }

        saveToDatabase(context);
    }

    /**
     * Shows the peer's avatar only while there is unread content; otherwise returns null.
     */
    private Picture buildIcon(Context context) {
        if (message != null && message.getPeerAccount() != null
                && getUnreadCount() > 0) {
            return message.getPeerAccount().loadAvatar(context
            );
        }
        return null;
    }

    /**
     * Only podcast notices supply an avatar; every other type returns null.
     */
    @Override
    public Picture getAvatar(Context context) {
        if(message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return buildIcon(context);
        }
        return null;
    }

    /**
     * Checked in order: podcast notices get the moments title, accepted comment messages the
     * comment name, and anything else the peer's display name.
     */
    @Override
    public String getTitle(Context context) {
        if(message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return context.getString(R.string.moments_message_title);
        } else {
            if(CommentMessageManager.getInstance().isMessageAccepted(message)) {
                return context.getString(R.string.podcast_comment_name);
            } else {
                return message.getPeerAccount().getDisplayName();
            }
        }
    }

    /**
     * Any type other than a podcast post gets the comment drawable.
     */
    public int getCoverIcon() {
        if(message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return R.drawable.podcast_create_messge;
        } else {
            return R.drawable.podcast_comment_message;
        }
    }

    /**
     * Comment messages report the manager's shared count, so every accepted comment notice shows
     * the same number.
     */
    @Override
    public int getUnreadCount() {
        if (CommentMessageManager.getInstance().isMessageAccepted(message)) {
            return CommentMessageManager.getInstance().getUnreadCount();
        }

        return super.getUnreadCount();
    }

    @Override
    protected void clearUnread() {
        // Clearing a comment notice resets that shared count in CommentMessageManager instead of
        // this entry's own count.
        if (CommentMessageManager.getInstance().isMessageAccepted(message)) {
            CommentMessageManager.getInstance().clearUnreadCount();
        } else {
            super.clearUnread();
        }
    }

}
