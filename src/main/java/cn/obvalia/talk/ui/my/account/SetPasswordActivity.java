/*
 * Last step of setting a password. It receives the country code, phone and verification code
 * through extras, checks the entered password locally, then sends all four to the account API's
 * setPassword with this screen as callback. onResult shows a toast; on success it returns OK and
 * finishes, and on failure it leaves the screen open. An OK result from any screen started from
 * here is also passed back.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.FindPasswordTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.style.ScreenStyle;

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener,
        FindPasswordTask.FindPasswordCallback {

    private EditText passwordInput;
    private Button nextButton;

    private String verifyCode;
    private String phone;
    private String password;
    private String countryCode;

    /**
     * The route parameters use the same keys that initData reads, including the spelling
     * keyVeritifyCode, so the keys must change together.
     */
    public static void routeToSetPassword(Activity activity, String countryCode, String phone, String verifyCode,
                                          int requestCode) {
        Params params = new Params();
        params.put("keyPhone", phone);
        params.put("keyVeritifyCode", verifyCode);
        params.put("countryCode", countryCode);
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/register/setpasswd", params);
    }

    public static void launchSetPassword(Activity activity, String countryCode, String phone,
                                         String verifyCode, int requestCode) {
        // Puts the same extras as the route, but the caller's request code is used directly in
        // startActivityForResult.
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        intent.putExtra("keyPhone", phone);
        intent.putExtra("keyVeritifyCode", verifyCode);
        intent.putExtra("countryCode", countryCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        // Without extras it returns false before reading any field.
        if (null == getIntent().getExtras()) {
            return false;
        }

        phone = getIntent().getExtras().getString("keyPhone");
        countryCode = getIntent().getExtras().getString("countryCode");
        verifyCode = getIntent().getExtras().getString("keyVeritifyCode");
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_set_password;
    }


    @Override
    protected void getViews() {
        nextButton = (Button) findViewById(R.id.bnNext);
        passwordInput = (EditText) this.findViewById(R.id.etPassWord);
    }

    @Override
    protected void initViews() {
        // The text class combined with the password variation masks the input.
        passwordInput.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        ScreenStyle.apply(this);
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        if (v.getId() == R.id.bnNext) {
            String password = passwordInput.getText().toString();
            // The dialog is only shown after validation passes; onResult dismisses it.
            if (PhoneUtil.isValidPassword(password)) {
                LoadingDialog.show(this);
                submitRegistration();
            } else {
                // A null or short value is checked before the upper bound. For example, 4
                // characters or 21 characters both give the length prompt; 10 characters that fail
                // isValidPassword give the invalid prompt.
                if (password == null || password.length() < 6 || password.length() > 20) {
                    ToastUtil.showToast(getString(R.string.tips_password_length_limit_prompt));
                } else {
                    ToastUtil.showToast(getString(R.string.tips_password_invalid));
                }
                passwordInput.performClick();
            }
        }
    }

    private void submitRegistration() {
        // readPassword stores the untrimmed field text in password, which is the value passed to
        // setPassword.
        readPassword();
        AppComponents.getAccountApi().setPassword(countryCode, phone, verifyCode, password, this);
    }

    private String readPassword() {
        this.password = passwordInput.getText().toString();
        return password.trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is forwarded, whatever the request code, so this screen closes along with
        // the one it started.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResult(boolean isSuccess, String errMsg) {
        LoadingDialog.dismiss(this);
        if (isSuccess) {
            Toast.makeText(this, getString(R.string.tips_set_password_success), Toast.LENGTH_SHORT)
                    .show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.tips_set_password_error), Toast.LENGTH_SHORT).show();
        }
    }
}
