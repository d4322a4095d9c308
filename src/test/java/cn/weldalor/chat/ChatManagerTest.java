package cn.weldalor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.weldalor.push.message.PushMessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own conversation list and chat sessions, against the stand-in (TestApplication). */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AccountManager account = AppComponents.getAccountManager();

    /** No session, as before the login here (the account manager outlives this test). */
    @After
    public void noSession() {
        account.setSession(true, 0, null, null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs in; the app's AccountReloader then reloads the user's chats from the store. */
    private void login(String phone, String password) throws Exception {
        Object[] result = new Object[1];
        account.getApi().requestLogin("86", phone, password, 1, (ok, errCode, errMsg) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
    }

    @Test
    public void sentTextIsStoredAndReadBackAsHistoryAfterRestart() throws Exception {
        login("13800000001", "lily1234");
        ChatManager manager = AppComponents.getChatManager();
        ChatItem tom = manager.getChatItem(new UserInfo(1002));
        ChatSession session = manager.getChatSession(tom);

        assertTrue(session.sendText("hello Tom", 1));
        ChatMessage sent = session.getMessage(session.getMessageCount() - 1);
        await(() -> sent.getStatus() == ChatMessage.MessageStatus.kNormal);
        assertTrue(sent.getMsgId() > 0);

        // the chats and sessions held in memory go; what is read back comes from the store
        manager.resetChats();
        ChatItem chat = manager.findChat(tom);
        assertEquals("hello Tom", chat.getMessageText(app));
        ChatSession history = manager.getChatSession(chat);
        assertEquals(1, history.getMessageCount());
        ChatMessage read = history.getMessage(0);
        assertEquals("hello Tom", read.getContent());
        assertEquals(sent.getMsgId(), read.getMsgId());
        assertTrue(read.isSent());
    }

    @Test
    public void pushedChatMessageReachesTheListWithItsUnreadCount() throws Exception {
        login("13800000002", "tom12345");
        ChatManager manager = AppComponents.getChatManager();
        // as the stand-in's IM paths push it: mid the receiver, type the chat type, data the message
        JSONObject message = new JSONObject()
                .put("ctype", 1).put("mtype", 1).put("msgid", 9001).put("ct_mills", System.currentTimeMillis())
                .put("content", "hi Tom").put("uid", 1001).put("send", false).put("peer_id", 1001)
                .put("peer_info", new JSONObject().put("id", 1001).put("name", "Lily"));
        String payload = new JSONObject().put("mid", account.getUid()).put("type", 1).put("data", message).toString();

        PushMessageHandler.dispatch(app, payload);
        // the same message pushed again is not counted twice
        PushMessageHandler.dispatch(app, payload);

        ChatItem chat = manager.findChat(manager.getChatItem(new UserInfo(1001)));
        assertEquals("hi Tom", chat.getMessageText(app));
        assertEquals(1, chat.getUnreadCount());
        assertEquals(1, manager.getUnreadCount());
        assertEquals(chat, manager.getChat(manager.getPinnedCount()));

        manager.setCurrentChat(chat);
        assertEquals(0, manager.getUnreadCount());

        // a peer whose id is beyond the int range gets the message in their own chat
        JSONObject far = new JSONObject(message.toString()).put("msgid", 9002).put("content", "hi from afar")
                .put("uid", 5000000001L).put("peer_id", 5000000001L)
                .put("peer_info", new JSONObject().put("id", 5000000001L).put("name", "Max"));
        PushMessageHandler.dispatch(app, new JSONObject().put("mid", account.getUid()).put("type", 1).put("data", far).toString());
        assertEquals("hi from afar", manager.findChat(manager.getChatItem(new UserInfo(5000000001L))).getMessageText(app));
    }
}
