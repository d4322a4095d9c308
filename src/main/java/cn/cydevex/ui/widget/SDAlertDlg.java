package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.resource.R2;

/**
 * The in-window alert (layout view_alert_dlg): a title, a message, the confirm button on the left
 * and the cancel button on the right. The listener hears true for confirm and false for cancel, a
 * back press or a tap outside the frame; the dialog is removed before it is told, so it may show a
 * new alert at once.
 */
public class SDAlertDlg extends FrameLayout implements View.OnClickListener {

    /** Cancel and confirm buttons. */
    public static final int MODE_TWO_BUTTONS = 0;
    /** The confirm button alone. */
    public static final int MODE_CONFIRM_ONLY = 1;

    /**
     * The result of an alert: true when confirmed. The other listener names callers use extend it
     * and hand the result to their own method.
     */
    public interface OnResultListener {
        void onResult(boolean confirm);
    }

    public interface OnConfirmListener extends OnResultListener {
        void onConfirm(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onConfirm(confirm);
        }
    }

    public interface ConfirmListener extends OnConfirmListener {
    }

    public interface OnAlertDlgClickListener extends OnResultListener {
        void onAlertDlgClicked(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onAlertDlgClicked(confirm);
        }
    }

    /**
     * Also an AlertDlgListener, so one can be handed where that is asked for.
     */
    public interface OnAlertDlgClicked extends OnAlertDlgClickListener, AlertDlgListener {
        @Override
        default void onAlertDlgClosed(boolean confirm) {
            onAlertDlgClicked(confirm);
        }

        @Override
        default void onResult(boolean confirm) {
            onAlertDlgClicked(confirm);
        }
    }

    public interface SDAlertDlgClickListener extends OnAlertDlgClickListener {
    }

    public interface OnDialogClickListener extends OnResultListener {
        void onDialogClick(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onDialogClick(confirm);
        }
    }

    public interface OnDialogResultListener extends OnResultListener {
        void onDialogResult(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onDialogResult(confirm);
        }
    }

    public interface OnButtonClickListener extends OnResultListener {
        void onButtonClick(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onButtonClick(confirm);
        }
    }

    public interface AlertDlgListener extends OnResultListener {
        void onAlertDlgClosed(boolean confirm);

        @Override
        default void onResult(boolean confirm) {
            onAlertDlgClosed(confirm);
        }
    }

    private View frame;
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    private TextView confirmButton;
    private View buttonDivider;

    private OnResultListener listener;
    private int mode = MODE_TWO_BUTTONS;
    private boolean cancelable = true;

    public SDAlertDlg(Context context) {
        super(context);
    }

    public SDAlertDlg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDAlertDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame = findViewById(R2.Id.alertDlgFrame);
        titleView = (TextView) findViewById(R2.Id.title);
        messageView = (TextView) findViewById(R2.Id.textMessage);
        cancelButton = (TextView) findViewById(R2.Id.bnCancel);
        confirmButton = (TextView) findViewById(R2.Id.bnConfirm);
        buttonDivider = findViewById(R2.Id.viewButtonDivider);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Shown with the default title. Null when the activity has no window to show it in.
     */
    public static SDAlertDlg show(String message, Activity activity, OnResultListener listener) {
        return show(null, message, activity, listener);
    }

    /**
     * An alert already shown in the activity is reused: its text, buttons and listener are all
     * replaced, so settings made for the earlier alert do not carry over.
     */
    public static SDAlertDlg show(String title, String message, Activity activity, OnResultListener listener) {
        SDAlertDlg dlg = InWindow.obtain(activity, R2.Id.view_alert_dlg, R2.Layout2.view_alert_dlg);
        if (dlg == null) {
            return null;
        }
        dlg.titleView.setText(TextUtils.isEmpty(title)
                ? dlg.getContext().getString(R2.String.alert_dlg_default_title) : title);
        dlg.messageView.setText(message);
        dlg.cancelButton.setText(R2.String.cancel);
        dlg.confirmButton.setText(R2.String.confirm);
        dlg.listener = listener;
        dlg.cancelable = true;
        dlg.setMode(MODE_TWO_BUTTONS);
        return dlg;
    }

    public static SDAlertDlg showDlg(String message, Activity activity, OnResultListener listener) {
        return show(null, message, activity, listener);
    }

    public static SDAlertDlg showDlg(String title, String message, Activity activity, OnResultListener listener) {
        return show(title, message, activity, listener);
    }

    /**
     * A back press cancels the shown alert (the listener hears false), or is only swallowed when
     * the alert is not cancelable. False when no alert is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        SDAlertDlg dlg = InWindow.find(activity, R2.Id.view_alert_dlg);
        if (dlg == null) {
            return false;
        }
        if (dlg.cancelable) {
            dlg.close(false);
        }
        return true;
    }

    public static boolean handleBackPressed(Activity activity) {
        return onBackPressed(activity);
    }

    public static boolean dismissIfShowing(Activity activity) {
        return onBackPressed(activity);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Not cancelable leaves the buttons as the only way out: back presses and taps outside are
     * ignored.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * MODE_TWO_BUTTONS or MODE_CONFIRM_ONLY.
     */
    public void setMode(int mode) {
        this.mode = mode;
        refreshButtons();
    }

    public void showCancelButton() {
        setMode(MODE_TWO_BUTTONS);
    }

    /**
     * Shows or hides the cancel button and its divider to match the mode.
     */
    public void refreshButtons() {
        int cancelVisibility = mode == MODE_CONFIRM_ONLY ? View.GONE : View.VISIBLE;
        cancelButton.setVisibility(cancelVisibility);
        buttonDivider.setVisibility(cancelVisibility);
    }

    @Override
    public void onClick(View v) {
        close(v == confirmButton);
    }

    private void close(boolean confirm) {
        InWindow.remove(this);
        if (listener != null) {
            listener.onResult(confirm);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cancelable && InWindow.isTapOutside(event, frame)) {
            close(false);
        }
        return true;
    }
}
