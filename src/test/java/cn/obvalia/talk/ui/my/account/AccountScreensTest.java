/*
 * Drives the account screens end to end under Robolectric, and each test that changes an account
 * first registers a phone number of its own so that no two tests share a user. Verification codes
 * are not read from the UI. A logging Handler is attached to Server.LOG before each test and
 * removed after it; it parses each log line for a phone and a code and keeps them in a concurrent
 * map, which the helpers poll with waitFor before typing the code. Most tests end by logging out
 * and logging in again with the new phone or password, so the change is checked against the server
 * and not only on screen.
 */
package cn.obvalia.talk.ui.my.account;

import static cn.obvalia.talk.ui.Screens.click;
import static cn.obvalia.talk.ui.Screens.logIn;
import static cn.obvalia.talk.ui.Screens.type;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.RegisterParams;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.app.landing.ui.LandingActivity;
import com.android.camera.CropImage;
import com.github.jjobes.slidedatetimepicker.AppResources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The account screens: registration, password reset, and changing phone, password and nickname. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Screens is a JUnit rule, so JUnit applies it around every test here, and the helpers below
     * reach screens through this one instance.
     */
    @Rule
    public final Screens screens = new Screens();

    /** The codes the stand-in would send by SMS; it writes them to its log. */
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    /**
     * Reads every record published to Server.LOG while it is attached, which is only between
     * readSms and stopReadingSms.
     */
    private final Handler smsReader = new Handler() {
        // Group 1 is the digits after the area code and a space, and group 2 is the code, so a
        // message such as "vcode reg +86 13900000012: 4821" stores 4821 under 13900000012, the
        // bare number the tests use as the key.
        private final Pattern line = Pattern.compile("vcode \\S+ \\+\\d+ (\\d+): (\\d+)");

        @Override
        public void publish(LogRecord record) {
            // String.valueOf turns a null message into the text "null", which the pattern cannot
            // match, so such records are skipped instead of throwing.
            Matcher m = line.matcher(String.valueOf(record.getMessage()));
            // find, not matches, lets the pattern sit inside a longer message; a later code for
            // the same phone overwrites the earlier one in the map.
            if (m.find()) {
                sms.put(m.group(1), m.group(2));
            }
        }

        // Nothing is buffered or held open, so flush and close have nothing to do.
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void readSms() {
        // Attached before each test so that every code requested during the test reaches the map.
        Server.LOG.addHandler(smsReader);
    }

    @After
    public void stopReadingSms() {
        // Server.LOG is reached through the class, so it outlives this instance; removing the
        // handler stops it from filling this test's map during later tests.
        Server.LOG.removeHandler(smsReader);
    }

    /** The login screen's "forgot password": the phone screen, where the user types the phone and goes on. */
    private FindPasswordInputPhoneNumberActivity forgotPassword(LoginActivity login, String phone) throws Exception {
        click(login, R.id.tvForgotPassword);
        // The phone typed here is the key that enterCode later waits on.
        FindPasswordInputPhoneNumberActivity phoneScreen = screens.follow(login, FindPasswordInputPhoneNumberActivity.class);
        type(phoneScreen, R.id.etPhoneNumber, phone);
        // Tapping Next asks for the reset code; the caller hands the returned screen to enterCode.
        click(phoneScreen, R.id.bnNext);
        return phoneScreen;
    }

    /** The code screen the phone screen opened: the user types the SMS code and goes on. */
    private InputVerifyCodeActivity enterCode(Activity phoneScreen, String phone) throws Exception {
        InputVerifyCodeActivity codeScreen = screens.follow(phoneScreen, InputVerifyCodeActivity.class);
        // Blocks until smsReader has logged a code for this phone.
        waitFor(() -> sms.containsKey(phone));
        // get leaves the entry in the map, so a later wait on the same phone would pass at once
        // unless the entry is removed first, as the refused-reset test does.
        type(codeScreen, R.id.etVerifyCode, sms.get(phone));
        click(codeScreen, R.id.bnNext);
        return codeScreen;
    }

    /** A user of its own for a test that changes the account: registered through the app's account API. */
    private void newUser(String phone, String password) throws Exception {
        // done[0] records that the code request succeeded and done[1] that the registration did;
        // an array lets the callback lambdas write the results.
        boolean[] done = new boolean[2];
        AppComponents.getAccountApi().requestVerifyCode("86", phone, VerifyCodeTask.VerifyType.kRegister, 0, "",
                (ok, needCaptcha, captchaId, captchaUrl, exists, msg) -> done[0] = ok);
        // Waits on both the request's success and the code showing up in the log, because register
        // needs that code.
        waitFor(() -> done[0] && sms.containsKey(phone));
        RegisterParams params = new RegisterParams();
        params.area = "86";
        params.phone = phone;
        // remove rather than get, so a later enterCode for this phone waits for a fresh code and
        // does not type the registration one.
        params.code = sms.remove(phone);
        // The nickname test checks that this value is shown before it edits it.
        params.nickName = "New";
        params.password = password;
        AppComponents.getAccountApi().register(params, (ok, msg) -> done[1] = ok);
        // Tests that act as the signed-in user go straight on after this call, without logging in.
        waitFor(() -> done[1]);
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
        newUser("13900000012", "old12345");
        // Logging out first makes the reset start from the login screen as a signed-out user.
        Screens.logOut();
        LoginActivity login = screens.open(LoginActivity.class, null);
        FindPasswordInputPhoneNumberActivity phoneScreen = forgotPassword(login, "13900000012");
        InputVerifyCodeActivity codeScreen = enterCode(phoneScreen, "13900000012");
        SetPasswordActivity passwordScreen = screens.follow(codeScreen, SetPasswordActivity.class);
        type(passwordScreen, R.id.etPassWord, "new12345");
        click(passwordScreen, R.id.bnNext);

        // After the three screens are backed out of, the login screen must also be finishing, so a
        // completed reset closes the chain back past login.
        screens.back(passwordScreen);
        screens.back(codeScreen);
        screens.back(phoneScreen);
        assertTrue(login.isFinishing());
        Screens.logOut();
        // Logging in with the new password shows the server stored it.
        logIn("13900000012", "new12345");
    }

    @Test
    public void aRefusedPasswordResetTakesItsLoadingViewAway() throws Exception {
        newUser("13900000017", "old12345");
        Screens.logOut();
        LoginActivity login = screens.open(LoginActivity.class, null);
        FindPasswordInputPhoneNumberActivity phoneScreen = forgotPassword(login, "13900000017");
        // The password screen comes from the code screen's Next, and the code typed there is the
        // one the server expects at that moment.
        SetPasswordActivity passwordScreen = screens.follow(enterCode(phoneScreen, "13900000017"), SetPasswordActivity.class);
        // A newer code, asked for on another device meanwhile, makes the server refuse the typed one.
        sms.remove("13900000017");
        // The newer code is requested straight through the account API and its callback is
        // ignored; only the code appearing in the log matters.
        AppComponents.getAccountApi().requestVerifyCode("86", "13900000017", VerifyCodeTask.VerifyType.kResetPassword, 0, "",
                (ok, needCaptcha, captchaId, captchaUrl, exists, msg) -> { });
        // Waiting for the new entry makes sure the newer code exists before the reset is submitted
        // with the older one.
        waitFor(() -> sms.containsKey("13900000017"));
        type(passwordScreen, R.id.etPassWord, "new12345");
        click(passwordScreen, R.id.bnNext);

        // The refusal is matched by the text of the error toast; waitFor polls until it arrives.
        waitFor(() -> passwordScreen.getString(R.string.tips_set_password_error).equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog raised on submit must be gone once the refusal is shown.
        assertFalse(LoadingDialog.isShowing(passwordScreen));
    }

    @Test
    public void theSignedInUserChangesPhoneWithTheNewPhonesSmsCode() throws Exception {
        newUser("13900000013", "phone123");
        // host supplies the activity the route starts from, here in the role of the settings
        // screen.
        Activity settings = screens.host();
        // Only the old phone is passed in; the code then goes to the new phone, which is the key
        // enterCode waits on.
        ModifyPhoneNumberActivity.navigateWithOldPhone(settings, "13900000013");
        ModifyPhoneNumberActivity phoneScreen = screens.follow(settings, ModifyPhoneNumberActivity.class);
        type(phoneScreen, R.id.etPhoneNumber, "13900000014");
        click(phoneScreen, R.id.bnNext);
        InputVerifyCodeActivity codeScreen = enterCode(phoneScreen, "13900000014");

        screens.back(codeScreen);
        // Backing out of the code screen must finish the phone screen too.
        assertTrue(phoneScreen.isFinishing());
        // The account manager must already hold the new phone before any fresh login.
        assertEquals("13900000014", AppComponents.getAccountManager().getPhone());
        Screens.logOut();
        // The new phone, together with the unchanged password, must be able to log in.
        logIn("13900000014", "phone123");
    }

    @Test
    public void theSignedInUserChangesPassword() throws Exception {
        newUser("13900000015", "pass1234");
        Activity settings = screens.host();
        ModifyPasswordActivity.routeToModifyPassword(settings);
        ModifyPasswordActivity passwordScreen = screens.follow(settings, ModifyPasswordActivity.class);
        // Only the new password is typed, into etInput.
        type(passwordScreen, R.id.etInput, "pass5678");
        click(passwordScreen, R.id.bnNext);

        // The screen finishing is the sign of success; nothing else on screen is checked.
        waitFor(passwordScreen::isFinishing);
        Screens.logOut();
        logIn("13900000015", "pass5678");
    }

    @Test
    public void theSignedInUserChangesNickname() throws Exception {
        newUser("13900000016", "nick1234");
        Activity settings = screens.host();
        ModifyNickNameActivity.routeToModifyNickName(settings, 1);
        ModifyNickNameActivity nameScreen = screens.follow(settings, ModifyNickNameActivity.class);
        // The field starts out with the nickname given in newUser.
        assertEquals("New", ((TextView) nameScreen.findViewById(R.id.etInput)).getText().toString());
        // The surrounding spaces are typed on purpose; the check after logging in again expects
        // the stored name without them.
        type(nameScreen, R.id.etInput, " Nina ");
        click(nameScreen, R.id.bnNext);

        waitFor(nameScreen::isFinishing);
        // The screen must hand RESULT_OK back to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(nameScreen).getResultCode());
        Screens.logOut();
        logIn("13900000016", "nick1234");
        // Read after a fresh login, so the name comes from the server and not only from the edit.
        assertEquals("Nina", AppComponents.getAccountManager().getNickName());
    }

    @Test
    public void aWeChatSignInMakesAnAccountThatBindsAPhoneWithItsFirstPassword() throws Exception {
        LandingActivity landing = screens.open(LandingActivity.class, null);
        // the code WeChat's sign-in gives, as the landing page hands on a QR login's
        AppComponents.getLoginHelper().loginWithWxCode("wx-code-1", landing, landing);
        // The new account is sent on to the phone screen; the assertions show it is signed in and
        // not a guest, yet still has to bind a phone.
        ModifyPhoneNumberActivity phoneScreen = screens.follow(landing, ModifyPhoneNumberActivity.class);
        AccountManager account = AppComponents.getAccountManager();
        assertFalse(account.isGuest());
        assertTrue(account.isPhoneBindRequired());

        type(phoneScreen, R.id.etPhoneNumber, "13900000018");
        // The password typed along with the phone becomes the account's first password, which the
        // final logIn uses.
        type(phoneScreen, R.id.etPassword, "wx123456");
        click(phoneScreen, R.id.bnNext);
        // The code screen's Next completes the binding, and backing out of that screen must also
        // finish the phone screen.
        screens.back(enterCode(phoneScreen, "13900000018"));
        assertTrue(phoneScreen.isFinishing());
        Screens.logOut();
        logIn("13900000018", "wx123456");
    }

    @Test
    public void aNewUserRegistersByPhoneWithTheSmsCodeAndAnAvatar() throws Exception {
        LoginActivity login = screens.open(LoginActivity.class, null);
        click(login, R.id.tvRegister);
        InputPhoneNumberActivity phoneScreen = screens.follow(login, InputPhoneNumberActivity.class);
        type(phoneScreen, R.id.etPhoneNumber, "13900000011");
        click(phoneScreen, R.id.bnNext);
        InputVerifyCodeActivity codeScreen = enterCode(phoneScreen, "13900000011");
        InputRegisterInfoActivity info = screens.follow(codeScreen, InputRegisterInfoActivity.class);

        // the avatar: one picture from the picker, then the crop screen
        click(info, R.id.vgSelectAvatar);
        // The picker's grid is not used; its result is set directly, in the shape the picker
        // itself returns.
        SelectLocalPicturesActivity picker = screens.follow(info, SelectLocalPicturesActivity.class);
        // A real JPEG is copied into the app cache so that the path handed back points to an
        // existing image.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        // Files.copy throws if me.jpg already exists in the cache, because no replace option is
        // given.
        Files.copy(new File("stubs/server/data/res/b1p1.jpg").toPath(), picture.toPath());
        ArrayList<LocalPictureLoader.PictureInfo> picked = new ArrayList<>();
        picked.add(new LocalPictureLoader.PictureInfo(picture.getPath()));
        // The pictures go under the "pics" extra as an ArrayList of PictureInfo, the same extra
        // PicturePickerTest reads from the picker.
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("pics", picked));
        picker.finish();
        // The info screen opens the crop screen after the picker returns, and backing out of the
        // crop screen ends the avatar step.
        screens.back(picker);
        screens.back(screens.follow(info, CropImage.class));

        click(info, R.id.tvFemale);
        type(info, R.id.etNickname, "Anna");
        click(info, R.id.etBirthday);
        // The birthday picker is a dialog fragment found by its tag; its own views are reached
        // through AppResources ids, not the app's R.
        DialogFragment birthdayPicker = (DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag("slideDateTimePicker");
        ((DatePicker) birthdayPicker.getView().findViewById(AppResources.Id.datePicker)).updateDate(2016, 4, 1);
        birthdayPicker.getView().findViewById(AppResources.Id.okButton).performClick();
        type(info, R.id.etPassword, "anna1234");
        click(info, R.id.bnSubmit);

        // The info screen finishing marks that registration is complete.
        waitFor(info::isFinishing);
        AccountManager account = AppComponents.getAccountManager();
        assertEquals("Anna", account.getNickName());
        // A /res/ path shows the avatar URL came back from the server and is not the local file
        // path; the URL itself serves as the failure message.
        assertTrue(account.getAvatar(), account.getAvatar().contains("/res/"));
        // account is the manager fetched before this login, and the phone is read from it
        // afterwards.
        logIn("13900000011", "anna1234");
        assertEquals("13900000011", account.getPhone());
    }
}
