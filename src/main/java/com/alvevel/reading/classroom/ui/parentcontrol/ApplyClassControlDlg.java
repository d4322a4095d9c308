/*
 * A password dialog placed into an activity's root view. It plays a prompt sound when shown and
 * calls a listener once the entered password passes ClassControl's check. show() adds it to the
 * root of the activity, or of its parent activity, then initView starts the sound. The
 * PasswordInputView callbacks keep the typed password in a field, which onConfirm checks.
 * onConfirm runs either from the confirm button or from the input's own confirm event.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassControl;
import com.alvevel.ui.widgets.NewStandardDlg;

public class ApplyClassControlDlg extends NewStandardDlg {

    @BindView(R.id.vg_password)
    PasswordInputView passwordInputView;
    @BindView(R.id.text_confirm)
    TextView textConfirm;

    /**
     * Called only after a successful password check; it may be null, in which case the dialog just
     * closes.
     */
    private ConfirmListener checkListener;
    /**
     * Non-null only while the prompt sound is playing; the completion listener clears it.
     */
    private MediaPlayer player;

    /**
     * Holds a password only after the input reports a complete one. It is reset to empty when the
     * input becomes incomplete, so confirming early checks the empty string.
     */
    private String password = "";

    public ApplyClassControlDlg(@NonNull Context context) {
        super(context);
    }

    public ApplyClassControlDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ApplyClassControlDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 调出密码确认界面
    public static void show(Activity activity, ConfirmListener listener) {
        // Nothing is shown for a destroyed activity.
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        // A child activity has no window root of its own, so the dialog goes into its parent's
        // root view.
        if (null != activity.getParent()) {
            activity = activity.getParent();
        }
        ViewGroup viewGroup = ActivityHelper.getRootView(activity);
        if (null == viewGroup) {
            return;
        }
        // The layout's root element must be this class, because the inflated view is cast to it.
        ApplyClassControlDlg dlg = (ApplyClassControlDlg)LayoutInflater.from(activity)
                .inflate(R.layout.dlg_apply_class_control, viewGroup, false);
        viewGroup.addView(dlg);
        dlg.setCheckListener(listener);
        // Touching outside does not dismiss the dialog; only a correct password closes it.
        dlg.setDimissOnTouch(false);
        dlg.initView();
    }

    @Override
    public void getView() {
        // Both complete and incomplete events rewrite the stored password, so onConfirm always
        // checks what is currently typed.
        passwordInputView.setInputListener(new PasswordInputView.InputListener() {
            @Override
            public void onPasswordComplete(String password) {
                ApplyClassControlDlg.this.password = password;
            }

            @Override
            public void onPasswordIncomplete() {
                ApplyClassControlDlg.this.password = "";
            }

            @Override
            public void onPasswordConfirm(String password) {
                ApplyClassControlDlg.this.password = password;
                onConfirm();
            }
        });
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // A new dialog is shown on the given activity with the same listener.
        show(activity, checkListener);
    }

    private void initView() {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity == null) {
            return;
        }
        // MediaPlayer.create returns null when the sound cannot be prepared, and then the dialog
        // stays silent.
        player = MediaPlayer.create(activity, R.raw.parent_control);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    // Nulling the field after release keeps onDetachedFromWindow from releasing
                    // the player a second time.
                    player = null;
                }
            });
            player.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the dialog during playback releases the player so the sound stops with it.
        if (player != null) {
            player.release();
        }
    }

    @OnClick(R.id.text_confirm)
    public void onConfirm() {
        // A wrong password leaves the dialog open and shows an error toast.
        if (ClassControl.getInstance().checkPassword(password)) {
            if (null != checkListener) {
                checkListener.onConfirmed();
            }
            dismiss();
        } else {
            ToastUtil.showToast(R.string.parent_control_apply_password_err);
        }
    }

    private void setCheckListener(ConfirmListener listener) {
        checkListener = listener;
    }

    ///////// 接口定义///////////
    public interface ConfirmListener {
        void onConfirmed();
    }

}
