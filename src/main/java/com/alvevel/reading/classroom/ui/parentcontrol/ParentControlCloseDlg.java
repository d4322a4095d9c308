/*
 * A dialog view that turns parent control off after phone verification: the user enters a phone
 * number, asks for a code, then confirms it. getCode splits the phone field into countryCode and
 * phone, sends a VerifyCodeTask and starts the 30-second countdownTask on the get-code button.
 * checkCode sends a CheckVerifyCodeTask built from those stored values, so the code is checked
 * against the number last used to request one. Each task reports back through one of the two
 * onResult overloads, which clear the matching request field so a new request can be made.
 * Requests still pending are cancelled when the view leaves the window.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import cn.cydevex.module.account.CheckVerifyCodeTask;
import cn.cydevex.module.account.VerifyCodeTask;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassControl;
import com.alvevel.ui.widgets.NewStandardDlg;

/**
 * Dialog 关闭家长控制
 */

public class ParentControlCloseDlg extends NewStandardDlg implements CheckVerifyCodeTask.CheckVerifyCodeCallback, VerifyCodeTask.VerifyCodeCallback {
    @BindView(R.id.text_phone)
    EditText textPhone;
    @BindView(R.id.text_code)
    EditText textCode;
    @BindView(R.id.text_get_code)
    TextView textGetCode;
    @BindView(R.id.text_confirm)
    TextView textConfirm;

    /**
     * Non-null while a request is in flight; getCode and checkCode send only when their field is
     * null, and the matching onResult sets it back to null.
     */
    private VerifyCodeTask codeRequest;
    private CheckVerifyCodeTask checkRequest;

    /**
     * Countdown length in seconds; countdown counts ticks from 0 up to this value, and the button
     * shows the difference.
     */
    private final int waitSeconds = 30;
    private int countdown = 0;

    /**
     * Each run shows waitSeconds - countdown, then either reposts itself one second later and
     * increments countdown, or, once countdown reaches 30, resets the button. Trace: the first run
     * shows 30 with countdown 0; the 31st run shows 0, finds countdown == 30 and re-enables the
     * button, so about 30 seconds pass. Removing pending callbacks before posting keeps only one
     * tick queued on textGetCode.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            showGetCodeCountdown();
            if (countdown < waitSeconds) {
                textGetCode.removeCallbacks(countdownTask);
                textGetCode.postDelayed(countdownTask, 1000);
                countdown++;
            } else {
                countdown = 0;
                resetGetCodeButton();
            }
        }
    };

    /**
     * Used when the phone field has no "-" prefix; a "code-number" entry in getCode replaces it,
     * and the new value stays for later requests.
     */
    private String countryCode = "86";
    private String phone = "";

    private CloseListener listener;

    public interface CloseListener {
        void onClosed();
    }

    public ParentControlCloseDlg(@NonNull Context context) {
        super(context);
    }

    public ParentControlCloseDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentControlCloseDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void getView() {
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds and adds a new dialog on the given activity, carrying over only the listener;
        // typed text and countdown state are not copied.
        show(activity, listener);
    }

    public static void show(Activity activity, CloseListener listener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // A child activity, one that has a parent, hosts the dialog in its parent's root view.
        activity = activity.getParent() != null ? activity.getParent() : activity;
        ViewGroup container = ActivityHelper.getRootView(activity);
        if (container == null) {
            return;
        }
        // The layout's root element must be this class, since the inflated view is cast to it; it
        // is inflated with attachToRoot false and then added to container explicitly.
        ParentControlCloseDlg dlg = (ParentControlCloseDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_parent_control_close, container, false);
        container.addView(dlg);
        dlg.setListener(listener);
        dlg.setDimissOnTouch(false);
    }

    @OnClick
    public void getCode() {
        // Example: "852-61234567" gives countryCode "852" and phone "61234567", while
        // "13800000000" sets only phone and keeps the current countryCode. Input with more than
        // one "-" sets neither, so phone keeps its previous value, which starts as "".
        String[] strings = textPhone.getText().toString().split("-");
        if (strings.length == 1) {
            phone = strings[0];
        }

        if (strings.length == 2) {
            countryCode = strings[0];
            phone = strings[1];
        }

        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(R.string.parent_control_close_phone_hint);
            return;
        }

        if (!PhoneUtil.isValidPhone(phone)) {
            ToastUtil.show(R.string.tips_phone_invalid);
            return;
        }

        // The countdown starts as soon as the request is sent, not on success; a failed send
        // resets the button in onResult.
        if (codeRequest == null) {
            codeRequest = new VerifyCodeTask(countryCode, phone, VerifyCodeTask.VerifyType.kCloseParentControl, 0, "", this);
            codeRequest.send();
            textGetCode.post(countdownTask);
        }
    }

    @OnTextChanged
    public void onTextChange() {
        // Confirm is enabled only while both the phone and code fields have text; the binding
        // calls this after edits to either field.
        String phone = textPhone.getText().toString();
        String code = textCode.getText().toString();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
            textConfirm.setBackgroundResource(R.drawable.bg_corner_blue_22);
            textConfirm.setEnabled(true);
        } else {
            textConfirm.setBackgroundResource(R.drawable.bg_corner_dark_gray_22);
            textConfirm.setEnabled(false);
        }
    }

    @OnClick
    public void checkCode() {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity == null) {
            return;
        }

        String code = textCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(R.string.parent_control_close_code_hint);
            return;
        }

        // Uses the countryCode and phone stored by the last getCode call rather than re-reading
        // the phone field. The loading dialog shown here is dismissed in the check-result
        // callback.
        if (checkRequest == null) {
            checkRequest = new CheckVerifyCodeTask(countryCode, phone, code, VerifyCodeTask.VerifyType.kCloseParentControl, this);
            LoadingDialog.show(activity);
            checkRequest.send();
        }
    }

    private void showGetCodeCountdown() {
        textGetCode.setText(getContext().getString(R.string.parent_control_close_wait_code, waitSeconds - countdown));
        textGetCode.setBackgroundResource(R.drawable.bg_corner_dark_gray_22);
        textGetCode.setEnabled(false);
    }

    private void resetGetCodeButton() {
        textGetCode.setText(getContext().getString(R.string.parent_control_close_get_code));
        textGetCode.setBackgroundResource(R.drawable.bg_corner_blue_22);
        textGetCode.setEnabled(true);
        removeCallbacks(countdownTask);
        countdown = 0;
    }

    private void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Result of the code request. On success the countdown keeps running; on failure the error is
     * shown and the button is re-enabled at once.
     */
    @Override
    public void onResult(boolean succeed, boolean accountExisted, long uid, String token, boolean needRegister, String errReason) {
        if (succeed) {
            ToastUtil.show(R.string.parent_control_code_send);
        } else {
            ToastUtil.show(errReason);
            resetGetCodeButton();
        }

        // Cleared on either outcome so another code can be requested once the button is enabled
        // again.
        codeRequest = null;
    }

    @Override
    public void onResult(boolean succeed, String verifyId, boolean correct, String errReason) {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity == null) {
            return;
        }
        LoadingDialog.dismiss(activity);
        // Clearing checkRequest lets checkCode send a new check after a failed one.
        checkRequest = null;
        // Only a delivered and correct check closes parent control. The listener runs before the
        // password is cleared and the dialog dismissed. CheckVerifyCodeTask reports a correct code
        // as its first value; its third (read here as "correct") is whether a captcha is needed,
        // so requiring it too kept a correct code from ever closing parent control.
        if (succeed) {
            if (listener != null) {
                listener.onClosed();
            }
            ClassControl.getInstance().clearPassword();
            dismiss();
        } else {
            ToastUtil.show(errReason);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any request still in flight when the dialog leaves the window.
        if (codeRequest != null) {
            codeRequest.cancel();
        }

        if (checkRequest != null) {
            checkRequest.cancel();
        }
    }
}
