package com.alvevel.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.InWindow;

import com.alvevel.reading.R;

/**
 * A spinning wait indicator, with an optional message, laid over the whole activity. It takes
 * every touch; a tap hides it unless setOnTouchHide(false), and a back press hides it.
 */
public class WavingProcessDialog extends FrameLayout {

    private final TextView messageView;
    private boolean hideOnTouch = true;

    private WavingProcessDialog(Context context) {
        super(context);
        setId(R.id.waving_process_dialog);
        setBackgroundColor(ContextCompat.getColor(context, R.color.dlg_bg));

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        LoadingIndicator indicator = new LoadingIndicator(context);
        indicator.setImageResource(R.drawable.message_loading);
        box.addView(indicator);
        messageView = new TextView(context);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.white));
        messageView.setGravity(Gravity.CENTER);
        box.addView(messageView);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static WavingProcessDialog show(Activity activity) {
        return show(activity, null);
    }

    /**
     * The dialog already shown is reused with the new message. Null when the activity has no
     * window.
     */
    public static WavingProcessDialog show(Activity activity, String message) {
        ViewGroup container = InWindow.container(activity);
        if (container == null) {
            return null;
        }
        WavingProcessDialog dialog = (WavingProcessDialog) container.findViewById(R.id.waving_process_dialog);
        if (dialog == null) {
            dialog = new WavingProcessDialog(container.getContext());
            container.addView(dialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.messageView.setText(message);
        dialog.messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return dialog;
    }

    public static void hide(Activity activity) {
        InWindow.close(activity, R.id.waving_process_dialog);
    }

    /**
     * True when no dialog is shown (never shown, hidden, or closed by the user).
     */
    public static boolean hasHide(Activity activity) {
        return InWindow.find(activity, R.id.waving_process_dialog) == null;
    }

    /**
     * Hides the shown dialog. False when none is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        return InWindow.close(activity, R.id.waving_process_dialog);
    }

    public void setOnTouchHide(boolean hideOnTouch) {
        this.hideOnTouch = hideOnTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hideOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            InWindow.remove(this);
        }
        return true;
    }
}
