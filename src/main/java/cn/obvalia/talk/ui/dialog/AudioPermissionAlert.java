/*
 * Permission prompt drawn as an overlay view added directly to an activity's decor view rather
 * than in a dialog window. show reuses an overlay already present under its id, or inflates and
 * adds a new one, then stores the listener. Each way of closing it removes the view from its
 * parent and reports to the listener once. Only the confirm button reports true; a tap outside the
 * inner frame and dismissIfShown report false.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class AudioPermissionAlert extends FrameLayout implements View.OnClickListener {

    /**
     * Receives true when the confirm button is pressed and false for the other ways the overlay is
     * closed.
     */
    public interface AudioPermissionListener {
        void onResult(boolean isAuthorized);
    }

    public AudioPermissionAlert(Context context) {
        this(context, null);
    }

    public AudioPermissionAlert(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPermissionAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private View alertFrame;
    private Button confirmButton;
    private AudioPermissionListener listener;
    /**
     * Read by onTouchEvent; while true, a touch outside the alert frame closes the overlay.
     */
    private boolean autoDismiss = true;

    public static AudioPermissionAlert show(Activity activity, AudioPermissionListener listener) {
        if (activity == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        // Looking the view up by id first keeps a second call from stacking another overlay; an
        // existing one just gets the new listener.
        AudioPermissionAlert audioPermissionAlert = decorView.findViewById(R.id.viewAudioPermission);
        if (null == audioPermissionAlert) {
            // Inflating against the decor view without attaching gives the root its layout params
            // before addView places it on top.
            audioPermissionAlert = (AudioPermissionAlert) inflater.inflate(R.layout.dlg_audio_permission, decorView, false);
            decorView.addView(audioPermissionAlert);
        }

        audioPermissionAlert.setOnAudioPermissionDialogClick(listener);
        return audioPermissionAlert;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up here during inflation, so they exist before show returns the
        // alert to callers.
        alertFrame = findViewById(R.id.alertDlgFrame);
        confirmButton = findViewById(R.id.bnConfirm);
        confirmButton.setOnClickListener(this);
        ImageView imvIcon = findViewById(R.id.imvIcon);
        imvIcon.setImageDrawable(DrawableLoader.loadDrawable(getContext(), R.drawable.audio_permission_alert));
    }

    /**
     * Returns whether an overlay was found. If one was, it is removed and its listener receives
     * false, the same as a cancel. Unlike show, this method needs a non-null activity.
     */
    public static boolean dismissIfShown(Activity activity) {
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        AudioPermissionAlert alert = (AudioPermissionAlert) decorView.findViewById(R.id.viewAudioPermission);
        if (alert != null) {
            alert.removeSelf();
            if (alert.listener != null) {
                alert.listener.onResult(false);
            }
            return true;
        } else {
            return false;
        }
    }


    private void removeSelf() {
        // Removal happens only while the view is visible; a hidden or already detached view is
        // left where it is.
        if (getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    public AudioPermissionAlert setConfirmText(String confirmText) {
        confirmButton.setText(confirmText);
        return this;
    }

    private void setOnAudioPermissionDialogClick(AudioPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Raw screen coordinates are compared with the frame's global rectangle, so the check
        // holds wherever the overlay sits on screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            alertFrame.getGlobalVisibleRect(frame);

            if (!frame.contains(x, y)) {
                if (autoDismiss) {
                    removeSelf();

                    if (listener != null) {
                        listener.onResult(false);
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
        // The confirm button reports true; any other view using this listener removes the overlay
        // and reports false.
        if (R.id.bnConfirm == v.getId()) {
            removeSelf();
            if (listener != null) {
                listener.onResult(true);
            }
        } else {
            removeSelf();
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }
}
