package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.resource.R2;

/**
 * The in-window alert with a text field (layout view_input_alert_dlg). Confirm hands the typed
 * text to the listener; cancel, a back press or a tap outside close it without a result.
 */
public class SDInputAlertDlg extends FrameLayout implements View.OnClickListener {

    public interface OnInputListener {
        void onInput(String text);
    }

    private View frame;
    private TextView titleView;
    private EditText inputView;
    private OnInputListener listener;

    public SDInputAlertDlg(Context context) {
        super(context);
    }

    public SDInputAlertDlg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDInputAlertDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame = findViewById(R2.Id.alertDlgFrame);
        titleView = (TextView) findViewById(R2.Id.title);
        inputView = (EditText) findViewById(R2.Id.etInput);
        findViewById(R2.Id.bnCancel).setOnClickListener(this);
        findViewById(R2.Id.bnConfirm).setOnClickListener(this);
    }

    /**
     * Null when the activity has no window to show it in.
     */
    public static SDInputAlertDlg show(Activity activity, String title, String text, OnInputListener listener) {
        SDInputAlertDlg dlg = InWindow.obtain(activity, R2.Id.view_input_alert_dlg, R2.Layout2.view_input_alert_dlg);
        if (dlg == null) {
            return null;
        }
        dlg.titleView.setText(title);
        dlg.inputView.setText(text);
        dlg.inputView.setSelection(dlg.inputView.getText().length());
        dlg.listener = listener;
        return dlg;
    }

    /**
     * Closes the shown dialog without a result. False when none is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        return InWindow.close(activity, R2.Id.view_input_alert_dlg);
    }

    @Override
    public void onClick(View v) {
        InWindow.remove(this);
        if (v.getId() == R2.Id.bnConfirm && listener != null) {
            listener.onInput(inputView.getText().toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (InWindow.isTapOutside(event, frame)) {
            InWindow.remove(this);
        }
        return true;
    }
}
