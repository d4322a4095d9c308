/*
 * Entry screen for signing in or registering. It animates the button group and slogan in, sizes
 * the background for the orientation, and routes clicks to phone login, registration, WeChat app
 * login or WeChat QR-code login. Results come back through onActivityResult and the login
 * callbacks, which either open MainActivity and finish or move on to the phone-number change
 * screen. The QR path has three steps: startWxQrLogin gets an image and opens LoginQrCodeActivity
 * with request code 4; the QR callback stores authCode and posts an event that closes that screen
 * with RESULT_OK; onActivityResult then logs in with authCode. The slogan follows the online
 * config, whose listener is added in registerListeners and removed in onDestroy.
 */
package com.alvevel.reading.app.landing.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.module.account.LoginTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.common.track.OnlineConfig;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.my.account.ModifyPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.LoginHelper;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.WechatQrLoginManager;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 登录启动页，包括从登录、注册启动页跳转登录之后的页面跳转操作
 */
public class LandingActivity extends BaseActivity implements View.OnClickListener, LoginTask.LoginCallbackWithBind, OnlineConfig.ConfigListener, LoginHelper.PreLoginCallback {

    /**
     * Event payloads posted on EventBus by the QR callback; LoginQrCodeActivity finishes on either
     * one but sets RESULT_OK only for QR_AUTH_SUCC.
     */
    public enum AuthResult {
        QR_AUTH_SUCC,
        QR_AUTH_FAIL
    }

    public static void navigateTo(Activity activity) {
        Router.getInstance().open(activity, "/account/landing");
    }

    /**
     * 公用启动页面的方法
     *
     * @param activity 当前Activity
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LandingActivity.class);
        activity.startActivity(intent);
    }

    private TextView loginBtn;
    private TextView wxLoginBtn;
    private TextView registerBtn;
    private TextView sloganText;
    private ImageView bgImage;
    private View buttonsLayout;
    /**
     * WeChat code from the QR flow. It is set in onCode, used by the request-code-4 result, and
     * cleared after every bound login result, so it also marks whether that result came from a
     * scan.
     */
    private String authCode;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_app_landing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShareReport.reportEvent(this, "Login_Page", "页面进入");

        startEntryAnimations();
    }

    private void startEntryAnimations() {

        // Drop distance is about 7% of screen height plus 20dp; for example, a 1920px screen at
        // density 3 gives 135.7 + 60 ≈ 195.7px.
        float tyOfButtons = (DisplayUtil.getScreenHeight(this) * 0.07066381f) + DisplayUtil.dpToPx(20.0f, this);

        View vgButtons = findViewById(R.id.vgButtons);
        //按钮层先下移tyOfButtons，再弹跳回原位
        vgButtons.setTranslationY(tyOfButtons);
        // Keyframes overshoot the rest position and settle with shrinking swings. With 195.7px the
        // path is 195.7, -39.1, 39.1, -19.6, 19.6, 0, over one second after a one-second delay.
        ObjectAnimator vgButtonsTrans = ObjectAnimator.ofFloat(vgButtons, "translationY",
                tyOfButtons,
                -tyOfButtons * 0.2f,
                tyOfButtons * 0.2f,//浮动1
                -tyOfButtons * 0.1f,
                tyOfButtons * 0.1f,//浮动2
                0
        );

        vgButtonsTrans.setDuration(1000).setInterpolator(new AccelerateDecelerateInterpolator());
        vgButtonsTrans.setStartDelay(1000);
        vgButtonsTrans.start();

        // Same view as loginBtn. The three buttons fade in over 500ms, starting together with the
        // slide, so they reach full opacity halfway through the bounce.
        View loginButton = findViewById(R.id.loginButton);
        loginButton.setAlpha(0.0f);
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(loginButton, "alpha", 0.f, 1f);
        alpha1.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        alpha1.setStartDelay(1000);
        alpha1.start();

        // registerBtn and wxLoginBtn are read here from onCreate, so getViews must already have
        // assigned them during super.onCreate or this throws a NullPointerException.
        registerBtn.setAlpha(0.0f);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(registerBtn, "alpha", 0.f, 1f);
        alpha2.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        alpha2.setStartDelay(1000);
        alpha2.start();

        wxLoginBtn.setAlpha(0.0f);
        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(wxLoginBtn, "alpha", 0.f, 1f);
        alpha3.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        alpha3.setStartDelay(1000);
        alpha3.start();

    }

    @Override
    protected void getViews() {
        loginBtn = (TextView) findViewById(R.id.loginButton);
        wxLoginBtn = (TextView) findViewById(R.id.tvWxLogin);
        registerBtn = (TextView) findViewById(R.id.registerButton);
        sloganText = (TextView) findViewById(R.id.textSlogan);
        bgImage = (ImageView) findViewById(R.id.imvBg);
        buttonsLayout = findViewById(R.id.vgButtons);
    }

    /**
     * Runs on creation and on every configuration change. It picks one of three backgrounds and
     * the share of parent width the button group takes: 0.7 in portrait and 0.4 in landscape when
     * canLandscape is true, otherwise 1.0.
     */
    private void updateBackground() {
        try {
            if (canLandscape()) {
                if (DisplayUtil.isPortrait(this)) {
                    bgImage.setImageResource(R.drawable.landing_bg_big);
                    ((ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams()).matchConstraintPercentWidth = 0.7f;
                } else {
                    bgImage.setImageResource(R.drawable.landing_bg_land);
                    ((ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams()).matchConstraintPercentWidth = 0.4f;
                }
            } else {
                bgImage.setImageResource(R.drawable.landing_bg);
                ((ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams()).matchConstraintPercentWidth = 1.0f;
            }

        } catch (OutOfMemoryError error) {
            // If decoding the background runs out of memory, the image is cleared and the root
            // shows a plain colour instead, so the screen still opens.
            bgImage.setImageBitmap(null);
            mRootView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.main_blue));
        }
    }

    @Override
    protected void initViews() {
        // With WeChat login hidden, the button group moves lower through a vertical bias of 0.85
        // and the WeChat button is removed from the layout.
        if (AppComponents.getVipInfo().isWxLoginHidden()) {
            ((ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams()).verticalBias = 0.85f;
            wxLoginBtn.setVisibility(View.GONE);
        }
        // On a tablet without WeChat installed the same button starts QR login, so its label
        // changes to match.
        if (isWxLoginAvailable()) {
            wxLoginBtn.setText(R.string.wx_qr_login_title);
        }
        loginBtn.getPaint().setFakeBoldText(true);
        registerBtn.getPaint().setFakeBoldText(true);
        updateBackground();
        updateSlogan();
    }


    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void registerListeners() {
        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        wxLoginBtn.setOnClickListener(this);
        AppComponents.getOnlineConfig().addListener(this);
    }

    private Animator sloganAnimator;

    private void updateSlogan() {
        // When the slogan feature is off, the text keeps whatever the layout gives it.
        if (!AppComponents.getVipInfo().isSloganEnabled()) {
            return;
        }
        String slogan = String.valueOf(AppComponents.getOnlineConfig().getString("registration_page_slogan_android"));
        // Text is set before the empty check so an empty config value clears an earlier slogan.
        sloganText.setText(slogan);
        if (TextUtils.isEmpty(slogan)) {
            return;
        }

        // While a fade is running, new text shows at once but no second fade starts. The end
        // callback clears sloganAnimator so a later config change can fade again.
        if (sloganAnimator != null) {
            return;
        }

        sloganText.setAlpha(0);
        sloganAnimator = ObjectAnimator.ofFloat(sloganText, "alpha", 0.f, 1.f);
        sloganAnimator.setDuration(2000);
        sloganAnimator.start();
        sloganAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                sloganAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onConfigChanged() {
        updateSlogan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in registerListeners, taking this activity out of the online
        // config's listeners when it is destroyed.
        AppComponents.getOnlineConfig().removeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBackground();
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        int id = v.getId();
        // Request codes 2 (login) and 1 (register) both land in the general branch of
        // onActivityResult.
        if (R.id.loginButton == id) {
            ShareReport.reportEvent(this, "Login_Page", "首页点击登陆");
            LoginActivity.routeToLoginForResult(this, 2);
        } else if (R.id.registerButton == id) {
            ShareReport.reportEvent(this, "Login_Page", "首页点击注册");
            InputPhoneNumberActivity.openRegisterWithTrack(this, 1);
        } else if (R.id.tvWxLogin == id) {
            // Tablets without WeChat use the QR flow. Otherwise the WeChat app login runs with
            // this activity as both the pre-login and the result callback, so onPrepare shows the
            // loading dialog and onLoginResultWithBind finishes the flow.
            if (isWxLoginAvailable()) {
                startWxQrLogin();
            } else {
                ShareReport.reportEvent(this, "Login_Page", "启动页微信登陆点击");
                AppComponents.getLoginHelper().thirdPartyLogin(this, ShareConfig.SharePlatform.kWeiXin, this, this);
            }
        }
    }

    /**
     * The loading dialog stays up from here until a QR image arrives or an error occurs; the later
     * login shows its own.
     */
    private void startWxQrLogin() {
        LoadingDialog.show(this);
        new WechatQrLoginManager().requestQrLogin(ShareConfig.getWeixinAppId(), new WechatQrLoginManager.QrLoginCallback() {
            @Override
            public void onQrcode(byte[] img) {
                // Request code 4 must match the check in onActivityResult.
                LoginQrCodeActivity.start(LandingActivity.this, img, 4);
                LoadingDialog.dismiss(LandingActivity.this);
            }

            @Override
            public void onError(String msg) {
                ToastUtil.showLong(msg);
                LoadingDialog.dismiss(LandingActivity.this);
                // Posting QR_AUTH_FAIL closes LoginQrCodeActivity without RESULT_OK, which reaches
                // onActivityResult as a non-OK result for code 4.
                de.greenrobot.event.EventBus.getDefault().post(new EnumValue(AuthResult.QR_AUTH_FAIL));
            }

            @Override
            public void onCode(String code) {
                // authCode is stored before the success event so it is already set when the QR
                // screen's RESULT_OK result arrives.
                authCode = code;
                de.greenrobot.event.EventBus.getDefault().post(new EnumValue(AuthResult.QR_AUTH_SUCC));
            }
        });
    }

    private boolean isWxLoginAvailable() {
        // True only on a tablet without WeChat installed.
        return DisplayUtil.isPad(this) && !WeChatHelper.isWeChatInstalled(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 is the QR screen. OK means the scan was authorised, so login runs with the stored
        // authCode and reports through onLoginResultWithBind; any other result just closes the
        // loading dialog.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                LoadingDialog.show(this);
                //扫码授权成功后用authCode登录
                AppComponents.getLoginHelper().loginWithWxCode(authCode, this, this);

            } else {
                LoadingDialog.dismiss(this);
            }

        } else {
            //resultCode为1时跳转修改手机号
            if (resultCode == Activity.RESULT_OK) {
                // Any other request code (login 2, register 1, phone change 3) that returns OK
                // ends at the main screen and closes this one.
                MainActivity.launcher.open(this);
                finish();
            } else if (resultCode == 1) {
                ModifyPhoneNumberActivity.navigateWithRequestCode(this, 3);
            }
        }
    }

    /*
    登陆成功以后的跳转，参数为true时去修改手机号，为false时进入首页
     */
    private void onLoginDone(boolean succ) {
        // The flag is written only once, so its presence marks that a login has completed before.
        if (!AppComponents.getPrefs().contains("first_login")) {
            AppComponents.getPrefs().edit().putBoolean("first_login", true).apply();
        }
        CrashReport.setUserId(Long.toString(AppComponents.getAccountManager().getUserId()));
        if (!succ) {
            MainActivity.launcher.open(this);
            finish();
        } else {
            // This activity stays open, so the phone-change result for request code 3 comes back
            // to onActivityResult.
            ModifyPhoneNumberActivity.navigateWithRequestCode(this, 3);
        }
    }

    @Override
    public void onPrepare() {
        LoadingDialog.showWithMessage(this, getString(R.string.login_activity_logging));
    }

    @Override
    public void onLoginResultWithBind(boolean succ, int type, String error, boolean needBind) {
        LoadingDialog.dismiss(this);
        if (succ) {
            // needBind decides the next screen: true goes to phone-number change, false to the
            // main screen.
            onLoginDone(needBind);
        } else {
            ToastUtil.show(error);
        }
        // authCode is set only by the QR flow, so a non-empty value marks this login as a scan
        // login.
        if (succ && !TextUtils.isEmpty(authCode)) {
            //说明当前绑定的为扫描绑定
            ShareReport.reportEvent(this, "Login_Page", "扫码登录成功");
        }
        // Cleared after each result so a later app or phone login is not counted as a scan.
        authCode = null;
    }

    @Override
    public void onLoginResult(boolean succ, int type, String error) {

    }
}
