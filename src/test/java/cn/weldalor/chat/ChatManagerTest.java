package cn.weldalor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.module.account.AccountApiPath;
import cn.cydevex.module.account.AccountEnvironment;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.log.LogManager;
import cn.cydevex.util.log.LogReporter;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.push.message.PushMessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

/** The conversation list and chat sessions against the stand-in server (stubs/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    private Server server;
    private Context app;

    /** Sends through the NetworkClient the server's address was given to. */
    private static class Environment implements AccountEnvironment {
        @Override
        public String getApiUrl(AccountApiPath path) {
            return null;
        }

        @Override
        public SharedPreferences getPreferences() {
            return getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        }

        @Override
        public Picture createUploadRequest(int gender, String avatar) {
            return null;
        }

        @Override
        public HttpTask sendRequest(String path, JSONObject body, HttpTask.OnTaskFinishListener listener) {
            return new JsonTask(path, null, body, listener).start();
        }

        @Override
        public HttpTask sendRequestWithFiles(String path, Collection<NetworkClient.FormFile> files,
                                             JSONObject body, HttpTask.OnTaskFinishListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as the app's start-up does (StatReporter.init): the network client logs through it
        LogManager.getInstance().init(app, new LogReporter(app));
        server = new Server(0, 0, new File("stubs/server/data"));
        server.start();
        NetworkClient client = NetworkClient.getInstance(app);
        client.setBaseUrl("http://127.0.0.1:" + server.port() + "/klian");
        // the token, as the app's common parameters carry it
        client.setParamsModifier(params -> {
            try {
                params.put("token", AccountManager.getCurrent().getToken());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void stopServer() {
        // no session, as before the login here (the account manager outlives this test)
        ((AccountManagerImpl) AccountManager.getCurrent()).setSession(true, 0, null, null);
        NetworkClient.getInstance(app).setParamsModifier(null);
        server.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private AccountManager login(String phone, String password) throws Exception {
        AccountManager account = AccountManager.getInstance(new Environment());
        Object[] result = new Object[1];
        account.getApi().requestLogin("86", phone, password, 1, (ok, errCode, errMsg) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        return account;
    }

    /** A new ChatManager, as after the app's process restarts. */
    private ChatManager restartChatManager(AccountManager account) throws Exception {
        Field field = ChatManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        if (old != null) {
            PushMessageHandler.unregister(old);
        }
        field.set(null, null);
        ChatManager.Options options = new ChatManager.Options();
        options.appKey = "Reading";
        options.activityClass = Activity.class;
        ChatManager manager = ChatManager.getInstance();
        manager.init(app, account, options, new CommentMessageManager.MessageFilter() {
            @Override
            public boolean acceptMessage(ChatMessage msg, JSONObject content) {
                return false;
            }

            @Override
            public boolean acceptNotice(MessageType messageType) {
                return false;
            }
        });
        return manager;
    }

    @Test
    public void sentTextIsStoredAndReadBackAsHistoryAfterRestart() throws Exception {
        AccountManager lily = login("13800000001", "lily1234");
        ChatManager manager = restartChatManager(lily);
        ChatItem tom = manager.getChatItem(new UserInfo(1002));
        ChatSession session = manager.getChatSession(tom);

        assertTrue(session.sendText("hello Tom", 1));
        ChatMessage sent = session.getMessage(session.getMessageCount() - 1);
        await(() -> sent.getStatus() == ChatMessage.MessageStatus.kNormal);
        assertTrue(sent.getMsgId() > 0);

        manager = restartChatManager(lily);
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
        AccountManager tom = login("13800000002", "tom12345");
        ChatManager manager = restartChatManager(tom);
        // as the stand-in's IM paths push it: mid the receiver, type the chat type, data the message
        JSONObject message = new JSONObject()
                .put("ctype", 1).put("mtype", 1).put("msgid", 9001).put("ct_mills", System.currentTimeMillis())
                .put("content", "hi Tom").put("uid", 1001).put("send", false).put("peer_id", 1001)
                .put("peer_info", new JSONObject().put("id", 1001).put("name", "Lily"));
        String payload = new JSONObject().put("mid", tom.getUid()).put("type", 1).put("data", message).toString();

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
    }
}
