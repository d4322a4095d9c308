/*
 * Robolectric tests for the conversation list, the chat screen, the @-member picker, background
 * notifications, sharing a work into a chat and voice messages, all signed in as user 1001.
 * Incoming messages either go straight into PushMessageHandler.dispatch through pushFrom, or come
 * from another account through ServerState.postAs and the server's push. Outgoing messages are
 * checked through sent, which waits until the last message of a session has a normal status and a
 * server id. longTap and shownView search the window's view tree for rows that tests cannot reach
 * by id alone.
 */
package cn.obvalia.talk.ui.message;

import static cn.obvalia.talk.ui.Screens.click;
import static cn.obvalia.talk.ui.Screens.logIn;
import static cn.obvalia.talk.ui.Screens.shown;
import static cn.obvalia.talk.ui.Screens.tap;
import static cn.obvalia.talk.ui.Screens.type;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.message.chat.AtMemberListActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.widget.voice.PlayState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.MessageType;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.push.message.PushMessageHandler;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerState;

/** The conversation list, the chat screen and the @-member picker, signed in as Lily. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * Instance field, because the tests call host, follow, open, home and back on it.
     */
    @Rule
    public final Screens screens = new Screens();

    /** A chat message from a seed user to Lily, as the stand-in's push delivers it. */
    private static void pushFrom(long uid, String name, long msgId, String text) throws Exception {
        // The sender uid is set as uid, peer_id and peer_info.id, with send false, so the message
        // lands in the single chat with that uid as an incoming one.
        JSONObject message = new JSONObject()
                .put("ctype", 1).put("mtype", 1).put("msgid", msgId).put("ct_mills", System.currentTimeMillis())
                .put("content", text).put("uid", uid).put("send", false).put("peer_id", uid)
                .put("peer_info", new JSONObject().put("id", uid).put("name", name));
        // The message is wrapped in an envelope and handed over as a JSON string, as the push
        // channel would deliver it.
        PushMessageHandler.dispatch(RuntimeEnvironment.getApplication(),
                new JSONObject().put("mid", 1001).put("type", 1).put("data", message).toString());
    }

    /** The last message of the chat with the given user or group, once the server took it. */
    private static ChatMessage sent(ChatItem chat) throws Exception {
        ChatSession session = ChatManager.getInstance().getChatSession(chat);
        // The last message of the session; this assumes the caller has just sent one, because an
        // empty session gives index -1.
        ChatMessage last = session.getMessage(session.getMessageCount() - 1);
        // The message is captured before waiting, so a later arrival cannot change which message
        // is checked.
        waitFor(() -> last.getStatus() == ChatMessage.MessageStatus.kNormal);
        // A positive id shows the server assigned one, not just that the local status changed.
        assertTrue(last.getMsgId() > 0);
        return last;
    }

    private static void longTap(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text; the first match is
        // used and an empty result throws.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbs from the matched text to the nearest long-clickable ancestor, typically the list
        // row that holds the label.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        assertTrue(row.performLongClick());
        // Lets the menu that opened after the long click lay out before the next tap.
        Screens.idle();
    }

    /** The first shown view with the id under the root, or null. */
    private static View shownView(View root, int id) {
        // isShown is true only if every ancestor is visible too, so a hidden view with a matching
        // id is skipped.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        // A depth-first, pre-order search; the instanceof test ends the loop straight away on leaf
        // views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownView(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theConversationListPinsDeletesAndMarksAllRead() throws Exception {
        logIn("13800000001", "lily1234");
        pushFrom(1003, "Ms. Wang", 9101, "Homework is out");
        pushFrom(1002, "Tom", 9102, "Play later?");
        ChatManager chats = AppComponents.getChatManager();
        // Two pushes from two senders give an unread count of 2, one for each chat.
        assertEquals(2, chats.getUnreadCount());
        Activity home = screens.host();
        MessageActivity.launchFromContext(home);
        MessageActivity list = screens.follow(home, MessageActivity.class);
        waitFor(() -> shown(list, "Play later?") && shown(list, "Homework is out"));

        longTap(list, "Ms. Wang");
        tap(list, list.getString(R.string.top));
        // Pinning moves the 1003 chat to index 0, ahead of the newer message from 1002.
        assertEquals(1003, chats.getChat(0).getId());
        assertTrue(chats.getChat(0).isTop());

        ((QueryListView) list.findViewById(R.id.qvMessages)).setRefreshing();
        Screens.idle();
        tap(list, list.getString(R.string.ok));
        assertEquals(0, chats.getUnreadCount());

        longTap(list, "Tom");
        tap(list, list.getString(R.string.delete));
        // After the delete, findChat no longer finds the chat with 1002, not merely its row.
        assertNull(chats.findChat(chats.getChatItem(new UserInfo(1002))));
        assertFalse(shown(list, "Play later?"));
    }

    @Test
    public void aTextTypedInAChatWithAUserIsSent() throws Exception {
        logIn("13800000001", "lily1234");
        Activity profile = screens.host();
        Router.getInstance().open(profile, "/im/chat/single/1002");
        ChatActivity chat = screens.follow(profile, ChatActivity.class);
        assertTrue(shown(chat, "Tom"));
        type(chat, R.id.etInput, "hello Tom");
        click(chat, R.id.bnSend);

        // The content stored in the session matches what was typed.
        assertEquals("hello Tom", sent(ChatManager.getInstance().getChatItem(new UserInfo(1002))).getContent());
        // Sending empties the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.etInput)).getText().toString());
        waitFor(() -> shown(chat, "hello Tom"));
    }

    /**
     * Reads GroupManager's private set of group ids whose member fetch is in flight; if the field
     * is renamed, this throws IllegalStateException.
     */
    private static boolean memberFetchOnItsWay(long dialogId) {
        try {
            Field inFlight = GroupManager.class.getDeclaredField("memberQueryIds");
            inFlight.setAccessible(true);
            return ((Set<?>) inFlight.get(AppComponents.getGroupManager())).contains(dialogId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void typingAtInAGroupChatPicksAMemberToMention() throws Exception {
        logIn("13800000001", "lily1234");
        Activity group = screens.host();
        Router.getInstance().open(group, "/im/chat/group/5001");
        ChatActivity chat = screens.follow(group, ChatActivity.class);
        // GroupManager drops a second fetch of a group's members while one is on its way, and
        // with it the picker that "@" asks for: the user types once the chat's own fetch is back.
        waitFor(() -> !memberFetchOnItsWay(5001));
        EditText input = (EditText) chat.findViewById(R.id.etInput);
        // Setting the text to "@" is what opens the member picker; no key events are needed.
        input.setText("@");
        AtMemberListActivity members = screens.follow(chat, AtMemberListActivity.class);
        waitFor(() -> shown(members, "Tom"));
        // The signed-in user is not offered as someone to mention.
        assertFalse(shown(members, "Lily"));
        tap(members, "Tom");
        screens.back(members);
        // The picker inserts the name after "@" followed by U+2005, a four-per-em space, which the
        // sent content keeps.
        assertEquals("@Tom\u2005", input.getText().toString());
        input.append("read page 3");
        click(chat, R.id.bnSend);

        ChatMessage message = sent(ChatManager.getInstance().getOrCreateGroupChat(new GroupInfo(5001)));
        assertEquals("@Tom\u2005read page 3", message.getContent());
    }

    @Test
    public void aChatWithTextRowsSettlesAndShowsThem() throws Exception {
        logIn("13800000001", "lily1234");
        pushFrom(1002, "Tom", 9201, "Did you read The Ball?");
        pushFrom(1002, "Tom", 9202, "It is a short one");
        Activity host = screens.host();
        Router.getInstance().open(host, "/im/chat/single/1002");
        ChatActivity chat = screens.follow(host, ChatActivity.class);
        waitFor(() -> shown(chat, "Did you read The Ball?") && shown(chat, "It is a short one"));

        // frame after frame: once laid out, the rows ask for no further layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No view still asks for layout, so the rows have not kept requesting layout on every
        // frame.
        assertFalse(chat.getWindow().getDecorView().isLayoutRequested());
    }

    @Test
    public void aMessagePushedInTheBackgroundPostsANotificationThatOpensTheChat() throws Exception {
        logIn("13800000001", "lily1234");
        // Waits until the server holds a push binding for 1001; messages posted before that would
        // not be pushed to this app.
        waitFor(() -> ServerState.pushBound(1001));
        Activity host = screens.host();
        Router.getInstance().open(host, "/im/messages");
        MessageActivity list = screens.follow(host, MessageActivity.class);
        NotificationManager notes = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);

        // in front, a message reaches the list and posts no notification
        ServerState.postAs("13800000002", "tom12345", "/im/sinchat",
                new JSONObject().put("touser", 1001).put("localid", 1).put("mtype", 1).put("content", "Hi Lily"));
        waitFor(() -> shown(list, "Hi Lily"));
        // While the app is in front, the message only updates the list.
        assertEquals(0, shadowOf(notes).size());

        // Sends the app to the background, so the next message has to come in as a notification.
        screens.home();
        ServerState.postAs("13800000002", "tom12345", "/im/sinchat",
                new JSONObject().put("touser", 1001).put("localid", 2).put("mtype", 1).put("content", "Are you there?"));
        // Exactly one notification, for the second message only.
        waitFor(() -> shadowOf(notes).size() == 1);
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        // The content text is built as the sender's name, a colon and then the message text.
        assertEquals("Tom: Are you there?", shadowOf(note).getContentText().toString());

        // the tap sends its intent to the main screen, which opens the chat
        Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
        MainActivity main = screens.open(MainActivity.class, tapped);
        ChatActivity chat = screens.follow(main, ChatActivity.class);
        waitFor(() -> shown(chat, "Tom") && shown(chat, "Are you there?"));
    }

    @Test
    public void aWorkSharedFromItsShareSheetIsSentIntoTheChosenChat() throws Exception {
        logIn("13800000001", "lily1234");
        pushFrom(1002, "Tom", 9301, "Hello");
        Activity host = screens.host();
        // The route opens product 101 in its detail view, which is titled "My Cat".
        Router.getInstance().open(host, "/picturebook/product/101?view=detail");
        ProductDetailActivity detail = screens.follow(host, ProductDetailActivity.class);
        waitFor(() -> shown(detail, "My Cat"));
        click(detail, R.id.ivRight);
        // The share option is added only after the share button is pressed, so the test waits for
        // it to exist.
        waitFor(() -> detail.findViewById(R.id.text_palfish) != null);
        click(detail, R.id.text_palfish);

        PalFishShareActivity picker = screens.follow(detail, PalFishShareActivity.class);
        tap(picker, "Tom");
        screens.follow(picker, ChatActivity.class);
        // The share picker finishes once it has opened the chosen chat.
        assertTrue(picker.isFinishing());
        ChatMessage shared = sent(ChatManager.getInstance().getChatItem(new UserInfo(1002)));
        // Sent as a product-share message whose content includes the work's title.
        assertEquals(MessageType.kReadingProductShare, shared.getMessageType());
        assertTrue(shared.getContent().contains("My Cat"));
    }

    @Test
    public void aVoiceHeldOnTheRecordButtonIsSentAndPlaysBackInTheChat() throws Exception {
        logIn("13800000001", "lily1234");
        // Without the granted RECORD_AUDIO permission the hold would not start a recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity host = screens.host();
        Router.getInstance().open(host, "/im/chat/group/5001");
        ChatActivity chat = screens.follow(host, ChatActivity.class);
        View record = chat.findViewById(R.id.btnRecord);
        long down = SystemClock.uptimeMillis();
        long before = System.currentTimeMillis();
        // The down and up events carry times 1500 ms apart, and Thread.sleep makes real time pass
        // as well, as a held recorder measures it.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1500);
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        // Measured from before the down to after the up, so it is an upper bound on how long the
        // button was held.
        long held = System.currentTimeMillis() - before;

        ChatMessage voice = sent(ChatManager.getInstance().getOrCreateGroupChat(new GroupInfo(5001)));
        assertEquals(MessageType.kVoice, voice.getMessageType());
        AudioInfo audio = new AudioInfo().parseJson(voice.getContent());
        // as long as it was held, in whole seconds (a busy machine may hold it longer than asked)
        assertTrue(audio.getDuration() >= 2 && audio.getDuration() <= Math.round(held / 1000.0));

        // a tap on its row plays the recording the stand-in keeps
        waitFor(() -> shownView(chat.getWindow().getDecorView(), R.id.voiceMessageView) != null);
        View row = shownView(chat.getWindow().getDecorView(), R.id.voiceMessageView);
        // The first child of the voice view takes the click that starts playback.
        assertTrue(((ViewGroup) row).getChildAt(0).performClick());
        waitFor(() -> VoicePlayer.getInstance().getState() == PlayState.kPlaying);
        // The recording is played from the local test server over loopback.
        assertTrue(VoicePlayer.getInstance().getCurrentUrl().startsWith("http://127.0.0.1"));
        // to its end, as long as it was held
        waitFor(() -> VoicePlayer.getInstance().getState() == PlayState.kIdle);
    }
}
