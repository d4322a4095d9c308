/*
 * Entry screen for phone registration that also offers QQ and WeChat login, the privacy page and a
 * switch to the login screen. A valid number sends a register-type verification code, and onResult
 * opens the code screen under request code 28 with the captcha details. Third-party login goes
 * through LoginHelper with this activity as both the pre-login and the login callback. onPrepare
 * shows a loading dialog, and onLoginResultWithBind closes it and finishes with RESULT_OK, or with
 * result 1 when bindPhone is set. Results from child screens are forwarded the same way, so the
 * caller receives either RESULT_OK or 1.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.LoginTask;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.RegisterOption;
import cn.obvalia.talk.ui.utils.LoginHelper;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.ui.style.PageStyle;

public class InputPhoneNumberActivity extends BaseActivity implements View.OnClickListener,
        VerifyCodeTask.VerifyCodeCallback, LoginTask.LoginCallbackWithBind, LoginHelper.PreLoginCallback {

    private Button nextButton;
    private InputPhoneNumberView phoneInput;

    /**
     * A context that does not resolve to an activity opens nothing.
     */
    public static void openRegister(Context context, int extFlags) {
        Activity actContext = ActivityUtils.getActivity(context);
        if (actContext == null) {
            return;
        }
        Params extras = new Params();
        extras.put("ext_flags", extFlags);
        Router.getInstance().open(actContext, "/account/register/phone", extras);
    }

    public static void openRegisterFromContext(Context context) {
        // A visitor triggers the register-page event only when the visitor-entry preference is
        // set; non-visitors trigger the login-page event instead.
        if (AppComponents.getAccountManager().isVisitor()) {
            if (AppComponents.getPrefs().getBoolean("has_enter_as_visitor", false))
                ShareReport.reportEvent(context, "Visitor_Version", "进入注册页面");
        }

        if (!AppComponents.getAccountManager().isVisitor()) {
            ShareReport.reportEvent(context, "Login_Page", "页面进入");

        }
        openRegister(context, 0);
    }

    /**
     * Unlike openRegisterFromContext, the visitor event here is sent without checking the
     * preference, and a request code is passed on.
     */
    public static void openRegisterWithTrack(Activity activity, int requestCode) {
        if (AppComponents.getAccountManager().isVisitor()) {
            ShareReport.reportEvent(activity, "Visitor_Version", "进入注册页面");
        } else {
            ShareReport.reportEvent(activity, "Login_Page", "页面进入");
        }
        Params extras = new Params();
        extras.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/register/phone", extras);
    }

    public static void launch(Activity activity, int extFlags, int requestCode) {
        Intent intent = new Intent(activity, InputPhoneNumberActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance in the task and removes
        // the screens above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extra flags are added on top of the two above, not in place of them; zero or a negative
        // value adds nothing.
        if (extFlags > 0) {
            intent.addFlags(extFlags);
        }

        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_phone_number;
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void getViews() {
        nextButton = (Button) findViewById(R.id.bnNext);
        phoneInput = (InputPhoneNumberView) findViewById(R.id.vInputPhoneNumber);
    }

    @Override
    protected void initViews() {
        // The shared layout has a password field, which is hidden because this screen asks only
        // for a phone number.
        findViewById(R.id.vInputPassword).setVisibility(View.GONE);
        // The third-party login group is hidden when the app mode is 2 or the user is a VIP.
        if (TalkApplication.getAppMode() == 2
                || AppComponents.getVipInfo().isVip()) {
            findViewById(R.id.vgThirdLogin).setVisibility(View.GONE);
        }
        PageStyle.apply(this);
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
        findViewById(R.id.imvWXLogin).setOnClickListener(this);
        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.imvQQLogin).setOnClickListener(this);
        findViewById(R.id.tvLogin).setOnClickListener(this);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        int viewID = v.getId();
        if (viewID == R.id.bnNext) {
            ShareReport.reportEvent(this, "Login_Page", "手机号下一步");
            submitPhone();
        } else if (R.id.imvQQLogin == viewID) {
            AppComponents.getLoginHelper().thirdPartyLogin(this, ShareConfig.SharePlatform.kQQ, this, this);
            ShareReport.reportEvent(this,"Login_Page", "点击QQ登陆");

        } else if (R.id.imvWXLogin == viewID) {
            //微信登陆
            AppComponents.getLoginHelper().thirdPartyLogin(this, ShareConfig.SharePlatform.kWeiXin, this, this);
            ShareReport.reportEvent(this, "Login_Page","点击微信登陆");

        } else if (R.id.tvPrivacyPolicy == viewID) {
            WebViewActivity.open(this, WebPage.kPrivacyPolicy.getUrl());
        } else if (R.id.tvLogin == viewID) {
            // Request code 1 falls into the forwarding branch of onActivityResult, so a successful
            // login also closes this screen.
            LoginActivity.routeToLoginForResult(this, 1);
        }
    }

    private void submitPhone() {
        final String phone = phoneInput.getPhoneNumber();
        final String countryID = phoneInput.getCountryCode();

        if (PhoneUtil.isValidPhone(phone)) {
            // The keyboard is hidden before the loading dialog appears so the dialog is not partly
            // covered.
            DisplayUtil.hideSoftInput(this);
            LoadingDialog.show(this);
            AppComponents.getAccountApi().sendVerifyCode(countryID, phone,
                    VerifyCodeTask.VerifyType.kRegister, 0, "", this);
        } else {
            ToastUtil.show(getString(R.string.tips_phone_invalid));
        }
    }

    private void finishWithResult(boolean bindPhoneForSNSLogin) {
        if (bindPhoneForSNSLogin) {
            // Result 1 marks a login that still needs a phone bound, following the bindPhone flag;
            // RESULT_OK marks a plain success.
            setResult(1);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onPrepare() {
        String tips = getString(R.string.login_activity_logging);
        LoadingDialog.show(this, tips);
    }

    @Override
    public void onLoginResult(boolean succeeded, int type, String message) {

    }

    @Override
    public void onResult(boolean success, boolean needCaptcha, long captchaId, String captchaUrl, boolean needPictureCode, String message) {
        LoadingDialog.dismiss(this);

        if (success) {
            RegisterOption verifyCodeInfo = new RegisterOption(phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(), "", VerifyCodeTask.VerifyType.kRegister);
            verifyCodeInfo.setPictureCode(needCaptcha, captchaId, captchaUrl);

            InputVerifyCodeActivity.startVerifyCodeActivity(this, verifyCodeInfo, 28);
        } else {
            ToastUtil.showLong(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code the phone view uses when it opens the country picker.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
            }
        } else {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }

    @Override
    public void onLoginResultWithBind(boolean success, int type, String message, boolean bindPhone) {
        // This closes the dialog shown in onPrepare, whatever the outcome.
        LoadingDialog.dismiss(this);
        if (success) {
            finishWithResult(bindPhone);
        } else {
            ToastUtil.show(message);
        }
    }
}
