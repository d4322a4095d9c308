/*
 * A four-digit PIN entry view: one EditText receives the keystrokes while four TextViews show the
 * digits entered so far. The EditText always holds a single placeholder space with the cursor
 * after it. This lets onEdit tell a typed character (text of length 2) from a backspace (empty
 * text) before it restores the placeholder. Digits collect in password; the listener gets
 * onPasswordComplete when the fourth digit arrives, onPasswordIncomplete when a full entry loses a
 * digit, and onPasswordConfirm on the keyboard's Done action.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;

import com.alvevel.reading.R;

import java.util.List;

/**
 * 输入密码组件
 */

public class PasswordInputView extends ConstraintLayout {
    @BindView(R.id.edit)
    EditText edit;
    @BindViews({R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4})
    List<TextView> mShowTextviews;

    private InputListener listener;

    /**
     * Digits entered so far; its length is the index of the next TextView to fill, in the order
     * text_1 to text_4.
     */
    private String password = "";
    private String placeholder = " ";

    public interface InputListener {
        void onPasswordComplete(String password);
        void onPasswordConfirm(String password);
        void onPasswordIncomplete();
    }

    public PasswordInputView(Context context) {
        super(context);
        init();
    }

    public PasswordInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_password_input, this, true);
        // Binding must come before resetEditText, which uses edit; the placeholder is set before
        // any typing so the first keystroke produces the two-character text onEdit expects.
        ButterKnife.bind(this, view);
        resetEditText();
    }

    public void showKeyboard() {
        DisplayUtil.showSoftInput(edit, getContext());
    }

    public void hideKeyboard() {
        // Needs the view's context to be an Activity; otherwise the cast throws
        // ClassCastException.
        DisplayUtil.hideSoftInput((Activity) getContext());
    }

    public void setInputListener(InputListener listener) {
        this.listener = listener;
    }

    @OnTextChanged
    void onEdit(CharSequence s, int start, int before, int count) {
        // Backspace removed the placeholder. Example: with password "1234" the listener gets
        // onPasswordIncomplete, text_4 is cleared and password becomes "123"; with an empty
        // password only the placeholder is restored.
        if (s.length() == 0) {//按下删除键
            if (password.length() > 0) {
                if (password.length() == 4 && listener != null) {
                    listener.onPasswordIncomplete();
                }
                mShowTextviews.get(password.length() - 1).setText("");
                password = password.substring(0, password.length() - 1);
            }
            resetEditText();
            return;
        }

        // Each resetEditText or setText(placeholder) calls this method again with the placeholder
        // itself; returning here keeps that from looping.
        if (s.toString().equals(placeholder)) {
            return;
        }

        // A digit typed after all four are filled is discarded, and the same password is submitted
        // again.
        if (password.length() >= mShowTextviews.size()) {//已输满
            submitPassword();
            resetEditText();
            return;
        }

        // Only a single new character after the placeholder is handled; longer text, such as a
        // paste, is dropped by the reset below. Example: with password "123", typing 4 gives " 4",
        // text_4 shows "4", password becomes "1234" and onPasswordComplete("1234") fires.
        if (s.length() == 2) {
            char c = s.charAt(1);
            if (!PhoneUtil.isDigit(c)) {
                edit.setText(placeholder);
                ToastUtil.show(R.string.parent_control_input_password_need_number);
            } else {
                mShowTextviews.get(password.length()).setText(String.valueOf(c));
                password += String.valueOf(c);
                if (password.length() == mShowTextviews.size()) {
                    submitPassword();
                }
            }
        }
        resetEditText();
    }

    private void resetEditText() {
        edit.setText(placeholder);
        edit.setSelection(placeholder.length());
    }

    private void submitPassword() {
        // Trims password to the number of digit boxes before reporting it.
        this.password = password.length() > mShowTextviews.size() ? password.substring(0, mShowTextviews.size()) : password;
        if (this.listener != null) {
            this.listener.onPasswordComplete(password);
        }
    }

    @OnEditorAction
    public boolean onConfirm(TextView v, int actionId, KeyEvent event) {
        // Done is consumed (returns true) whether or not four digits are present; other actions
        // return false and get the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (password.length() < mShowTextviews.size()) {
                ToastUtil.show(R.string.parent_control_input_password_not_enough);
            } else {
                if (this.listener != null) {
                    this.listener.onPasswordConfirm(password.substring(0, mShowTextviews.size()));
                }
            }
            return true;
        }
        return false;
    }
}
