/*
 * Base class for one row of the conversation list, built from a saved JSON record, from a newest
 * message, from a user or group, or from a group-join request. toJson and fromJson round-trip the
 * shared fields, with the ctype key choosing the subclass, and saveToDatabase stores that JSON
 * under chatId. updateFrom replaces the type, summary, time and sender from each new message,
 * while the @me flag is only ever set there and is cleared, together with the unread count, by
 * clearUnread. Subclasses supply the title and avatar.
 */
package cn.weldalor.chat;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.module.account.UserInfo;
import cn.weldalor.database.ChatInfoDao;
import cn.weldalor.group.GroupApplyMessage;
import cn.weldalor.group.GroupChatItem;
import cn.weldalor.im.R;
import cn.weldalor.message.notice.NoticeMessage;
import cn.weldalor.model.GroupInfo;

/**
 * 会话列表中的一行：会话标识、最后一条消息的摘要与时间、置顶、未读数、@我、草稿
 */
public abstract class ChatItem implements ChatTarget, Serializable {

    protected long chatId;
    /**
     * These defaults keep both types non-null for rows built from a user, group or join request,
     * since those constructors leave one or both unset.
     */
    protected ChatType chatType = ChatType.kUnknown;
    protected MessageType messageType = MessageType.kUnknown;
    // 最后一条消息的摘要文字
    protected String content;
    protected boolean top;
    protected int unreadCount;
    protected long lastTime;
    // 最后一条消息的发送者（群聊摘要前显示其名字）
    protected long senderId;
    protected boolean atMe;
    protected String draft;
    protected long draftTime;

    public ChatItem() {
    }

    public ChatItem(ChatType chatType, JSONObject json) {
        this.chatType = chatType;
        chatId = json.optLong("chat_id");
        // A missing mtype falls back to kUnknown's own value.
        messageType = MessageType.fromValue(json.optInt("mtype", MessageType.kUnknown.getValue()));
        content = json.optString("content");
        top = json.optBoolean("top");
        unreadCount = json.optInt("unread");
        lastTime = json.optLong("last_time");
        senderId = json.optLong("sender");
        atMe = json.optBoolean("at_me");
        // optString gives an empty string for a missing key, which hasDraft treats as no draft.
        draft = json.optString("draft");
        draftTime = json.optLong("draft_time");
    }

    public ChatItem(Context context, ChatMessage message) {
        chatId = message.getChatId();
        chatType = message.getChatType();
        // Id and chat type come from the message first; type, summary, time and sender are then
        // filled the same way updateFrom does it.
        applyMessage(context, message);
    }

    public ChatItem(UserInfo user) {
        chatId = user.getId();
        chatType = ChatType.kSingleChat;
        MemberInfoManager.getInstance().addMember(user);
    }

    public ChatItem(GroupInfo group) {
        chatId = group.getDialogId();
        chatType = ChatType.kGroupChat;
    }

    public ChatItem(GroupApplyMessage applyMessage) {
        // 所有入群申请合为一行，chatId 为 0
        chatType = ChatType.kGroupApply;
        // For this row content holds the applicant's display name, and it stays null when the
        // request has no user.
        lastTime = applyMessage.getTimestampMillis();
        if (applyMessage.getUser() != null) {
            content = applyMessage.getUser().getDisplayName();
        }
    }

    /**
     * 由 toJson 的结果还原；不认识的会话类型返回 null
     */
    public static ChatItem fromJson(JSONObject json) {
        // An unknown or missing ctype, and also kGroupApply, falls to the default and yields null.
        switch (ChatType.fromValue(json.optInt("ctype"))) {
            case kSingleChat:
                return new SingleChatItem(json);
            case kGroupChat:
                return new GroupChatItem(json);
            case kNotice:
                return new NoticeMessage(json);
            default:
                return null;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ctype", chatType.getValue());
        json.put("chat_id", chatId);
        json.put("mtype", messageType.getValue());
        json.put("content", content);
        json.put("top", top);
        json.put("unread", unreadCount);
        json.put("last_time", lastTime);
        json.put("sender", senderId);
        json.put("at_me", atMe);
        json.put("draft", draft);
        json.put("draft_time", draftTime);
        return json;
    }

    /**
     * 以一条新消息更新摘要、时间和@我
     */
    public void updateFrom(Context context, ChatMessage message) {
        // Same steps as the message constructor, but id, chat type, top, unread count and draft
        // are kept.
        applyMessage(context, message);
    }

    private void applyMessage(Context context, ChatMessage message) {
        messageType = message.getMessageType();
        content = describe(context, message);
        lastTime = message.getCreateTime();
        senderId = message.isSent() ? 0 : message.getPeerAccount().getId();
        // atMe is never cleared here, so an earlier @ stays flagged after newer messages until
        // clearUnread runs.
        if (message.isAtMe()) {
            atMe = true;
        }
    }

    /**
     * 消息在会话列表中的摘要文字
     */
    static String describe(Context context, ChatMessage message) {
        switch (message.getMessageType()) {
            case kPicture:
                return context.getString(R.string.chat_message_picture_prompt);
            case kVoice:
                return context.getString(R.string.chat_message_voice_prompt);
            case kPalFishLink:
                return context.getString(R.string.chet_message_palfish_link);
            case kSharePodcast:
                return context.getString(R.string.chet_message_podcast_share);
            case kShareNote:
                return context.getString(R.string.chet_message_note_share);
            case kShareTeacher:
                return context.getString(R.string.chet_message_share_teacher);
            case kShareCourseOld:
            case kShareCourse:
                return context.getString(R.string.chet_message_course_share);
            case kDirectBroadcastingShare:
                return context.getString(R.string.chet_message_direct_broadcasting_share);
            case kCheckInMessage:
                return context.getString(R.string.chat_message_check_in_prompt);
            case kCheckInRedPaper:
                return context.getString(R.string.chat_message_check_in_red_paper);
            case kTransfer:
                return context.getString(R.string.chat_message_shell_red_pager);
            default:
                // Types without a fixed prompt fall back to the message's own display text.
                return message.getDisplayText();
        }
    }

    public void saveToDatabase(Context context) {
        // Only single, group and notice rows are stored, the same three types fromJson can
        // rebuild.
        if (chatType != ChatType.kSingleChat && chatType != ChatType.kGroupChat
                && chatType != ChatType.kNotice) {
            return;
        }
        try {
            // The stored time is the later of the last message and the draft; e.g. last 1000 and
            // draft 1500 save 1500.
            ChatInfoDao.saveChat(context, chatId, Math.max(lastTime, draftTime), toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract String getTitle(Context context);

    public abstract Picture getAvatar(Context context);

    /**
     * Subclasses may override to pick another row layout; the base uses 0.
     */
    public int getViewType() {
        return 0;
    }

    /**
     * Subclasses may override this; getSummary falls back to it.
     */
    public String getMessageText(Context context) {
        return content;
    }

    /**
     * 群聊时在摘要前加上发送者的名字
     */
    public String getSummary(Context context) {
        // With group chat, sender 42 and content "hi", the summary reads "<name of 42>: hi"; my
        // own messages (sender 0) or empty content use getMessageText instead.
        if (chatType == ChatType.kGroupChat && senderId != 0 && !TextUtils.isEmpty(content)) {
            return MemberInfoManager.getInstance().getMember(senderId).getDisplayName() + ": " + content;
        }
        return getMessageText(context);
    }

    public long getId() {
        return chatId;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public long getLastTime() {
        return lastTime;
    }

    public boolean isTop() {
        return top;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void incrementUnread() {
        // Grows by one per call with no upper limit here.
        ++unreadCount;
    }

    protected void clearUnread() {
        unreadCount = 0;
        atMe = false;
    }

    public boolean hasDraft() {
        // Both null and empty drafts count as none.
        return !TextUtils.isEmpty(draft);
    }

    public String getDraft() {
        return draft;
    }

    public long getDraftTime() {
        return draftTime;
    }
}
