/*
 * Holds the current account's accepted notice messages, newest first, and saves them with an
 * unread counter to a per-user file. After each batched save it notifies its MessageListeners.
 * init supplies the account and filter, registers for login changes and loads the file, and it
 * must run before any call that builds the file path. addMessage passes each message through the
 * filter, puts it at the front and schedules a save. Clearing and read marks use the same posted
 * save, which merges changes and then notifies listeners. A login change reloads the list from the
 * new account's file.
 */
package cn.weldalor.message.comment;

import android.os.Handler;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.message.chat.MessageListener;
import cn.weldalor.chat.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 评论消息管理
public class CommentMessageManager implements AccountManager.LoginStateListener {

    /**
     * Set by init; getFilePath reads the uid from it.
     */
    private AccountManager account;
    /**
     * Null until init, and while it is null every message and notice is rejected.
     */
    private MessageFilter filter;

    private static CommentMessageManager instance;
    private static final Object lock = new Object();

    private final CopyOnWriteArrayList<MessageListener> listeners =
            new CopyOnWriteArrayList<MessageListener>();

    /**
     * Index 0 is the newest message, because addMessage inserts at the front.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Saved and loaded together with the messages.
     */
    private int unreadCount = 0;

    public interface MessageFilter {
        /**
         * Called only after acceptNotice has passed, with the message content already parsed as a
         * JSON object.
         */
        boolean acceptMessage(ChatMessage msg, JSONObject content);
        boolean acceptNotice(MessageType messageType);
    }

    private CommentMessageManager() {

    }

    public static CommentMessageManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommentMessageManager();
                }
            }
        }

        return instance;
    }

    public void init(AccountManager account, MessageFilter filter) {
        this.account = account;
        this.filter = filter;

        account.addLoginStateListener(this);
        loadMessages();
    }

    // 消息是否需要
    public boolean isMessageAccepted(ChatMessage msg) {
        if (filter == null) {
            return false;
        }

        if (!filter.acceptNotice(msg.getMessageType())) {
            return false;
        }

        try {
            // The content must parse as a JSON object; plain text throws JSONException and the
            // message is rejected.
            JSONObject json = new JSONObject(msg.getContent());
            boolean accepted = filter.acceptMessage(msg, json);
            if (!accepted) {
                return false;
            }
        } catch (JSONException e) {
            // 可能会解析出错
            return false;
        }

        return true;
    }

    // 消息通知是否需要
    public boolean isNoticeAccepted(MessageType msgType) {
        if (filter == null) {
            return false;
        }

        return filter.acceptNotice(msgType);
    }

    private void loadMessages() {
        // Cleared first, so when the new account has no readable file the list is empty instead of
        // still holding the previous account's messages.
        messages.clear();

        JSONObject json = StreamFiles.readJson(new File(getFilePath()), "");
        if (json == null) {
            return;
        }

        JSONArray jsMessages = json.optJSONArray("messages");
        if (jsMessages == null) {
            return;
        }

        for (int i = 0; i < jsMessages.length(); ++i) {
            JSONObject jsMsg = jsMessages.optJSONObject(i);
            if (jsMsg == null) {
                continue;
            }

            // Every stored entry is rebuilt as a kNotice chat message.
            ChatMessage msg = new ChatMessage(ChatType.kNotice).loadFromJson(jsMsg);
            messages.add(msg);
        }

        unreadCount = json.optInt("unread_count");
    }

    private String getFilePath() {
        // For uid 42 the path is the dir plus "PodcastCommentMessageManager42".
        return PathManager.getInstance().getDir() + "PodcastCommentMessageManager" +
                account.getUid() + "";
    }

    private void saveMessages() {
        JSONObject json = new JSONObject();
        JSONArray jsArr = new JSONArray();

        try {
            // Because the list is newest first, the cap keeps the 200 newest. For example, with
            // 250 messages the 50 oldest are not written and are gone after the next load.
            for (int i = 0; i < messages.size() && i < 200; ++i) {
                jsArr.put(messages.get(i).toJson());
            }

            json.put("messages", jsArr);
            json.put("unread_count", unreadCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StreamFiles.writeJson(json, new File(getFilePath()), "");
    }

    public ArrayList<ChatMessage> getMessages() {
        // Returns the live list, not a copy, so callers that change it change the manager's state.
        return messages == null ?
                new ArrayList<ChatMessage>() : messages;
    }

    // 保存消息
    public boolean addMessage(ChatMessage msg, boolean autoUnreadCount) {
        if (!isMessageAccepted(msg)) {
            return false;
        }

        messages.add(0, msg);

        // With autoUnreadCount false the message is stored without raising the unread count.
        if (autoUnreadCount) {
            ++unreadCount;
        }

        scheduleSave();

        return true;
    }

    // 获取最近的消息
    public ChatMessage getLatestMessage() {
        return messages == null || messages.size() == 0 ?
                null : messages.get(0);
    }

    // 获取最近一条不是由自己发起的消息
    public ChatMessage getLatestOtherMessage() {
        if (messages == null || messages.size() == 0) {
            return null;
        }

        for (int i = 0; i < messages.size(); ++i) {
            ChatMessage msg = messages.get(i);
            // Compares the peer account id with the current user's uid. Scanning from the front,
            // the first mismatch is the most recent message from someone else.
            if (msg.getPeerAccount().getId() != AccountManagerImpl.getCurrent().getUid()) {
                // 不是自己发出的消息
                return msg;
            }
        }

        return null;
    }

    public void clearMessages() {
        messages.clear();
        scheduleSave();
    }

    public void markMessageRead(ChatMessage msg) {
        // The read mark goes through markVoiceRead; the unread count is not changed.
        msg.markVoiceRead();
        scheduleSave();
    }

    // mark all message read
    public void markAllRead() {
        Iterator<ChatMessage> iterator = getMessages().iterator();
        while (iterator.hasNext()) {
            ChatMessage msg = iterator.next();
            msg.markVoiceRead();
        }
        scheduleSave();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void clearUnreadCount() {
        // Writes the file right away instead of through scheduleSave, so listeners are not
        // notified.
        unreadCount = 0;
        saveMessages();
    }

    @Override
    public void onLoginStateChanged() {
        // Reloads from the file of whichever account is now current.
        loadMessages();
    }

    private boolean saveScheduled;
    /**
     * Merges changes made in the same handler message into one save and one notification; the flag
     * is cleared only after notifying.
     */
    private void scheduleSave() {
        if (saveScheduled) {
            return;
        }

        saveScheduled = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                saveMessages();
                notifyListeners();

                saveScheduled = false;
            }
        });
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // The current time in milliseconds is passed to every listener as the id of this update.
        long id = System.currentTimeMillis();
        for (MessageListener l : listeners) {
            l.onUpdate(id);
        }
    }
}
