/*
 * Binds a phone number to an account or replaces an existing one. An empty old number from the
 * intent means binding: the password field is shown and validated. Otherwise the password field is
 * hidden and only the phone is checked. On Next, input is validated locally, a loading dialog is
 * shown and a verify-code request is sent with this screen as callback. On success onResult opens
 * the verify-code screen under request code 0x17, and an OK result from it is passed back to this
 * screen's caller and closes it. initData fills the texts that initViews and updateBindingHints
 * read, so it must run first.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.RegisterOption;
import cn.obvalia.talk.ui.widget.NavigationBar;

import com.alvevel.reading.R;

public class ModifyPhoneNumberActivity extends BaseActivity implements View.OnClickListener, VerifyCodeTask.VerifyCodeCallback {

    private InputPhoneNumberView phoneInput;
    private EditText passwordInput;
    private TextView descView;
    private TextView notBindView;
    private Button nextButton;

    /**
     * Identifies the verify-code screen's result in onActivityResult; it must differ from 1000,
     * which is the country-picker result.
     */
    private final int requestCode = 0x17;
    private String oldPhoneNumber;
    private String nextText;
    private String hintText;
    private String description;
    private String title;
    private boolean isThirdLoginBind;

    /**
     * Opens the route with type 0 and passes the old number under the key old_phone.
     */
    public static void navigateWithOldPhone(Activity activity, String oldPhone) {
        Params params = new Params();
        params.put("old_phone", oldPhone);
        Router.getInstance().open(activity, String.format("/account/modify/phone?type=%d", 0), params);
    }

    /**
     * Opens the same route with type 1 and passes the caller's request code as a parameter.
     */
    public static void navigateWithRequestCode(Activity activity, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/account/modify/phone?type=%d", 1), params);
    }

    public static void launch(Activity activity, String oldPhoneNumber, final int requestCode,
                              final int isThirdLoginBind) {
        Intent intent = new Intent(activity, ModifyPhoneNumberActivity.class);
        intent.putExtra("old_phone_number", oldPhoneNumber);
        // Only the value 1 sets the flag; any other value leaves it absent, and initData then
        // reads false.
        if (isThirdLoginBind == 1) {
            intent.putExtra("is_thrid_login_bind", true);
        }
        // A request code of 0 or less starts the screen without asking for a result, so the caller
        // gets no OK back.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        oldPhoneNumber = getIntent().getStringExtra("old_phone_number");
        isThirdLoginBind = getIntent().getBooleanExtra("is_thrid_login_bind", false);
        // A missing or empty old number selects the bind texts; any non-empty value selects the
        // change texts.
        if (TextUtils.isEmpty(oldPhoneNumber)) {
            hintText = getString(R.string.hint_input_phone_number);
            description = getString(R.string.bind_phone_number_prompt);
            title = getString(R.string.bind_phone_number);
        } else {
            hintText = getString(R.string.tips_input_new_phone);
            description = getString(R.string.modify_mobile_description);
            title = getString(R.string.tips_change_phone_number);
        }
        nextText = getString(R.string.next);
        return true;
    }

    private void updateBindingHints() {
        // In change mode the password row is hidden. In bind mode it is shown without its title,
        // with 10dp of right and bottom padding and a registration hint.
        if (!TextUtils.isEmpty(oldPhoneNumber)) {
            findViewById(R.id.vInputPassword).setVisibility(View.GONE);
        } else {
            findViewById(R.id.vInputPassword).setVisibility(View.VISIBLE);
            findViewById(R.id.tvPasswordTitle).setVisibility(View.GONE);
            passwordInput.setPadding(0, 0, DisplayUtil.dpToPx(10.0F, this), DisplayUtil.dpToPx(10.0F, this));
            passwordInput.setHint(getString(R.string.hint_input_password_register));
        }
        descView.setVisibility(View.VISIBLE);
        descView.setText(description);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_phone_number;
    }

    private void submitPhone(String phoneNumber) {
        // Phone is checked first; the password is checked only in bind mode, matching the field's
        // visibility.
        if (!PhoneUtil.isValidPhoneNumber(phoneNumber)) {
            ToastUtil.showToast(getString(R.string.tips_phone_invalid));
            return;
        }

        if (TextUtils.isEmpty(oldPhoneNumber)) {
            if (!PhoneUtil.isValidPassword(passwordInput.getText().toString())) {
                // Length outside 6 to 20 gives the length message. For example, 5 characters gives
                // the length prompt, while 8 characters that fail isValidPassword give the generic
                // invalid prompt.
                if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 20) {
                    ToastUtil.showToast(getString(R.string.tips_password_length_limit_prompt));
                } else {
                    ToastUtil.showToast(getString(R.string.tips_password_invalid));
                }
                return;
            }
        }

        // The dialog is closed in onResult, whatever the result.
        LoadingDialog.show(this);
        // The code is requested for the number read from phoneInput with its country code, which
        // is the same value onClick passes in.
        VerifyCodeTask task = new VerifyCodeTask(phoneInput.getCountryCode(), phoneInput.getPhoneNumber(), VerifyCodeTask.VerifyType.kModifyPhoneNumber, 0, "", this);
        task.send();
    }

    @Override
    protected void getViews() {
        // mNavBar is the inherited navigation bar field; initViews sets its texts.
        mNavBar = (NavigationBar) findViewById(R.id.navBar);
        phoneInput = (InputPhoneNumberView) findViewById(R.id.vInputPhoneNumber);
        nextButton = (Button) findViewById(R.id.bnNext);
        descView = (TextView) findViewById(R.id.tvDesc);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        notBindView = (TextView) findViewById(R.id.tvNotBind);
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
        notBindView.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // These login, third-party login and privacy views belong to the layout but are not used
        // on this screen.
        findViewById(R.id.tvLogin).setVisibility(View.GONE);
        findViewById(R.id.vgThirdLogin).setVisibility(View.GONE);
        findViewById(R.id.tvPrivacyPolicy).setVisibility(View.GONE);

        mNavBar.setLeftText(title);
        nextButton.setText(nextText);
        phoneInput.setHint(hintText);
        if (isThirdLoginBind) {
            notBindView.setVisibility(View.GONE);
            mNavBar.setRightText("");
        } else {
            notBindView.setVisibility(View.GONE);
            mNavBar.setRightText("");
        }

        // Runs last because it needs passwordInput and descView from getViews and description from
        // initData.
        updateBindingHints();
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        if (v.getId() == R.id.bnNext) {
            submitPhone(phoneInput.getPhoneNumber());
        } else if (v.getId() == R.id.tvNotBind) {
            // Leaving through this link reports OK, as though the step had finished.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResult(boolean isSuccess, boolean needPictureCode, long pictureCodeId,
                         String pictureCodeUrl, boolean sendByPhone, String errorMessage) {
        LoadingDialog.dismiss(this);
        if (isSuccess) {
            // The request carries what the verify-code screen needs: country code, phone, password
            // text and the verify type, plus picture-code details from the reply.
            RegisterOption request = new RegisterOption(phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(),
                    passwordInput.getText().toString(), VerifyCodeTask.VerifyType.kModifyPhoneNumber);
            request.setPictureCode(needPictureCode, pictureCodeId, pictureCodeUrl);
            InputVerifyCodeActivity.routeToVerifyCode(this, request, requestCode);
        } else {
            // On failure the screen stays open with the server's message, so the user can retry.
            ToastUtil.showToast(errorMessage);
        }
    }

    @Override
    public void onBackPressed() {
        // In third-party-login bind mode, going back also reports OK to the caller.
        if (isThirdLoginBind) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result from the verify-code screen closes this one; a cancel leaves it open
        // for another try.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (1000 == requestCode) {
            // Country picked from the country list
            if (resultCode == RESULT_OK) {
                // The country code is only applied when the picker returns OK.
                phoneInput.setCountryCode(intent.getStringExtra("CountryCode"));
            }
        }
    }

    /**
     * Left empty: initViews clears the right-hand text, so there is nothing to handle here.
     */
    @Override
    protected void onNavBarRightViewClick() {
    }
}
