/*
 * Message-only alert shown as an overlay view on an activity's decor view, with confirm and cancel
 * buttons. show moves up to the parent activity when there is one, reuses an overlay found under
 * its id or inflates and adds a new one, then sets the text and listener. The returned view's
 * setters change button text, colour and whether the cancel button shows. Confirm, cancel, a tap
 * outside the inner frame and dismissIfShown each remove the view and send one ButtonAction to the
 * listener.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class NoTitleAlert extends FrameLayout implements View.OnClickListener {

    public NoTitleAlert(Context context) {
        this(context, null);
    }

    /**
     * Tells the listener how the alert closed: kConfirm and kCancel come from the buttons, and
     * kClose from a tap outside or from dismissIfShown.
     */
    public enum ButtonAction {
        kConfirm,
        kClose,
        kCancel
    }

    public NoTitleAlert(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoTitleAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface NoTitleAlertListener {
        void onAction(ButtonAction button);
    }

    private View alertFrame;
    private TextView messageView;
    private NoTitleAlertListener listener;
    private boolean autoDismiss = true; // 点击弹窗外面，关闭弹窗

    public static NoTitleAlert show(Activity activity,
                                    String text,
                                    NoTitleAlertListener listener) {
        if (activity == null) {
            return null;
        }
        // For an activity hosted inside another, the overlay is placed in the parent activity's
        // decor view.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        if (decorView == null) {
            return null;
        }
        // A reused overlay keeps any button text, colour or hidden cancel button set by an earlier
        // caller, because show resets only the message and the listener.
        NoTitleAlert view = (NoTitleAlert) decorView.findViewById(R.id.viewNoTitleAlert);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = (NoTitleAlert) inflater.inflate(R.layout.dlg_no_title, decorView, false);
            decorView.addView(view);
        }
        // messageView is set in onFinishInflate during inflation, so it already exists here, even
        // for a view just created.
        view.setText(text);
        view.setOnNoTitleAlert(listener);

        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        alertFrame = findViewById(R.id.alertDlgFrame);
        messageView = (TextView) findViewById(R.id.textMessage);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);
    }

    /**
     * Needs a non-null activity, and it searches only this activity's own decor view, without
     * moving up to a parent.
     */
    public static boolean dismissIfShown(Activity activity) {
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        NoTitleAlert alert = (NoTitleAlert) decorView.findViewById(R.id.viewNoTitleAlert);
        if (alert != null) {
            alert.removeSelf();
            if (alert.listener != null) {
                alert.listener.onAction(ButtonAction.kClose);
            }
            return true;
        } else {
            return false;
        }
    }

    private void removeSelf() {
        if (getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    private void setOnNoTitleAlert(NoTitleAlertListener listener) {
        this.listener = listener;
    }

    private void setText(String text) {
        messageView.setText(text);
    }

    public NoTitleAlert setConfirmText(String confirmText) {
        TextView confirmButton = (TextView) findViewById(R.id.bnConfirm);
        confirmButton.setText(confirmText);
        return this;
    }

    /**
     * Takes a colour resource id rather than a colour value; it is resolved through the context's
     * resources.
     */
    public NoTitleAlert setConfirmTextColor(int textColor) {
        TextView confirmButton = (TextView) findViewById(R.id.bnConfirm);
        confirmButton.setTextColor(getContext().getResources().getColor(textColor));
        return this;
    }

    public NoTitleAlert setCancelText(String cancelText) {
        TextView cancelButton = (TextView) findViewById(R.id.bnCancel);
        cancelButton.setText(cancelText);
        return this;
    }

    /**
     * Passing true changes nothing, so once hidden, the cancel button and its divider stay gone on
     * this view.
     */
    public NoTitleAlert setCancelVisible(boolean visible) {
        if (!visible) {
            findViewById(R.id.bnCancel).setVisibility(View.GONE);
            findViewById(R.id.viewButtonDivider).setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            alertFrame.getGlobalVisibleRect(frame);

            // A touch whose raw screen point lies outside the frame's global rectangle closes the
            // alert with kClose, for example a tap near the top of the screen above a centred
            // frame.
            if (!frame.contains(x, y)) {
                if (autoDismiss) {
                    removeSelf();

                    if (listener != null) {
                        listener.onAction(ButtonAction.kClose);
                    }
                }
            }
        }

        // Returns true for every event, so touches that reach the overlay are not passed to the
        // views beneath it.
        return true;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        int viewId = v.getId();
        // Views other than the two buttons do nothing. Both buttons remove the overlay before
        // notifying, so a listener that calls show again gets a fresh overlay.
        if (R.id.bnConfirm == viewId) {
            removeSelf();
            if (listener != null) {
                listener.onAction(ButtonAction.kConfirm);
            }
        } else if (R.id.bnCancel == viewId){
            removeSelf();
            if (listener != null) {
                listener.onAction(ButtonAction.kCancel);
            }
        }
    }
}
