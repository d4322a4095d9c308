/*
 * Keeps one conversation's messages for a list view, filling them page by page from the local
 * table and, once that runs out, from the server, and sends new messages through one queue shared
 * by every session. A send goes enqueueSend, then startSend, which first uploads a
 * not-yet-uploaded picture or voice file, then uploadMessage with the subclass's createTask.
 * Success or failure frees the shared slot, and processNextQueued starts the next pair. History
 * pages are put in front of the list, so it stays oldest first.
 */
package cn.weldalor.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.weldalor.audio.AudioUploader;
import cn.weldalor.database.ChatDbHelper;
import cn.weldalor.database.MessageDao;
import cn.weldalor.image.ImageUploader;
import cn.weldalor.net.TaskFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatSession extends DataSource implements ChatTarget {
    // 等候发送的队列
    private static final ArrayList<Pair<ChatSession, ChatMessage>> pendingQueue
            = new ArrayList<Pair<ChatSession, ChatMessage>>();
    // 正在发送的消息
    private static Pair<ChatSession, ChatMessage> pendingSend;

    /**
     * Account uid at construction; isOwner compares it with the current account, so a session kept
     * across an account switch refuses to send.
     */
    private final long ownerUid;
    private final long chatId;
    private final ChatType chatType;

    /**
     * Oldest first: history pages are inserted at index 0, while sends and addMessage append.
     */
    private final ArrayList<ChatMessage> messages;

    //消息id
    private long  historyOffset;
    //是否有更早的历史
    private boolean hasOlder;
    //是否有更晚的历史
    private boolean hasNewer;

    private ChatListener listener;

    private Context context;
    /**
     * True while the local table may hold older rows; false from the start when the chat type has
     * no table name, so history then comes only from the server.
     */
    private boolean canLoadHistory;
    /**
     * Server more-history flag kept per chatId by ChatHasMoreStore and saved after each server
     * page.
     */
    private ChatHasMoreStore.HasMoreState historyState;
    /**
     * Last time of the previous local page, passed back to queryPage for the next one; zero for
     * the first page.
     */
    private long historyCursor;

    /**
     * Upload or send task of this session's in-flight message, kept so cancelCurrentTask can
     * cancel it.
     */
    private HttpTask currentTask;

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Loads the first local page, or asks the server, right away, so every field loadMoreMessages
     * reads is set before the last call.
     */
    public ChatSession(Context context, long chatId, ChatType chatType) {
        ownerUid = AccountManagerImpl.getCurrent().getUid();
        messages = new ArrayList<>();
        hasOlder = true;
        hasNewer = true;
        historyOffset = 0;

        this.context = context;
        this.chatId = chatId;
        this.chatType = chatType;
        this.canLoadHistory = !TextUtils.isEmpty(this.chatType.getTableName());
        this.historyState = ChatHasMoreStore.getInstance().getState(chatId);
        historyCursor = 0;
        loadMoreMessages();
    }

    /**
     * Once an offset is known, keeps the smaller of the two: with historyOffset 0 and offset 500
     * the result is 500, then offset 450 gives 450 and 600 keeps 450.
     */
    private long clampToOffset(long offset) {
        if (historyOffset != 0) {
            return Math.min(historyOffset, offset);
        }
        return offset;
    }

    /**
     * Reads up to 20 older rows, sorts them and puts them above the list; it turns to the server
     * only when the table is exhausted and the list is still empty, and without a table it goes
     * straight to the server while the server reports more.
     */
    public void loadMoreMessages() {
        if (canLoadHistory) {
            MessageDao.PageResult list =
                    MessageDao.queryPage(context, chatType.getTableName(), chatId, historyCursor, 20);
            canLoadHistory = list.hasMore();
            historyCursor = list.getLastTime();

            ArrayList<ChatMessage> messages = new ArrayList<>();
            for (MessageDao.MessageEntry entry : list.getMessages()) {
                ChatMessage msg = new ChatMessage(chatType, entry.id).loadFromJson(entry.content);
                // Rows whose parsed message has a zero msgId leave the offset unchanged.
                if (msg.getMsgId() != 0) {
                    historyOffset = clampToOffset(entry.content.optLong("msgid"));
                }
                messages.add(msg);
            }
            sortMessages(messages);
            // The page is older than everything shown, so it goes at the front.
            this.messages.addAll(0, messages);
            notifyListUpdate();
            if (!canLoadHistory
                    && this.messages.size() == 0
                    && historyState.isHasMore()) {
                // 本地没有记录,且服务器有
                requestHistory();
            }
        } else if (historyState.isHasMore()) {
            requestHistory();
        }
    }

    /**
     * Asks the server for messages older than historyOffset; group chats name the dialog, single
     * chats the peer uid, and other types send neither. The reply goes to handleSyncResult.
     */
    private void requestHistory() {
        JSONObject request = new JSONObject();
        try {
            request.put("ctype", getChatType().getValue());
            if (getChatType() == ChatType.kGroupChat) {
                request.put("dialogid", getChatId());
            } else if (getChatType() == ChatType.kSingleChat) {
                request.put("touid", getChatId());
            }

            request.put("offset", historyOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskFactory.getInstance().createTask("/im/history/msgs", request,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        handleSyncResult(task.response);
                    }
                });
    }

    /**
     * Every object moves historyOffset, even one then dropped; a message is kept only if it
     * parses, matches this session's chat type and isn't already known, and kept ones are also
     * handed to ChatManager.
     */
    private ArrayList<ChatMessage> parseMessages(JSONArray array) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jsonMsg = array.optJSONObject(i);
            if (jsonMsg != null) {
                ChatMessage message = ChatMessage.parse(jsonMsg);
                historyOffset = clampToOffset(jsonMsg.optLong("msgid"));

                if (message != null
                        && message.getChatType() == getChatType()
                        && !message.isDuplicate(context)) {
                    ChatManager.getInstance().addMessage(message);
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    /**
     * Merges the reply's users into MemberInfoManager, then parses, sorts, saves and prepends the
     * items; a failed reply only refreshes the list so the view can stop waiting, and a success
     * without the nested object changes nothing.
     */
    private void handleSyncResult(NetworkClient.HttpResponse response) {
        if (response.success) {
            JSONObject jsonObject = response.data.optJSONObject("");
            if (jsonObject != null) {
                JSONArray entries = response.data.optJSONObject("").optJSONArray("users");
                if (entries != null) {
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject userJson = entries.optJSONObject(i);
                        UserInfo user = new UserInfo().fromJson(userJson);
                        MemberInfoManager.getInstance().mergeMember(user, true);
                    }
                }

                JSONArray msgsJson = jsonObject.optJSONArray("items");
                if (msgsJson != null) {
                    ArrayList<ChatMessage> messages = parseMessages(msgsJson);
                    sortMessages(messages);
                    saveMessages(messages);
                    this.messages.addAll(0, messages);
                    notifyListUpdate();
                }

                // Stored even when items are absent, so a reply with more false stops later server
                // requests from loadMoreMessages and canLoadMore.
                historyState.setHasMore(jsonObject.optBoolean("more"));
                ChatHasMoreStore.getInstance().save();
            }
        } else {
            notifyListUpdate();
        }
    }

    /**
     * Wraps the per-message saves in one transaction on the current account's database so the
     * batch is written together.
     */
    private void saveMessages(ArrayList<ChatMessage> messages) {
        SQLiteDatabase db =
                ChatDbHelper.getInstance(context, AccountManagerImpl.getCurrent().getUid());
        db.beginTransaction();
        for (ChatMessage message : messages) {
            message.save(context);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Ascending by create time, ties broken by msgId: two messages at time 100 with ids 7 and 5
     * put id 5 first; equal time and id compare equal.
     */
    private void sortMessages(ArrayList<ChatMessage> messages) {
        Collections.sort(messages, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMessages((ChatMessage) o1, (ChatMessage) o2);
            }

            public int compareMessages(ChatMessage lhs, ChatMessage rhs) {
                long t1 = lhs.getCreateTime();
                long t2 = rhs.getCreateTime();

                if (t1 == t2) {
                    if (lhs.getMsgId() == rhs.getMsgId()) {
                        return 0;
                    }
                    return lhs.getMsgId() < rhs.getMsgId() ? -1 : 1;
                }
                return lhs.getCreateTime() < rhs.getCreateTime() ? -1 : 1;
            }
        });
    }

    /**
     * Appends without sorting, so the list stays in time order only when msg is the newest.
     */
    public void addMessage(ChatMessage msg) {
        messages.add(msg);
        notifyListUpdate();
    }

    public boolean isHasOlder() {
        return hasOlder;
    }

    public void setHasOlder(boolean hasOld) {
        hasOlder = hasOld;
    }

    public boolean isHasNewer() {
        return hasNewer;
    }

    public void setHasNewer(boolean hasNewer) {
        this.hasNewer = hasNewer;
    }

    /**
     * Only messages with a local id that are marked sent are checked, by a linear scan of local
     * ids; all others count as new.
     */
    boolean isDuplicate(ChatMessage message) {
        if (message.getLocalId() != 0 && message.isSent()) {
            for (ChatMessage msg : messages) {
                if (msg.getLocalId() == message.getLocalId())
                    return true;
            }
        }
        return false;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Non-short-circuit OR: true while either the local table or the server may still have older
     * messages.
     */
    public boolean canLoadMore() {
        return canLoadHistory | historyState.isHasMore();
    }
    
    /**
     * An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
     */
    public ChatMessage getMessage(int index) {
        return messages.get(index);
    }

    private boolean isOwner() {
        return ownerUid == AccountManagerImpl.getCurrent().getUid();
    }

    public boolean sendText(String msg, int sequence) {
        return sendTextMention(null, msg, sequence);
    } 
    
    /**
     * Returns false and sends nothing when the account changed since construction; otherwise the
     * message shows at once and joins the shared queue with sequence stored as given.
     */
    public boolean sendTextMention(LongSparseArray<UserInfo> atList, String msg, int sequence) {
        if (!isOwner())
            return false;
        ChatMessage message = ChatMessage.createTextMessage(context, atList, this, msg);
        message.sequence = sequence;
        enqueueMessage(message);
        return true;
    }
    
	/**
	 * For pictures, origine becomes the uploaded flag, so true skips the file upload in startSend.
	 */
	public boolean sendMedia(MessageType type, boolean origine, String text, int sequence) {
        if (!isOwner())
            return false;
        ChatMessage message = ChatMessage.createMessage(context, type, this, text);
        message.sequence = sequence;
        if (type == MessageType.kPicture)
            message.setUploaded(origine);
        enqueueMessage(message);
        return true;
    }

    /**
     * Returns true for every call; origine becomes the uploaded flag as in sendMedia.
     */
    public boolean sendPicture(String path, boolean origine, int sequence){
	    //todo 缺少ownership的判断
        ChatMessage message = ChatMessage.createPictureMessage(context, this, path);
        message.sequence = sequence;
        message.setUploaded(origine);
        enqueueMessage(message);
        return true;
    }

    public boolean sendVoice(String path, int duration, int sequence) {
        if (!isOwner())
            return false;
        ChatMessage message = ChatMessage.createVoiceMessage(context, this, path, duration);
        message.sequence = sequence;
        enqueueMessage(message);
        return true;
    }

    /**
     * Compresses into the picture directory under the current millisecond time and returns false,
     * queuing nothing, if that fails; a failed thumbnail only leaves the thumb path null.
     */
    public boolean sendLocalPicture(String imagePath, int sequence) {
        if (!isOwner())
            return false;
        // 压缩
        long time = System.currentTimeMillis();
        String filePath = PathManager.instance().getPicDir() + time;
        if (!DrawableLoader.compressTo(new File(imagePath),
                new File(filePath),
                DrawableLoader.DEFAULT_QUALITY)) {
            return false;
        }
        String thumbPath = filePath + "thumb";
        if (!ImageUploader.compressImage(context, new File(filePath), new File(thumbPath))) {
            thumbPath = null;
        }

        ChatMessage message = ChatMessage.createFilePictureMessage(context, this, filePath, thumbPath);
        message.sequence = sequence;

        enqueueMessage(message);
        return true;
    }
    
    /**
     * Shown before it is queued, so the list has it even while other sessions' messages wait.
     */
    private void enqueueMessage(ChatMessage message) {
        messages.add(message);
        notifyListUpdate();
        enqueueSend(new Pair<>(this, message));
    }

    /**
     * Messages not in this session are logged and ignored; the one now sending is left alone so it
     * isn't sent twice.
     */
    public void resendMessage(ChatMessage message) {
        if (!messages.contains(message)) {
            Logger.error("resend message not in chat");
            return;
        }
        if (pendingSend == null || pendingSend.second != message) {
            message.setStatus(ChatMessage.MessageStatus.kSending);
            enqueueSend(new Pair<>(this, message));
        }
    }

    /**
     * On success takes the server msgid and time, keeps the local create time when it is not later
     * than the server time and at least 30 seconds old, frees the slot and starts the next queued
     * message.
     */
    private void uploadMessage(final ChatMessage msg) {
        currentTask = createTask(msg, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (listener != null)
                        listener.onMessageChanged(msg.getMessageType());
                    // 规整客户端和服务器时间偏移
                    JSONObject jsonData = task.response.data;
                    long msgId = jsonData.optLong("msgid");
                    long serverTime = jsonData.optLong("") * 1000;
                    long localTime = msg.getCreateTime();
                    // With local 1,000,000 ms, server 1,005,000 ms and now 1,040,000 ms, local
                    // plus 30,000 is not after now, so 1,000,000 is kept.
                    if (localTime <= serverTime && (localTime + 30 * 1000) <= System.currentTimeMillis()) {
                        serverTime = localTime;
                    }
                    msg.updateSendResult(context, msgId, serverTime);
                    msg.setStatus(ChatMessage.MessageStatus.kNormal);

                    pendingSend = null;
                    currentTask = null;
                    if (msg.getPeerInfos().size() > 0
                            && listener != null)
                        listener.onListChanged();
                    processNextQueued();
                } else {
                    onSendFailed(msg, task.response.getErrorMsg());
                }
            }
        });
    }

    /**
     * Shows the reason, marks the message failed and frees the slot so the queue keeps moving; the
     * message stays listed for resendMessage.
     */
    private void onSendFailed(ChatMessage message, String reason) {
        ToastUtil.show(reason);
        message.setStatus(ChatMessage.MessageStatus.kSendFail);
        pendingSend = null;
        currentTask = null;
        processNextQueued();
    }

    /**
     * Removes the message locally, drops every queued entry for it, cancels it if it is in flight,
     * then asks the server to delete it by msgid with no callback.
     */
    public void deleteMessage(ChatMessage message) {
        message.deleteFromDb(context);
        messages.remove(message);
        notifyListUpdate();
        ChatManager.getInstance().updateChatFromHelper(this);
        // Walks backwards so removing an entry doesn't shift the next one to check.
        for (int i = pendingQueue.size() - 1; i >= 0; i--) {
            if (pendingQueue.get(i).second == message) {
                pendingQueue.remove(i);
            }
        }
        if ((pendingSend != null) && (pendingSend.second == message)) {
            cancelCurrentTask();
        }
        
        // send to server
        JSONObject json = new JSONObject();
        try {
            json.put("msgid", message.getMsgId());
        } catch (JSONException e) {

        }
        TaskFactory.getInstance().createTask(this, "/im/del/msg", json, null);
    }

    /**
     * Cancels the message of this chat that is being sent.
     */
    void cancelPending() {
        cancelCurrentTask();
    }
    
    /**
     * Does nothing when another session's message holds the slot; otherwise frees it, cancels this
     * session's task and starts the next queued message, even when nothing was in flight.
     */
    private void cancelCurrentTask() {
        if (pendingSend != null && this != pendingSend.first)
            return;
        
        pendingSend = null;
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        processNextQueued();
    }

    private static void processNextQueued() {
        if (!pendingQueue.isEmpty()) {
            startSend(pendingQueue.remove(0));
        }
    }

    /**
     * Starts at once when the slot is free, else waits at the back of the queue.
     */
    private static void enqueueSend(@NonNull Pair<ChatSession, ChatMessage> pendingMessage) {
        if (pendingSend != null)
            pendingQueue.add(pendingMessage);
        else
            startSend(pendingMessage);
    }

    /**
     * Claims the slot before any upload so later sends queue behind it. Pictures and voice not yet
     * uploaded go through their uploader first, its task stored on the session for cancelling, and
     * the uploaded file name is put on the message before uploadMessage; failures go to
     * onSendFailed.
     */
    private static void startSend(@NonNull Pair<ChatSession, ChatMessage> pending) {
        pendingSend = pending;
        final ChatMessage message = pending.second;
        // 需要上传
        final ChatSession session = pending.first;
        if (message.getMessageType() == MessageType.kPicture
                && !message.isUploaded()) {
            session.currentTask = ImageUploader.upload(
                    message.getContent(), new ImageUploader.UploadCallback() {
                @Override
                public void onSuccess(String fileName) {
                    message.uploadContent(session.context, fileName);
                    session.uploadMessage(message);
                }

                @Override
                public void onFailure(String reason) {
                    session.onSendFailed(message, reason);
                }
            });
        } else if (message.getMessageType() == MessageType.kVoice && !message.isUploaded()) {
            session.currentTask = AudioUploader.uploadOnceAudio(
                    message.getContent(), new AudioUploader.AudioUploadListener() {
                        @Override
                        public void onAudioUploadSuccess(String fileName) {
                            message.uploadContent(session.context, fileName);
                            session.uploadMessage(message);
                        }

                        @Override
                        public void onAudioUploadFailed(String reason) {
                            session.onSendFailed(message, reason);
                        }
                    });
        } else {
            session.uploadMessage(message);
        }
    }

    /**
     * Builds the server request for one message; uploadMessage relies on the callback running for
     * the shared queue to advance.
     */
    protected abstract HttpTask createTask(ChatMessage message, HttpTask.OnTaskFinishListener callback);

    public void setListener(ChatListener l) {
        listener = l;
    }

    /**
     * Whether a chat screen shows this session now (it sets a listener while open).
     */
    boolean hasListener() {
        return listener != null;
    }

    public interface ChatListener {
        void onMessageChanged(MessageType messageType);
        void onListChanged();
    }
}
