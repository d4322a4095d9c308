/*
 * Screen where the user enters a verification code requested for a phone number, in one of three
 * flows: register, reset password or change phone number. Launch extras carry the country code,
 * phone, password, flow type and optional picture-code state, and initData copies them into fields
 * that every later step reads. A code request goes through AccountApi and returns in onResult,
 * which may swap in a new picture code or start the 60-second resend countdown driven by
 * CountdownHandler. Submitting checks the code with CheckVerifyCodeTask, then uses the returned
 * token to open the next screen or change the phone number. A RESULT_OK from any of those ends
 * this screen with RESULT_OK too.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.module.account.AccountApi;
import cn.cydevex.module.account.CheckVerifyCodeTask;
import cn.cydevex.module.account.ModifyPhoneTask;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.RegisterOption;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.theme.ThemeUtil;

import java.lang.ref.WeakReference;

public class InputVerifyCodeActivity extends BaseActivity implements View.OnClickListener,
        VerifyCodeTask.VerifyCodeCallback, ModifyPhoneTask.PhoneCallback{

    private EditText codeInput;
    private TextView resendView;
    private TextView descView;
    private Button nextButton;
    /**
     * Wall-clock millis when the countdown last started; updateCountdown measures the 60-second
     * window from this value.
     */
    private long lastSendTime;
    private String desc;
    /**
     * Country code from the launch extras, not the typed verification code. submitVerifyCode
     * declares a local with the same name, so inside that method this value must be read as
     * this.code.
     */
    private String code;
    private String phone;

    private String password;
    private VerifyCodeTask.VerifyType verifyCodeType;
    private CountdownHandler countdownHandler;

    private View pictureCodeLayout;
    private ImageView pictureCodeImage;
    private EditText pictureCodeInput;
    /**
     * Whether a picture code must be entered before a code can be sent. It starts from the extras,
     * and onResult can switch it on, with refreshPictureCode then showing or hiding the
     * picture-code block.
     */
    private boolean needPictureCode;
    /**
     * Id of the picture code on screen, sent with every request. It is set to 0 when the image is
     * tapped, so any id in the next reply counts as new.
     */
    private long pictureCodeId;
    private String pictureCodeUrl;
    /**
     * True when the last request came from the resend label or the picture image, false after
     * Next; onResult uses it to choose which toast to show while a picture code is still needed.
     */
    private boolean resendClicked = false;

    /**
     * 跳转到登录验证码动态路由
     *
     * @param activity
     */
    public static void routeToVerifyCode(Activity activity, RegisterOption registerOption, int request) {
        // Passes the option object and the request code to the router as params under the
        // verify-code path; startVerifyCodeActivity is the path that builds the Intent directly.
        Params params = new Params();
        params.put("option", registerOption);
        params.put("request_code", request);
        Router.getInstance().open(activity, "/account/register/phone/verifycode", params);
    }

    /**
     * 开启获取验证码界面
     * @param activity Activity对象
     * @param object option对象
     */
    public static void startVerifyCodeActivity(Activity activity, Object object, int request){
        // An object that is not a RegisterOption is ignored, and nothing opens.
        if (object instanceof RegisterOption){
            RegisterOption info = (RegisterOption) object;
            Intent intent = new Intent(activity, InputVerifyCodeActivity.class);
            // The description is the format string filled with the phone number; initViews shows
            // it only when no picture code is needed.
            intent.putExtra("desc", String.format(activity.getResources().getString(R.string.format_send_verify_code_desc), info.getPhone()));
            intent.putExtra("phone", info.getPhone());
            intent.putExtra("code", info.getCountryCode());
            intent.putExtra("password", info.getPassword());
            // The flow type travels as its int value, and initData turns it back into a type with
            // fromValue.
            intent.putExtra("VerifyCodeType", info.getVerifyType().getValue());
            intent.putExtra("need_picture_code", info.isNeedPictureCode());
            intent.putExtra("picture_code_id", info.getPictureCodeId());
            intent.putExtra("picture_code_url", info.getPictureCodeUrl());

            // A request code above 0 makes the caller receive this screen's result; 0 or less
            // starts it without one.
            if (request > 0) activity.startActivityForResult(intent, request);
            else activity.startActivity(intent);
        }
    }

    @Override
    public void OnPhoneNumberModified(boolean succeed, String reason) {
        // Next was disabled while the phone change ran. Enabling it here lets the user retry after
        // a failure toast.
        nextButton.setEnabled(true);
        if (succeed) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            ToastUtil.showShort(reason);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // needPictureCode and resendView are read right after super.onCreate, so initData and
        // getViews must have run by then. Without a picture code the countdown starts at once, so
        // opening this screen counts as the send time. With a picture code, the label becomes the
        // send prompt instead.
        if (needPictureCode) {
            resendView.setText(R.string.send_v_code);
        } else {
            startCountdown();
        }
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        desc = intent.getStringExtra("desc");
        // A missing extra falls back to 0, which fromValue maps to whichever type owns that value.
        verifyCodeType = VerifyCodeTask.VerifyType.fromValue(intent.getIntExtra("VerifyCodeType", 0));
        phone = intent.getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        code = intent.getStringExtra("code");
        needPictureCode = intent.getBooleanExtra("need_picture_code", false);
        pictureCodeId = intent.getLongExtra("picture_code_id", 0);
        pictureCodeUrl = intent.getStringExtra("picture_code_url");

        // The handler is created here, before onCreate or onResult can call startCountdown,
        // because startCountdown posts to it.
        countdownHandler = new CountdownHandler(this);

        return true;
    }

    @Override
    protected void getViews() {

        codeInput = (EditText) findViewById(R.id.etVerifyCode);
        resendView = (TextView) findViewById(R.id.tvResend);
        descView = (TextView) findViewById(R.id.tvDesc);
        nextButton = (Button) findViewById(R.id.bnNext);
        pictureCodeLayout = findViewById(R.id.vgPictureCode);
        pictureCodeImage = (ImageView) findViewById(R.id.imvPictureCode);
        pictureCodeInput = (EditText) findViewById(R.id.etPictureCode);
    }

    @Override
    protected void initViews() {
        // Sets the picture-code block to match needPictureCode and loads the image URL from the
        // extras.
        refreshPictureCode();
        ThemeUtil.apply(this);

        // While a picture code is pending, the description stays blank; onResult fills it in once
        // a code has actually been sent.
        if (needPictureCode) {
            descView.setText("");
        } else {
            descView.setText(desc);
        }
    }

    private void refreshPictureCode() {
        // The typed picture code is cleared on every refresh because it belongs to the image being
        // replaced.
        pictureCodeInput.setText("");
        if (needPictureCode) {
            pictureCodeLayout.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(pictureCodeUrl, pictureCodeImage);
        } else {
            pictureCodeLayout.setVisibility(View.GONE);
            AppComponents.getImageLoader().loadImage("", pictureCodeImage);
        }
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.bnNext).setOnClickListener(this);
        findViewById(R.id.tvResend).setOnClickListener(this);
        pictureCodeImage.setOnClickListener(this);
    }

    private void startCountdown(){
        // The message is only queued, so lastSendTime below is set before handleMessage first
        // runs. The direct updateCountdown call disables the label and shows the full count at
        // once, without waiting for the queue.
        countdownHandler.sendEmptyMessageDelayed(Countdown, 0);
        lastSendTime = System.currentTimeMillis();
        updateCountdown();
    }

    private boolean updateCountdown(){
        long interval = 60;
        // Example: a countdown started 23.4 s ago gives 23 whole seconds, so 60 - 23 = 37 and the
        // label reads the resend text plus "(37)". From 60 s on, the result is 0 or less.
        long seconds = (System.currentTimeMillis() - lastSendTime) / 1000;

        seconds = interval - seconds;

        String body = getString(R.string.resend);
        // At zero the label becomes clickable again, and returning false tells the handler to stop
        // reposting.
        if (seconds <= 0){
            resendView.setClickable(true);
            resendView.setTextColor(getResources().getColor(R.color.white));
            resendView.setText(body);
            return false;
        }
        // While counting, the label can't be clicked, so no new request can start inside the
        // window. Returning true keeps the handler polling every 500 ms, so the shown seconds lag
        // by at most about half a second.
        resendView.setClickable(false);
        resendView.setTextColor(getResources().getColor(R.color.text_color_white_transparent));
        resendView.setText(body + "(" + seconds + ")");

        return true;
    }

    /**
     * Request codes for the two follow-up screens, matched in onActivityResult; Countdown is the
     * handler's message id.
     */
    private static final int ResultSubmitVerifyCode = 101;
    private static final int ResultGetRegisterInfo = 102;
    private static final int Countdown = 28;

    @Override
    @AutoClick
    public void onClick(View view) {
        ClickTracker.reportClick(view);
        switch (view.getId()) {
            case R.id.tvResend: {
                // When a picture code is required, no request is sent until something has been
                // typed in that field.
                if (needPictureCode && TextUtils.isEmpty(pictureCodeInput.getText())) {
                    ToastUtil.showShort(R.string.picture_code_hint);
                    return;
                }
                // Marks this as a user-started send, so if a picture code is still needed onResult
                // shows the hint toast rather than the error toast.
                resendClicked = true;
                LoadingDialog.show(this);
                requestVerifyCode();
            }
                break;
            case R.id.bnNext: {
                resendClicked = false;
                ShareReport.reportEvent(this, "Login_Page", "验证码下一步");
                submitVerifyCode();
            }
                break;

            case R.id.imvPictureCode:
                // Tapping the image asks for a new picture code. Id 0 and an empty answer go out
                // with the request, and onResult treats any non-zero returned id as a change and
                // reloads the image.
                resendClicked = true;
                pictureCodeId = 0;
                pictureCodeInput.setText("");
                requestVerifyCode();
                break;
            default:
                break;
        }
    }

    private void requestVerifyCode() {
        AccountApi accountApi = AppComponents.getAccountApi();
        // Every flow type passes the same country code, phone and picture-code values; a type
        // outside these three sends nothing.
        if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kResetPassword)) {
            accountApi.requestVerifyCode(code, phone, VerifyCodeTask.VerifyType.kResetPassword,
                    pictureCodeId, pictureCodeInput.getText().toString(), this);
        } else if(verifyCodeType.equals(VerifyCodeTask.VerifyType.kRegister)){
            accountApi.requestVerifyCode(code, phone, VerifyCodeTask.VerifyType.kRegister,
                    pictureCodeId, pictureCodeInput.getText().toString(), this);
        } else if(verifyCodeType.equals(VerifyCodeTask.VerifyType.kModifyPhoneNumber)) {
            accountApi.requestVerifyCode(code, phone, VerifyCodeTask.VerifyType.kModifyPhoneNumber,
                    pictureCodeId, pictureCodeInput.getText().toString(), this);
        }
    }

    private void submitVerifyCode(){
        // Same picture-code guard as the resend path.
        if (needPictureCode && TextUtils.isEmpty(pictureCodeInput.getText())) {
            ToastUtil.showShort(R.string.picture_code_hint);
            return;
        }

        // Next stays disabled until the check answers, so a second tap can't send a second check.
        nextButton.setEnabled(false);
        // This local hides the country-code field, which is why the task below gets this.code
        // first and the typed code third.
        String code = codeInput.getText().toString().trim();
        LoadingDialog.show(this);
        new CheckVerifyCodeTask(this.code, phone, code, verifyCodeType,new CheckVerifyCodeTask.CheckVerifyCodeCallback() {
            @Override
            public void onResult(boolean succeed, String token, boolean result, String errMsg) {
                LoadingDialog.dismiss(InputVerifyCodeActivity.this);
                nextButton.setEnabled(true);
                if (succeed){
                    // In every branch, the token returned by the check is what the next step is
                    // given.
                    if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kResetPassword)) {
                        SetPasswordActivity.routeToSetPassword(InputVerifyCodeActivity.this,
                                InputVerifyCodeActivity.this.code, phone, token, ResultSubmitVerifyCode);
                    } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kRegister)) {
                        InputRegisterInfoActivity.openRegisterInfo(
                                InputVerifyCodeActivity.this, InputVerifyCodeActivity.this.code,
                                phone, token, ResultGetRegisterInfo);
                    } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kModifyPhoneNumber)) {
                        // Disabled again because a second request is now running;
                        // OnPhoneNumberModified enables it again.
                        nextButton.setEnabled(false);
                        AppComponents.getAccountApi().modifyPhoneNumber(InputVerifyCodeActivity.this.code, phone,
                                password, token, InputVerifyCodeActivity.this);
                    }
                } else {
                    // If the server's message is empty, the generic wrong-code text is shown
                    // instead.
                    ToastUtil.show(TextUtils.isEmpty(errMsg)?
                            getString(R.string.tips_verify_code_error): errMsg);
                }
            }
        }).send();
    }

    @Override
    public void onResult(boolean succeed, boolean needPictureCode, long pictureCodeId,
                         String pictureCodeUrl, boolean phoneExist, String errMsg) {
        LoadingDialog.dismiss(this);

        if (succeed) {
            // The picture code is refreshed only when it becomes required, or when it stays
            // required but has a different id. Example: after an image tap pictureCodeId is 0, so
            // a reply with id 7 passes the second test and loads the new image. A reply that no
            // longer needs a picture code leaves these fields unchanged.
            if ((!this.needPictureCode && needPictureCode)
                    || (this.needPictureCode && needPictureCode && this.pictureCodeId != pictureCodeId)) {
                this.needPictureCode = needPictureCode;
                this.pictureCodeId = pictureCodeId;
                this.pictureCodeUrl = pictureCodeUrl;
                refreshPictureCode();
            }
            // No picture code is needed, so the code was sent: show the description and restart
            // the resend window.
            if (!needPictureCode) {
                descView.setText(desc);
                startCountdown();
            } else if (resendClicked) {
                ToastUtil.showShort(R.string.picture_code_hint);
            } else {
                ToastUtil.showShort(R.string.picture_code_error);
            }
        } else {
            ToastUtil.show(errMsg);
        }
    }

    /**
     * 当新窗口关闭时，判断是否要关闭当前窗口
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Both follow-up screens end this one on RESULT_OK, so the caller sees a single success;
        // any other result leaves the user here to retry.
        if (requestCode == ResultGetRegisterInfo) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == ResultSubmitVerifyCode) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_vertifycode;
    }

    /**
     * Holds the activity only weakly, so a queued delayed message doesn't keep a closed screen
     * reachable. Once the activity is gone, the message is dropped and the loop ends.
     */
    static class CountdownHandler extends Handler {
        final WeakReference<InputVerifyCodeActivity> activityRef;

        CountdownHandler(InputVerifyCodeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InputVerifyCodeActivity thiz = activityRef.get();
            if (null == thiz) {
                return;
            }

            switch (msg.what) {
                case Countdown: {
                    // Reposts itself every 500 ms for as long as updateCountdown reports time
                    // left.
                    if (thiz.updateCountdown()) {
                        sendEmptyMessageDelayed(Countdown, 500);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
