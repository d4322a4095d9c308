/*
 * Last step of phone registration. It collects the avatar, gender, nickname, birthday and
 * password, then registers using the phone, country code and verification code received as extras.
 * Submit runs the checks in a fixed order and stops at the first failure with a toast. When all
 * pass, it sends RegisterParams with a loading dialog shown. onRegisterResult calls uploadPicture
 * when an avatar was picked. onResult then closes the dialog and finishes with RESULT_OK even on
 * failure, after showing the message. A cropped picture returns through onActivityResult to
 * onPictureCropped, which sets the preview and marks the avatar as chosen.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.RegisterParams;
import cn.cydevex.module.account.RegisterTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DateUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.avatar.AvatarPickActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.style.PageStyle;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;

import java.util.Date;

public class InputRegisterInfoActivity extends AvatarPickActivity implements View.OnClickListener,
        RegisterTask.RegisterCallback, SlideDateTimeListener {
    private static boolean registered;
    private TextView maleView;
    private TextView femaleView;
    private EditText nicknameEdit;
    private EditText birthdayEdit;
    private EditText passwordEdit;
    private View containerView;

    /**
     * Stored in epoch milliseconds. It starts at the current time, which checkBirthday treats as
     * "not chosen yet".
     */
    private long birthday;

    private String countryCode;
    private String verificationCode;
    private String phone;
    private ImageView avatarView;

    private boolean avatarSelected;

    /**
     * The extras keys used here are the same ones initData reads back from the intent.
     */
    public static void openRegisterInfo(Activity activity, String countryCode, String phone,
                                        String verificationCode, int requestCode) {
        Params extras = new Params();
        extras.put("countryCode", countryCode);
        extras.put("phone", phone);
        extras.put("VerificationCode", verificationCode);
        extras.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/register/info", extras);
    }

    public static void launch(Activity activity, String countryCode, String phone,
                              String verificationCode, int requestCode) {
        Intent intent = new Intent(activity, InputRegisterInfoActivity.class);
        intent.putExtra("VerificationCode", verificationCode);
        intent.putExtra("phone", phone);
        intent.putExtra("countryCode", countryCode);
        // Unlike the other launch helpers, there is no request-code check; the code goes straight
        // to startActivityForResult.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        super.initData();
        final Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        countryCode = intent.getStringExtra("countryCode");
        verificationCode = intent.getStringExtra("VerificationCode");

        birthday = System.currentTimeMillis();

        return true;
    }

    @Override
    protected void getViews() {
        avatarView = (ImageView) findViewById(R.id.ivSelectAvatar);
        maleView = (TextView) findViewById(R.id.tvMale);
        femaleView = (TextView) findViewById(R.id.tvFemale);
        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        birthdayEdit = (EditText) findViewById(R.id.etBirthday);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        containerView = findViewById(R.id.vgContainer);
    }

    @Override
    protected void initViews() {
        // The visible-password variation shows the typed characters instead of masking them.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nicknameEdit.setSingleLine();
        PageStyle.apply(this);
    }

    @Override
    protected void registerListeners() {
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
        containerView.setOnClickListener(this);
        findViewById(R.id.vgSelectAvatar).setOnClickListener(this);
        findViewById(R.id.bnSubmit).setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        // Focus also opens the picker, so reaching the field without a tap still shows it; the
        // click listener covers taps when the field already has focus.
        birthdayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showBirthdayPicker();
                }
            }
        });

        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.info("bytes: " + PhoneUtil.getByteLength(s.toString(), "GBK"));
                String newName = s.toString();
                boolean changed = false;
                // Trim the nickname to at most 16 bytes in GBK
                while (PhoneUtil.getByteLength(newName, "GBK") > 16) {
                    // One character at a time is removed from the end. In GBK a Chinese character
                    // takes 2 bytes and an ASCII letter takes 1, so nine Chinese characters (18
                    // bytes) drop to eight (16 bytes), and 17 letters drop to 16.
                    newName = newName.substring(0, newName.length() - 1);
                    changed = true;
                }

                if (changed) {
                    // setText triggers afterTextChanged again, but the shortened text fits within
                    // 16 bytes, so changed stays false and the chain stops. Moving the selection
                    // then puts the caret back at the end.
                    nicknameEdit.setText(newName);
                    nicknameEdit.setSelection(nicknameEdit.getText().length());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading dialog is up, so a registration or upload in progress
        // cannot be left by pressing back.
        if (LoadingDialog.isShowing(this)) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        int viewID = v.getId();
        if (viewID == R.id.tvMale) {
            maleView.setSelected(true);
            femaleView.setSelected(false);
        } else if (viewID == R.id.tvFemale) {
            femaleView.setSelected(true);
            maleView.setSelected(false);
        } else if (viewID == R.id.etBirthday) {
            showBirthdayPicker();
        } else if (viewID == R.id.bnSubmit) {
            // The && chain short-circuits, so only the first failing check shows its toast, in the
            // order avatar, gender, nickname, birthday, password.
            if (checkAvatar() &&
                    checkGender() &&
                    checkNickname() &&
                    checkBirthday() &&
                    checkPassword()) {
                submitRegister();
            }
        } else if (viewID == R.id.vgSelectAvatar) {
            selectPicture();
        } else if (viewID == R.id.vgContainer) {
            // Tapping the background container dismisses the keyboard.
            ActivityHelper.hideKeyboard(this);
        }
    }

    @Override
    public void onDateTimeSet(Date date, String s) {
        birthday = date.getTime();
        birthdayEdit.setText(DateUtil.format(birthday, "-"));
    }

    @Override
    public void onDateTimeCancel() {

    }

    private void showBirthdayPicker() {
        new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(this)
                .setInitialDate(new Date(birthday))
                .setMaxDate(new Date())
                .setMode(com.github.jjobes.slidedatetimepicker.SlideDateTimeDialogFragment.Mode.kDateOnly)
                .setIndicatorColor(getResources().getColor(R.color.main_green))
                .build()
                .show();
    }

    private void submitRegister() {
        LoadingDialog.show(this);

        RegisterParams params = new RegisterParams();

        params.phone = phone;
        params.area = countryCode;
        params.code = verificationCode;
        params.nickName = nicknameEdit.getText().toString().trim();
        params.password = passwordEdit.getText().toString();
        // Gender 1 is male and 2 is female; checkGender has already ensured that one of them is
        // selected.
        if (maleView.isSelected()) {
            params.gender = 1;
        } else if (femaleView.isSelected()) {
            params.gender = 2;
        }

        // Milliseconds become whole seconds in an int; for example, 86400000 ms becomes 86400.
        params.birthday = (int) (birthday / 1000);

        AppComponents.getAccountApi().register(params, this);
    }

    private boolean checkAvatar() {
        if (!avatarSelected) {
            ToastUtil.show(getString(R.string.tips_select_avatar));
        }

        return avatarSelected;
    }

    private boolean checkNickname() {
        final String nickname = nicknameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(nickname)) {
            return true;
        } else {
            Toast.makeText(this, getString(R.string.tips_input_nickname), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean checkBirthday() {
        final long current = System.currentTimeMillis();
        // A birthday still on today's date, which is the initial value, counts as not entered, so
        // explicitly picking today is rejected too.
        if (DateUtil.isSameDay(birthday, current)) {
            Toast.makeText(this, getString(R.string.tips_input_birthday), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    private boolean checkPassword() {
        final String password = passwordEdit.getText().toString();
        if (PhoneUtil.isValidPassword(password)) {
            return true;
        }

        // Passwords of 6 to 20 characters that still fail isValidPassword get the invalid-format
        // message; any other length, such as 4 characters, gets the length prompt.
        if (password.length() >= 6 && password.length() <= 20) {
            Toast.makeText(this, getString(R.string.tips_password_invalid), Toast.LENGTH_SHORT)
                    .show();
        } else {
            ToastUtil.show(getString(R.string.tips_password_length_limit_prompt));
        }

        return false;
    }

    private boolean checkGender() {
        if (maleView.isSelected() || femaleView.isSelected()) {
            return true;
        } else {
            Toast.makeText(this, getString(R.string.tips_select_gender), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onRegisterResult(boolean success, String message) {
        LoadingDialog.dismiss(this);
        if (success) {
            if (AppComponents.getPrefs().getBoolean("has_enter_as_visitor", false))
                ShareReport.reportEvent(this, "Visitor_Version", "注册成功");
            else
                ShareReport.reportEvent(this, "Login_Page", "注册成功");

            registered = true;
            // With an avatar picked, the activity stays open here after uploadPicture is called.
            if (avatarSelected) {
                uploadPicture();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResult(boolean success, String message) {
        LoadingDialog.dismiss(this);

        // A failure only shows the message; the screen still finishes with RESULT_OK either way.
        if (!success) {
            ToastUtil.show(message);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_register_info;
    }

    @Override
    protected void onPictureCropped(Bitmap bmp) {
        // A null bitmap leaves avatarSelected unchanged, so submitting still asks for an avatar.
        if (bmp != null) {
            bmp = DrawableLoader.createRoundBitmap(bmp, true);
            avatarView.setImageBitmap(bmp);
            avatarSelected = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 with RESULT_OK loads the crop file from the parent's cropFile and returns
        // without calling super. Other codes, and a cancelled 1001, go to the parent class.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                onPictureCropped(DrawableLoader.loadBitmap(cropFile.getPath(), 800));
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
