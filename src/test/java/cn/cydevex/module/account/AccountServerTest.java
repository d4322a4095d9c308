/*
 * Drives one account through its whole life using the app's AccountManager and its API. A guest
 * session is set up, and a register code is requested. That code is captured from Server.LOG. The
 * guest then registers, logs out, logs back in with only the password, and is refused with a wrong
 * one. The shared code slot is filled by the log filter installed before each test. Both setup and
 * teardown reset the session to a visitor. await pumps the main looper so callbacks posted there
 * run.
 */
package cn.cydevex.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** The account jobs through the app's own AccountManager, against the stand-in (TestApplication). */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private final AccountManager manager = AppComponents.getAccountManager();
    /**
     * A single-slot holder that the log-filter lambda can write into. It stays null until a
     * matching register message is logged.
     */
    private final String[] code = new String[1];

    /** A new visitor (the account manager outlives each test); the stand-in logs the codes it sends. */
    @Before
    public void noSession() {
        manager.setSession(true, 0, null, null);
        // Group 1 captures the digits after the colon, which is the code sent to the phone.
        Pattern sent = Pattern.compile("vcode register \\+86 \\d+: (\\d+)");
        Server.LOG.setFilter(record -> {
            Matcher m = sent.matcher(record.getMessage());
            if (m.find()) {
                code[0] = m.group(1);
            }
            // Returning true lets every record through, so the filter only observes messages and
            // never suppresses any.
            return true;
        });
    }

    @After
    public void endSession() {
        // Clearing the filter stops this instance's lambda from writing into its code slot while
        // later tests run.
        Server.LOG.setFilter(null);
        manager.setSession(true, 0, null, null);
    }

    /**
     * Polls done for up to 20 seconds. Each pass runs pending main-looper tasks, where the API
     * callbacks arrive, then sleeps 10 ms so background work can advance. Once the deadline
     * passes, the "timed out" assertion fails the test.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void guestRegistersByCodeThenLogsInWithThePasswordOnly() throws Exception {
        // Starting from a visitor, onLogin is expected to obtain a guest uid, which shows up as a
        // positive getUid.
        TalkApplication.getInstance().onLogin();
        await(() -> manager.getUid() > 0);
        assertTrue(manager.isGuest());
        final long guestUid = manager.getUid();

        final String phone = "13912345678";
        final Object[] result = new Object[1];
        manager.getApi().requestVerifyCode("86", phone, VerifyCodeTask.VerifyType.kRegister, 0, null,
                (ok, status, captchaId, captchaUrl, captchaRequired, message) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        assertNotNull(code[0]);

        RegisterParams params = new RegisterParams();
        params.area = "86";
        params.phone = phone;
        params.code = code[0];
        params.password = "secret1";
        params.nickName = "Ann";
        // Cleared so the next await waits for this request's callback instead of seeing the
        // earlier true.
        result[0] = null;
        manager.getApi().submitUserRequest(params, (ok, errMsg) -> result[0] = ok);
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        assertFalse(manager.isGuest());
        // Registration upgrades the guest account in place, so the uid is unchanged.
        assertEquals(guestUid, manager.getUid());
        assertEquals("Ann", manager.getUserName());

        manager.logout();
        // Logging out yields a new guest, whose uid differs from the registered one.
        await(() -> manager.getUid() > 0 && manager.getUid() != guestUid);
        assertTrue(manager.isGuest());

        final Object[] login = new Object[2];
        manager.getApi().requestLogin("86", phone, "secret1", 1, (ok, errCode, errMsg) -> login[0] = ok);
        await(() -> login[0] != null);
        assertEquals(true, login[0]);
        assertFalse(manager.isGuest());
        // Logging in with the password alone returns the uid that was registered from the guest.
        assertEquals(guestUid, manager.getUid());

        login[0] = null;
        manager.getApi().requestLogin("86", phone, "wrong1", 1, (ok, errCode, errMsg) -> {
            login[0] = ok;
            login[1] = errMsg;
        });
        await(() -> login[0] != null);
        assertEquals(false, login[0]);
        assertFalse(((String) login[1]).isEmpty());
        // A refused login leaves the current logged-in session and its uid untouched.
        assertEquals(guestUid, manager.getUid());
    }
}
