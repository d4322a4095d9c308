/*
 * Keeps a flat list of display rows built from a ChatSession's messages, and rebuilds it whenever
 * the session reports a data change. Each rebuild walks the messages in order and adds a time row
 * where there is a gap. It turns each shown message into a tip, shell paper notice, sent or
 * received row, then calls notifyListUpdate. With autoRead off, only messages newer than the
 * latest one at the first build are shown, and loadMoreIfNeeded does nothing.
 */
package cn.obvalia.talk.ui.message.chat;

import android.os.Handler;

import cn.cydevex.data.list.DataSource;
import cn.cydevex.util.TimeUtil;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMessageList extends ApiListLoader implements DataSource.DataObserver {

    public enum ChatItemType {
        kTime,
        kTip,
        kMessageSend,
        kMessageReceived,
        kRedPaperNotice
    }

    /**
     * type picks the view, and text holds the formatted time or the tip text. message is set only
     * on notice, sent and received rows.
     */
    public static class ChatListItem {
        public ChatItemType type;
        public String text;
        public ChatMessage message;
    }

    private final ArrayList<ChatListItem> items = new ArrayList<>();
    private final ChatSession session;
    private final boolean autoRead;
    private long lastTime;

    @Override
    public Object itemAt(int idx) {
        return getItem(idx);
    }

    /**
     * Registering before the first rebuild sends later session changes to rebuild until unregister
     * is called.
     */
    public ChatMessageList(ChatSession session, boolean autoRead) {
        this.session = session;
        this.autoRead = autoRead;
        lastTime = 0;
        session.addDataObserver(this);
        rebuild();
    }

    public void unregister() {
        session.removeDataObserver(this);
    }

    // only messages created after this time are shown
    private void initLastTime() {
        // With autoRead on, lastTime stays 0 and every message with a positive create time is
        // shown. Otherwise lastTime is set once. An empty session gets 1, so the nonzero check
        // stops lastTime from being set again.
        if (autoRead || lastTime != 0) {
            return;
        }

        if (session.getMessageCount() > 0) {
            lastTime = session.getMessage(session.getMessageCount() - 1).getCreateTime();
        } else {
            lastTime = 1;
        }
    }

    private void rebuild() {
        items.clear();
        initLastTime();

        // Starting at 0 gives the first shown message a time row if its create time exceeds
        // 300000. For example, messages at 1000000, 1200000 and 1600000 get time rows before the
        // first and third only, since the gaps are 200000 and 400000.
        long lastMsgTime = 0;
        for (int i = 0; i < session.getMessageCount(); i++) {
            final ChatMessage msg = session.getMessage(i);
            if (msg.getCreateTime() > lastTime) {
                // insert a time row when more than five minutes passed since the previous message
                if (Math.abs(msg.getCreateTime() - lastMsgTime) > 5 * 60 * 1000) {
                    ChatListItem timeItem = new ChatListItem();
                    timeItem.type = ChatItemType.kTime;
                    timeItem.text = TimeUtil.formatTime(msg.getCreateTime());
                    items.add(timeItem);
                }
                lastMsgTime = msg.getCreateTime();

                ChatListItem item = new ChatListItem();
                if (msg.getMessageType() == MessageType.kTip) {
                    item.type = ChatItemType.kTip;
                    item.text = msg.getDisplayText();
                } else if (msg.getMessageType() == MessageType.kShellRedPagerNotice) {
                    item.type = ChatItemType.kRedPaperNotice;
                    item.message = msg;
                } else {
                    item.type = msg.isSent() ? ChatItemType.kMessageSend : ChatItemType.kMessageReceived;
                    item.message = msg;
                }
                items.add(item);
            }
        }

        notifyListUpdate();
    }

    /**
     * Searches from the newest row back, skipping rows with no message. A row matches if it holds
     * the same object, a received message with the same message id, or a sent message with the
     * same local id. Returns -1 when no row matches.
     */
    public int findIndex(ChatMessage msg) {
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatListItem item = items.get(i);
            if (item.message == null) {
                continue;
            }

            if (item.message == msg
                    || !item.message.isSent() && item.message.getMsgId() == msg.getMsgId()
                    || item.message.isSent() && item.message.getLocalId() == msg.getLocalId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int itemCount() {
        return items.size();
    }

    public ChatListItem getItem(int idx) {
        return items.get(idx);
    }

    @Override
    public void onDataChanged() {
        rebuild();
    }

    @Override
    protected String getPath() {
        return null;
    }

    @Override
    protected Object parseObject(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    protected ChatListItem parseItem(JSONObject jsonObject) {
        return null;
    }

    public boolean loadMoreIfNeeded() {
        if (!session.canLoadMore() || !autoRead) {
            return false;
        }

        // The handler uses the calling thread's looper, so the load runs later on that thread;
        // true only means the load was scheduled.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {

                session.loadMoreMessages();
            }
        });

        return true;
    }
}
