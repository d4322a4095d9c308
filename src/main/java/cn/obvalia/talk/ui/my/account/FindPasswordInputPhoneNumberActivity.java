/*
 * First step of resetting a password. The user enters a phone number, and a valid number shows a
 * loading dialog and requests a reset-type verification code. onResult closes the dialog. On
 * success it packs the country code, phone and captcha details into a RegisterOption and opens the
 * code-entry screen under request code 28. onActivityResult handles two returns: 1000 from the
 * country picker (started by the phone view) updates the country code, and RESULT_OK from 28
 * closes this screen with RESULT_OK too.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.RegisterOption;

import com.alvevel.reading.R;
import com.alvevel.ui.style.PageStyle;

public class FindPasswordInputPhoneNumberActivity extends BaseActivity implements View.OnClickListener,
        VerifyCodeTask.VerifyCodeCallback {
    private Button nextButton;
    private InputPhoneNumberView phoneInput;

    public static void openForResult(Activity activity, int requestCode) {
        Params extras = new Params();
        extras.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/reset/passwd", extras);
    }

    public static void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FindPasswordInputPhoneNumberActivity.class);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_find_password_input_phone_number;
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
        PageStyle.apply(this);
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        if (v.getId() == R.id.bnNext) {
            // Validation uses the trimmed number from the view; an invalid number only shows a
            // toast and sends no request.
            if (PhoneUtil.isValidPhone(phoneInput.getPhoneNumber())) {
                LoadingDialog.show(this);
                requestVerifyCode();
            } else {
                ToastUtil.show("手机格式错误");
            }
        }
    }

    private void requestVerifyCode() {
        // The country code is read at send time, so any earlier pick from the country list is
        // included.
        AppComponents.getAccountApi().sendVerifyCode(phoneInput.getCountryCode(), phoneInput.getPhoneNumber(),
                VerifyCodeTask.VerifyType.kResetPassword, 0, "", this);
    }

    @Override
    public void onResult(boolean success, boolean needCaptcha, long captchaId, String captchaUrl, boolean needPictureCode, String message) {
        LoadingDialog.dismiss(this);
        if (success) {
            RegisterOption verifyCodeInfo = new RegisterOption(phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(), "", VerifyCodeTask.VerifyType.kResetPassword);
            // The captcha flag, id and URL returned with the result are carried to the code-entry
            // screen inside the option object.
            verifyCodeInfo.setPictureCode(needCaptcha, captchaId, captchaUrl);

            InputVerifyCodeActivity.startVerifyCodeActivity(this, verifyCodeInfo, 28);
        } else {
            ToastUtil.showLong(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK carries the extra, so a cancelled pick keeps the current code;
                // setCountryCode also ignores null or empty values.
                phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
            }
        } else if (requestCode == 28) {
            if (resultCode == Activity.RESULT_OK) {
                // Passing RESULT_OK upward reports the completed reset to this screen's caller;
                // any other result keeps the user here to try again.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
