/*
 * Login screen for phone-and-password sign-in as a student or a teacher, plus QQ and WeChat login
 * through LoginHelper, which is given this activity as its callbacks. doLogin validates the phone
 * login and calls AccountApi, and the answer arrives in onLoginResultWithBind. On a tablet without
 * WeChat installed, WeChat login goes through a scanned QR code. Its code is stored in
 * qrLoginToken and exchanged for a login in onActivityResult. Each success path ends in
 * finishWithLogin, which returns result 1 for a new user and RESULT_OK otherwise. The register and
 * forgot-password screens lead back into the same path.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.module.account.AccountApi;
import cn.cydevex.module.account.LoginTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.DebugEnvHelper;
import cn.obvalia.talk.ui.utils.LoginHelper;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.WechatQrLoginManager;

import com.alvevel.reading.R;
import com.alvevel.reading.app.landing.ui.LandingActivity;
import com.alvevel.reading.app.landing.ui.LoginQrCodeActivity;
import com.alvevel.reading.util.ContextUtil;
import com.alvevel.ui.theme.ThemeUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        LoginTask.LoginCallbackWithBind, LoginHelper.PreLoginCallback {

    private InputPhoneNumberView phoneInput;
    private EditText passwordInput;
    private DebugEnvHelper titleBarHelper;
    private TextView teacherOnlyView;
    private TextView loginTitleView;
    private TextView shiftLoginView;
    /**
     * Code delivered by onCode of the QR login manager. It is read when the QR screen returns, and
     * when non-empty it marks the login as a QR login for analytics.
     */
    private String qrLoginToken;
    /**
     * Sent with the password login; the shift-login label flips it between 1 and 2.
     */
    private int loginRole = 1; // 1学生登录，2老师登录

    /**
     * 跳转到登陆界面动态路由
     *
     * @param context
     */
    public static void routeToLogin(Context context) {
        // Returns without opening anything when the context has no activity behind it.
        Activity activity = ContextUtil.getActivity(context);
        if (activity == null) {
            return;
        }
        Router.getInstance().open(activity, "/account/login");
    }

    /**
     * 开始登录界面
     *
     * @param activity 任意Activity
     */
    public static void startLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so login becomes the root of
        // a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * 路由到登录界面，当登录成功时，带request的code返回
     *
     * @param activity    Activity对象
     * @param requestCode 请求代码
     */
    public static void routeToLoginForResult(Activity activity, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/account/login"), params);
    }

    /**
     * 走起登录界面，当登录成功时，带request的code返回
     *
     * @param activity    Activity对象
     * @param requestCode 请求代码
     */
    public static void startLoginForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a login instance already in the task instead of
        // stacking a new one, and the intent is then delivered to onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "Login_Page", "页面进入");
        titleBarHelper = new DebugEnvHelper(this);
        return true;
    }

    @Override
    protected void getViews() {
        phoneInput = (InputPhoneNumberView) findViewById(R.id.vInputPhoneNumber);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        teacherOnlyView = (TextView) findViewById(R.id.tvTeacherOnly);
        loginTitleView = (TextView) findViewById(R.id.tvLoginTitle);
        shiftLoginView = (TextView) findViewById(R.id.tvShiftLogin);

        // The QQ button's listener is set here, not in registerListeners.
        findViewById(R.id.imvQQLogin).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        if (TalkApplication.isTeacher()) {
            mNavBar.setBackViewVisible(false);
        }
        // Vip flags can hide the whole third-party block and the role switch; switchRoleViews
        // applies the third-party flag again, so a role change can't reveal it.
        if (AppComponents.getVipInfo().isThirdLoginHidden()) {
            findViewById(R.id.vgThirdLogin).setVisibility(View.GONE);
        }
        if (AppComponents.getVipInfo().isShiftLoginHidden()) {
            shiftLoginView.setVisibility(View.GONE);
        }
        titleBarHelper.installEnvSwitcher(mNavBar);
        ThemeUtil.apply(this);
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.bnLogin).setOnClickListener(this);
        findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        findViewById(R.id.tvRegister).setOnClickListener(this);
        findViewById(R.id.imvWXLogin).setOnClickListener(this);
        shiftLoginView.setOnClickListener(this);
    }

    @Override
    @AutoClick
    public void onClick(View view) {
        ClickTracker.reportClick(view);
        int id = view.getId();
        if (id == R.id.tvRegister) {
            ShareReport.reportEvent(this, "Login_Page", "注册点击");
            // Register opens with request code 1. A RESULT_OK from it finishes login as an
            // existing user, while a result of 1 takes the new-user branch in onActivityResult.
            InputPhoneNumberActivity.openRegisterWithTrack(this, 1);
        } else if (id == R.id.bnLogin) {
            if (loginRole == 1) {
                ShareReport.reportEvent(this, "Login_Page", "学生登陆点击");
            } else {
                ShareReport.reportEvent(this, "Login_Page", "点击老师登陆");
            }
            doLogin();
        } else if (id == R.id.tvForgotPassword) {
            ShareReport.reportEvent(this, "Login_Page", "点击忘记密码");
            // Forgot password uses request code 2 and also finishes login on RESULT_OK.
            FindPasswordInputPhoneNumberActivity.openForResult(this, 2);
        } else if (R.id.imvQQLogin == id) {
            ShareReport.reportEvent(this, "Login_Page", "点击QQ登陆");
            AppComponents.getLoginHelper().login(this, ShareConfig.SharePlatform.kQQ, this, this);
        } else if (R.id.imvWXLogin == id) {
            // isWeChatLoginAvailable is true only on a tablet without WeChat installed; in that
            // case the QR flow runs instead of the app-to-app login.
            if (isWeChatLoginAvailable()) {
                showWeChatQrLogin();
            } else {
                ShareReport.reportEvent(this, "Login_Page", "点击微信登陆");
                AppComponents.getLoginHelper().login(this, ShareConfig.SharePlatform.kWeiXin, this, this);
            }
        } else if (R.id.tvShiftLogin == id) {
            // Teacher mode shows the teacher-only label and hides forgot password, register and
            // third-party login; switching back shows them again.
            if (loginRole == 1) {
                loginRole = 2;
                switchRoleViews(getString(R.string.read_teacher_login),
                        getString(R.string.read_for_students),
                        View.VISIBLE, View.GONE, View.GONE, View.GONE);
            } else {
                loginRole = 1;
                switchRoleViews(getString(R.string.read_student_login),
                        getString(R.string.read_for_teachers),
                        View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
            }
        }
    }

    /**
     * The int arguments are View visibility constants for the teacher-only label, forgot password,
     * register and the third-party block, in that order.
     */
    private void switchRoleViews(String title, String shiftTitle, int teacherOnly, int forgotPassword,
                                 int register, int loginThird) {
        loginTitleView.setText(title);
        shiftLoginView.setText(shiftTitle);
        teacherOnlyView.setVisibility(teacherOnly);
        findViewById(R.id.tvForgotPassword).setVisibility(forgotPassword);
        findViewById(R.id.tvRegister).setVisibility(register);
        findViewById(R.id.vgThirdLogin).setVisibility(loginThird);
        // Checked after the role's value is applied, so a vip-hidden third-party block stays
        // hidden in student mode too.
        if (AppComponents.getVipInfo().isThirdLoginHidden()) {
            findViewById(R.id.vgThirdLogin).setVisibility(View.GONE);
        }
    }

    /**
     * 登录
     */
    private void doLogin() {
        String phoneNumber = phoneInput.getPhoneNumber();
        String countryCode = phoneInput.getCountryCode();
        String password = passwordInput.getText().toString();

        // The phone is checked before the password, so when both are wrong only the phone error
        // shows and focus goes to the phone field.
        if (!PhoneUtil.isPhoneNumber(phoneNumber)) {
            ToastUtil.show(getString(R.string.tips_phone_invalid));
            phoneInput.requestFocus();
            return;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.show(getString(R.string.tips_input_password));
            passwordInput.requestFocus();
            return;
        }

        DisplayUtil.hideSoftInput(this);

        LoadingDialog.show(this, getString(R.string.login_activity_logging));
        AccountApi accountApi = AppComponents.getAccountApi();
        // The country code comes from the phone view and loginRole selects student or teacher
        // login; the answer comes back in onLoginResultWithBind.
        accountApi.requestLogin(countryCode, phoneNumber, password, loginRole, this);
    }

    private void showWeChatQrLogin() {
        // The dialog covers the QR request and is dismissed in onQrcode or onError.
        LoadingDialog.show(this);
        WechatQrLoginManager manager = new WechatQrLoginManager();
        manager.requestQrLogin(ShareConfig.getWeixinAppId(), new WechatQrLoginManager.QrLoginCallback() {
            @Override
            public void onQrcode(byte[] data) {
                // Request code 4 ties the QR screen's result to the code exchange in
                // onActivityResult.
                LoginQrCodeActivity.start(LoginActivity.this, data, 4);
                LoadingDialog.dismiss(LoginActivity.this);
            }

            @Override
            public void onError(String reason) {
                ToastUtil.showShort(reason);
                LoadingDialog.dismiss(LoginActivity.this);
                // Posted on the default EventBus so subscribers learn about the QR outcome.
                de.greenrobot.event.EventBus.getDefault().post(new EnumValue(LandingActivity.AuthResult.QR_AUTH_FAIL));
            }

            @Override
            public void onCode(String code) {
                // This must arrive before the QR screen returns RESULT_OK, because
                // onActivityResult sends whatever qrLoginToken holds at that moment.
                qrLoginToken = code;
                de.greenrobot.event.EventBus.getDefault().post(new EnumValue(LandingActivity.AuthResult.QR_AUTH_SUCC));
            }
        });
    }

    private boolean isWeChatLoginAvailable() {
        return DisplayUtil.isTablet(this) && !WeChatHelper.isWeChatInstalled(this);
    }

    private void finishWithLogin(boolean isNewUser) {
        Intent intent = new Intent();

        // Written only when the key is absent, so an existing value is never overwritten.
        if (!AppComponents.getPrefs().contains("first_login")) {
            AppComponents.getPrefs().edit().putBoolean("first_login", true).apply();
        }

        // Tags crash reports with the logged-in user's id.
        CrashReport.setUserId(Long.toString(AppComponents.getAccountManager().getUserId()));
        // Result 1 differs from RESULT_OK (-1) and marks a new user for the caller;
        // onActivityResult treats the same code as new-user when it comes back from other screens.
        if (isNewUser) {
            setResult(1, intent);
        } else {
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onPrepare() {
        // Called before a third-party login starts; onLoginResultWithBind dismisses the dialog.
        LoadingDialog.show(this, getString(R.string.login_activity_logging));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QR screen result: on RESULT_OK the stored code is exchanged for a login with this
        // activity as the callbacks; otherwise any loading dialog is dismissed.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                LoadingDialog.show(this);
                AppComponents.getLoginHelper().loginWithWxCode(qrLoginToken, this, this);
            } else {
                LoadingDialog.dismiss(this);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            finishWithLogin(false);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            finishWithLogin(false);
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Request code 1000 returns a picked country code in the CountryCode extra.
            phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
        } else if (resultCode == 1) {
            finishWithLogin(true);
        }
    }

    @Override
    public void onLoginResultWithBind(boolean succeed, int errType, String reason, boolean bNewUser) {
        LoadingDialog.dismiss(this);
        // Reports a role-specific success event, then finishes with the server's new-user flag.
        if (succeed) {
            if (loginRole == 1) {
                ShareReport.reportEvent(this, "Login_Page", "学生登陆成功");
            } else {
                ShareReport.reportEvent(this, "Login_Page", "老师登陆成功");
            }

            finishWithLogin(bNewUser);
        } else {
            ToastUtil.show(reason);
        }

        // Runs after both branches and depends only on qrLoginToken being non-empty.
        if (!TextUtils.isEmpty(qrLoginToken)) {
            ShareReport.reportEvent(this, "Login_Page", "扫码登录成功");
        }
    }

    @Override
    public void onLoginResult(boolean succeed, int errType, String reason) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_login;
    }
}
