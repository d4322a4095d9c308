package cn.weldalor.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.weldalor.database.ChatInfoDao;
import cn.weldalor.database.MessageDao;
import cn.weldalor.group.GroupApplyMessage;
import cn.weldalor.group.GroupApplyMessageManager;
import cn.weldalor.group.GroupChatItem;
import cn.weldalor.group.GroupChatMessage;
import cn.weldalor.group.GroupManager;
import cn.weldalor.group.GroupNoticeMessage;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.message.notice.NoticeMessage;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.net.NotificationHelper;
import cn.weldalor.push.message.PushMessageHandler;
import de.greenrobot.event.EventBus;

/**
 * 会话列表（置顶在前，其余按最后时间倒序）与各会话的 ChatSession。推送来的消息在这里存库、
 * 进入会话列表、计未读、发通知；通知类消息交给 MessageNotifier，入群申请交给
 * GroupApplyMessageManager，离线消息由 HistoryLoader 同步。
 */
public class ChatManager extends DataSource<ChatItem> implements PushMessageHandler.MessageListener,
        GroupApplyMessageManager.TimeTickListener, HistoryLoader.HistoryCallback, GroupManager.Listener {

    public static class Options {
        // 通知标题（应用名）
        public String appName;
        // 通知小图标
        public int smallIcon;
        // 点击通知打开的 Activity
        public Class activityClass;
    }

    /**
     * 某类会话消息的过滤器，返回 true 表示消息已被处理，不再进入会话列表
     */
    public interface MessageFilter {
        boolean accept(ChatMessage message);
    }

    // 关注动态的提醒会话
    private static final long FOLLOWED_NOTICE_CHAT_ID = -10001L;
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private static ChatManager instance;

    private Context context;
    private AccountManager account;
    private Options options;
    private final ArrayList<ChatItem> chats = new ArrayList<>();
    private final HashMap<String, ChatSession> sessions = new HashMap<>();
    private final Map<ChatType, List<MessageFilter>> filters = new HashMap<>();
    private final HashSet<Long> whitelist = new HashSet<>();
    private boolean foreground;
    private ChatTarget currentChat;
    private HistoryLoader historyLoader;

    private ChatManager() {
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public void init(Context context, AccountManager account, Options options,
                     CommentMessageManager.MessageFilter noticeFilter) {
        this.context = context.getApplicationContext();
        this.account = account;
        this.options = options;
        PushMessageHandler.configure(options.activityClass, options.smallIcon, options.appName);
        CommentMessageManager.getInstance().init(account, noticeFilter);
        PushMessageHandler.register(this, this);
        GroupApplyMessageManager.getInstance().addListener(this);
        resetChats();
    }

    /**
     * 这些会话在应用处于前台时也弹通知
     */
    public void addWhitelist(List<Long> chatIds) {
        whitelist.addAll(chatIds);
    }

    /**
     * 应用在前台时只为白名单会话弹通知
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void addListener(ChatType chatType, MessageFilter filter) {
        List<MessageFilter> list = filters.get(chatType);
        if (list == null) {
            list = new ArrayList<>();
            filters.put(chatType, list);
        }
        list.add(filter);
    }

    /**
     * 会话列表在显示时也随群资料更新（群名、头像）
     */
    public void registerListener(DataSource.DataObserver observer) {
        registerObserver(observer);
        GroupManager.getInstance().removeListener(this);
        GroupManager.getInstance().addListener(this);
    }

    public void unregisterListener(DataSource.DataObserver observer) {
        unregisterObserver(observer);
    }

    // ---- DataSource ----

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public ChatItem getItem(int index) {
        return chats.get(index);
    }

    public int getChatCount() {
        return chats.size();
    }

    public ChatItem getChat(int index) {
        return chats.get(index);
    }

    public int getPinnedCount() {
        int pinned = 0;
        for (ChatItem item : chats) {
            if (item.isTop()) {
                ++pinned;
            }
        }
        return pinned;
    }

    public int getUnreadCount() {
        int unread = 0;
        for (ChatItem item : chats) {
            unread += item.getUnreadCount();
        }
        return unread;
    }

    /**
     * 群资料拉到后（如未缓存的群来了消息），会话行换上群名
     */
    @Override
    public void onGroupsChanged() {
        notifyListUpdate();
    }

    // ---- 推送来的消息 ----

    @Override
    public void onMessage(int type, JSONObject data) {
        ChatMessage message = ChatMessage.parse(data);
        if (message != null) {
            receiveMessage(message, true);
        }
    }

    @Override
    public void onMessagesLoaded(long maxMsgId, Collection<ChatMessage> messages, long maxRecordMsgId) {
        for (ChatMessage message : messages) {
            receiveMessage(message, false);
        }
        updateMaxMessageId(maxMsgId);
    }

    /**
     * @param live 实时收到的（离线同步来的不弹通知）
     */
    private void receiveMessage(ChatMessage message, boolean live) {
        if (message.isDuplicate(context)) {
            return;
        }
        updateMaxMessageId(message.getMsgId());

        MessageType messageType = message.getMessageType();
        if (messageType == MessageType.kGroupApplyMessage) {
            JSONObject content = message.getContentJson();
            if (content != null) {
                GroupApplyMessageManager.getInstance().addMessage(new GroupApplyMessage().fromJson(content));
            }
            return;
        }

        if (isNoticeMessage(messageType)) {
            MessageNotifier.getInstance().dispatchNotification(context, options.activityClass, options.smallIcon,
                    options.appName, this, message, live);
            if (CommentMessageManager.getInstance().isMessageAccepted(message)) {
                // 评论提醒的会话行显示最新一条
                ChatMessage notice = new ChatMessage(ChatType.kNotice).copyFrom(message);
                ChatItem item = notifyListeners(notice);
                if (item != null) {
                    item.updateFrom(context, notice);
                }
            }
            for (ChatItem item : chats) {
                if (item.getChatType() == ChatType.kNotice) {
                    item.saveToDatabase(context);
                }
            }
            onChatsChanged();
            return;
        }

        ChatItem item = notifyListeners(message);
        if (item == null) {
            return;
        }

        if (message.getChatType() == ChatType.kGroupChat) {
            message.checkAtMe(true);
        }
        message.save(context);
        item.updateFrom(context, message);

        ChatSession session = sessions.get(keyOf(message));
        if (session != null && !session.isDuplicate(message)) {
            session.addMessage(message);
        }

        if (!message.isSent() && !isViewing(message)) {
            item.incrementUnread();
            if (live && (!foreground || whitelist.contains(message.getChatId()))) {
                showNotification(item, message);
            }
        }
        item.saveToDatabase(context);
        onChatsChanged();
    }

    private static boolean isNoticeMessage(MessageType type) {
        return CommentMessageManager.getInstance().isNoticeAccepted(type)
                || type == MessageType.kFollowedPodcastMessage
                || type == MessageType.kBadgeGainMessage
                || type == MessageType.kCouponGainMessage
                || type == MessageType.kOfficialCourseLevelUpdate;
    }

    private void showNotification(ChatItem item, ChatMessage message) {
        if (options == null || TextUtils.isEmpty(message.getAlert())) {
            return;
        }
        Intent intent = new Intent(context, options.activityClass);
        if (!TextUtils.isEmpty(message.getRoute())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("route", message.getRoute());
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ActivityType", 2);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) message.getChatId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.showNotification(context, options.smallIcon, options.appName, (int) message.getChatId(),
                message.getAlert(), pendingIntent, item.getTitle(context), null, message.hasSound());
    }

    /**
     * 交给该会话类型的过滤器；没有过滤器接下时，返回消息所在的会话（没有则新建并加入列表）。
     * 不属于会话列表的消息返回 null。
     */
    public ChatItem notifyListeners(ChatMessage message) {
        List<MessageFilter> list = filters.get(message.getChatType());
        if (list != null) {
            for (MessageFilter filter : list) {
                if (filter.accept(message)) {
                    return null;
                }
            }
        }

        ChatItem item = findChat(message);
        if (item == null) {
            item = createItem(message);
            if (item != null) {
                chats.add(item);
            }
        }
        return item;
    }

    private ChatItem createItem(ChatMessage message) {
        switch (message.getChatType()) {
            case kSingleChat:
                return new SingleChatItem(context, message);
            case kGroupChat:
                return new GroupChatItem(context, message);
            case kNotice:
                return new NoticeMessage(context, message);
            default:
                return null;
        }
    }

    /**
     * 本地发出的消息、拉到的历史消息：更新其会话的摘要（不存消息，不计未读）
     */
    public void addMessage(ChatMessage message) {
        updateMaxMessageId(message.getMsgId());
        ChatItem item = findChat(message);
        if (item == null) {
            item = createItem(message);
            if (item == null) {
                return;
            }
            chats.add(item);
        } else if (message.getCreateTime() < item.getLastTime()) {
            return;
        } else {
            item.updateFrom(context, message);
        }
        item.saveToDatabase(context);
        onChatsChanged();
    }

    /**
     * 会话中删除消息后，以剩下的最后一条更新会话摘要
     */
    public void updateChatFromHelper(ChatSession session) {
        ChatItem item = findChat(session);
        if (item == null) {
            return;
        }
        int count = session.getMessageCount();
        if (count > 0) {
            item.updateFrom(context, session.getMessage(count - 1));
        } else {
            item.messageType = MessageType.kUnknown;
            item.content = "";
        }
        item.saveToDatabase(context);
        onChatsChanged();
    }

    public void updateChatDraft(ChatSession session, String draft) {
        ChatItem item = findChat(session);
        if (item == null) {
            if (TextUtils.isEmpty(draft)) {
                return;
            }
            item = session.getChatType() == ChatType.kGroupChat
                    ? new GroupChatItem(new GroupInfo(session.getChatId()))
                    : new SingleChatItem(MemberInfoManager.getInstance().getMember(session.getChatId()));
            chats.add(item);
        } else if (TextUtils.equals(draft, item.draft) || (TextUtils.isEmpty(draft) && !item.hasDraft())) {
            return;
        }
        item.draft = draft;
        item.draftTime = System.currentTimeMillis();
        item.saveToDatabase(context);
        onChatsChanged();
    }

    // ---- 查找、创建会话 ----

    public ChatItem findChat(ChatTarget target) {
        for (ChatItem item : chats) {
            if (ChatKey.isSameChat(item, target)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 群的会话，不在列表中时建一个并加入列表
     */
    public ChatItem getOrCreateGroupChat(GroupInfo group) {
        ChatItem item = findChat(new ChatKey(group.getDialogId(), ChatType.kGroupChat));
        if (item == null) {
            item = new GroupChatItem(group);
            chats.add(item);
            item.saveToDatabase(context);
            onChatsChanged();
        }
        return item;
    }

    /**
     * 群的会话，用于打开聊天；不在列表中时新建但不加入列表
     */
    public ChatItem createChatData(GroupInfo group) {
        ChatItem item = findChat(new ChatKey(group.getDialogId(), ChatType.kGroupChat));
        return item != null ? item : new GroupChatItem(group);
    }

    public ChatItem buildChatData(GroupInfo group) {
        return createChatData(group);
    }

    /**
     * 与该用户的单聊会话；不在列表中时新建但不加入列表
     */
    public ChatItem getChatItem(UserInfo user) {
        ChatItem item = findChat(new ChatKey(user.getId(), ChatType.kSingleChat));
        return item != null ? item : new SingleChatItem(user);
    }

    /**
     * 已打开过的会话，没有时为 null
     */
    public ChatSession getSession(ChatTarget target) {
        return sessions.get(keyOf(target));
    }

    /**
     * 会话的 ChatSession，没有时创建；不是单聊或群聊时为 null
     */
    public ChatSession getChatSession(ChatTarget target) {
        String key = keyOf(target);
        ChatSession session = sessions.get(key);
        if (session == null) {
            if (target.getChatType() == ChatType.kSingleChat) {
                session = new SingleChatMessage(context, target.getChatId());
            } else if (target.getChatType() == ChatType.kGroupChat) {
                session = new GroupChatMessage(context, target.getChatId());
            } else {
                return null;
            }
            sessions.put(key, session);
        }
        return session;
    }

    public ChatSession getHelper(ChatTarget target) {
        return getChatSession(target);
    }

    private static String keyOf(ChatTarget target) {
        return target.getChatType().getValue() + ":" + target.getChatId();
    }

    // ---- 会话状态 ----

    /**
     * 打开的会话：清未读、取消其通知
     */
    public void setCurrentChat(ChatTarget target) {
        currentChat = target;
        if (target == null) {
            return;
        }
        cancelNotification(target);
        ChatItem item = findChat(target);
        if (item != null && (item.getUnreadCount() > 0 || item.isAtMe())) {
            item.clearUnread();
            item.saveToDatabase(context);
            onChatsChanged();
        }
    }

    private boolean isViewing(ChatTarget target) {
        ChatSession session = sessions.get(keyOf(target));
        return currentChat != null && ChatKey.isSameChat(currentChat, target)
                && session != null && session.hasListener();
    }

    public void cancelNotification(ChatTarget target) {
        NotificationHelper.cancelNotification(context, (int) target.getChatId());
    }

    /**
     * 该类消息是否被接收（init 时给的提醒过滤器接受它）
     */
    public boolean isPushEnabled(MessageType type) {
        return CommentMessageManager.getInstance().isNoticeAccepted(type);
    }

    public void setTop(ChatItem chat) {
        changeTop(chat, true);
        EventBus.getDefault().post(new EnumValue(ChatEvent.kSetTop));
    }

    public void cancelTop(ChatItem chat) {
        changeTop(chat, false);
    }

    private void changeTop(ChatItem chat, boolean top) {
        ChatItem item = findChat(chat);
        if (item == null) {
            item = chat;
            chats.add(item);
        }
        item.top = top;
        item.saveToDatabase(context);
        onChatsChanged();
    }

    public void removeChat(ChatItem chat) {
        ChatItem item = findChat(chat);
        if (item != null) {
            chats.remove(item);
        }
        ChatInfoDao.deleteChat(context, chat.getChatId());
        String table = chat.getChatType().getTableName();
        if (ChatType.isChatType(chat.getChatType())) {
            MessageDao.deleteByChatId(context, table, chat.getChatId());
        }
        ChatSession session = sessions.remove(keyOf(chat));
        if (session != null) {
            session.cancelPending();
        }
        cancelNotification(chat);
        onChatsChanged();
    }

    public void markAllRead() {
        for (ChatItem item : chats) {
            if (item.getUnreadCount() > 0 || item.isAtMe()) {
                item.clearUnread();
                item.saveToDatabase(context);
            }
        }
        onChatsChanged();
    }

    /**
     * 登录状态变化：按当前用户重新载入会话，并同步离线消息
     */
    public void resetChats() {
        for (ChatSession session : sessions.values()) {
            session.cancelPending();
        }
        sessions.clear();
        chats.clear();
        currentChat = null;
        if (historyLoader != null) {
            historyLoader.cancel();
            historyLoader = null;
        }

        if (account.getUid() > 0) {
            for (ChatItem item : ChatInfoDao.queryRecentChats(context, 0)) {
                if (item != null) {
                    chats.add(item);
                }
            }
            if (findChat(new ChatKey(FOLLOWED_NOTICE_CHAT_ID, ChatType.kNotice)) == null) {
                chats.add(new NoticeMessage(context));
            }
            updateGroupApplyChat();
            historyLoader = new HistoryLoader(this);
            historyLoader.loadMore();
        }
        onChatsChanged();
    }

    /**
     * 删除 days 天以前的聊天消息
     */
    public void clearCache(int days) {
        long time = System.currentTimeMillis() - days * DAY_MILLIS;
        MessageDao.deleteBeforeTime(context, ChatType.kSingleChat.getTableName(), time);
        MessageDao.deleteBeforeTime(context, ChatType.kGroupChat.getTableName(), time);
        for (ChatSession session : sessions.values()) {
            session.cancelPending();
        }
        sessions.clear();
    }

    @Override
    public void onTick(long nowMillis) {
        updateGroupApplyChat();
        onChatsChanged();
    }

    /**
     * 入群申请合为一行，显示最新的一条，未读数为申请数；没有申请时不显示
     */
    private void updateGroupApplyChat() {
        for (int i = chats.size() - 1; i >= 0; i--) {
            if (chats.get(i).getChatType() == ChatType.kGroupApply) {
                chats.remove(i);
            }
        }
        ArrayList<GroupApplyMessage> applies = GroupApplyMessageManager.getInstance().getSortedMessages();
        if (!applies.isEmpty()) {
            GroupNoticeMessage item = new GroupNoticeMessage(applies.get(0));
            item.clearUnread();
            chats.add(item);
        }
    }

    public long getMaxMessageId() {
        return getPrefs().getLong("max_msgid", 0);
    }

    private void updateMaxMessageId(long msgId) {
        if (msgId > getMaxMessageId()) {
            getPrefs().edit().putLong("max_msgid", msgId).apply();
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("chat_" + account.getUid(), Context.MODE_PRIVATE);
    }

    private void onChatsChanged() {
        Collections.sort(chats, new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem lhs, ChatItem rhs) {
                if (lhs.isTop() != rhs.isTop()) {
                    return lhs.isTop() ? -1 : 1;
                }
                long l = Math.max(lhs.getLastTime(), lhs.getDraftTime());
                long r = Math.max(rhs.getLastTime(), rhs.getDraftTime());
                return l == r ? 0 : (l > r ? -1 : 1);
            }
        });
        notifyListUpdate();
        EventBus.getDefault().post(new EnumValue(ChatEvent.kTotalUnreadMsgCountUpdate));
    }
}
