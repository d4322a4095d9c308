package cn.cydevex.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.cydevex.net.MultipartTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.log.LogManager;
import cn.cydevex.util.log.LogReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

/** The account module against the stand-in server (stubs/server) started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private Server server;
    private final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            synchronized (log) {
                log.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Sends as the app's AccountAdapter does, through the NetworkClient the server's address was given to. */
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
            JsonTask task = new JsonTask(path, NetworkClient.getInstance(getContext()), body, listener);
            task.execute();
            return task;
        }

        @Override
        public HttpTask sendRequestWithFiles(String path, Collection<NetworkClient.FormFile> files,
                                             JSONObject body, HttpTask.OnTaskFinishListener listener) {
            MultipartTask task = new MultipartTask(path, NetworkClient.getInstance(getContext()), files, body, listener);
            task.execute();
            return task;
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
    }

    @Before
    public void startServer() throws Exception {
        Server.LOG.addHandler(logHandler);
        server = new Server(0, 0, new File("stubs/server/data"));
        server.start();
        // as the app's start does (StatReporter.init): the client logs each lookup there
        LogManager.getInstance().init(RuntimeEnvironment.getApplication(), new LogReporter(RuntimeEnvironment.getApplication()));
        NetworkClient.getInstance(RuntimeEnvironment.getApplication())
                .setBaseUrl("http://127.0.0.1:" + server.port() + "/klian");
    }

    @After
    public void stopServer() {
        // the app's own manager (TestApplication made it, AppComponents keeps it) stays for the
        // tests after this one, with no session
        AccountManager.getCurrent().setSession(true, 0, null, null);
        server.stop();
        Server.LOG.removeHandler(logHandler);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String codeSentTo(String phone) {
        Pattern pattern = Pattern.compile("vcode register \\+86 " + phone + ": (\\d+)");
        synchronized (log) {
            for (String line : log) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    @Test
    public void guestRegistersByCodeThenLogsInWithThePasswordOnly() throws Exception {
        final AccountManager manager = AccountManager.getInstance(new Environment());
        manager.refreshSession(null);
        await(() -> manager.getUid() > 0);
        assertTrue(manager.isGuest());
        final long guestUid = manager.getUid();

        final String phone = "13912345678";
        final Object[] result = new Object[1];
        manager.getApi().requestVerifyCode("86", phone, VerifyCodeTask.VerifyType.kRegister, 0, null,
                (ok, status, captchaId, captchaUrl, captchaRequired, message) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        String code = codeSentTo(phone);
        assertNotNull(code);

        RegisterParams params = new RegisterParams();
        params.area = "86";
        params.phone = phone;
        params.code = code;
        params.password = "secret1";
        params.nickName = "Ann";
        result[0] = null;
        manager.getApi().submitUserRequest(params, (ok, errMsg) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        assertFalse(manager.isGuest());
        assertEquals(guestUid, manager.getUid());
        assertEquals("Ann", manager.getUserName());

        manager.logout();
        await(() -> manager.getUid() > 0 && manager.getUid() != guestUid);
        assertTrue(manager.isGuest());

        final Object[] login = new Object[2];
        manager.getApi().requestLogin("86", phone, "secret1", 1, (ok, errCode, errMsg) -> login[0] = ok);
        await(() -> login[0] != null);
        assertEquals(true, login[0]);
        assertFalse(manager.isGuest());
        assertEquals(guestUid, manager.getUid());

        login[0] = null;
        manager.getApi().requestLogin("86", phone, "wrong1", 1, (ok, errCode, errMsg) -> {
            login[0] = ok;
            login[1] = errMsg;
        });
        await(() -> login[0] != null);
        assertEquals(false, login[0]);
        assertFalse(((String) login[1]).isEmpty());
        assertEquals(guestUid, manager.getUid());
    }
}
