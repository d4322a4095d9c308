/*
 * The static show, dismiss and isShowing methods reach the indicator through InWindow under the id
 * view_progress_hub, so a show while one is up reuses it instead of stacking another, and dismiss
 * removes it. Per instance, the code only holds the image and text views of the inflated layout,
 * sets the message and runs the spin animation.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.resource.R2;

/**
 * The waiting indicator (layout view_progress_hud) laid over the whole activity. While it is shown
 * it takes every touch, so the page underneath cannot be used; it stays until dismiss.
 */
public class LoadingDialog extends FrameLayout {

    private ImageView progressImage;
    private TextView progressText;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The static show always gets the dialog by inflating the layout, so these fields are set
        // before setMessage or startSpin use them.
        progressImage = (ImageView) findViewById(R2.Id.imageProgress);
        progressText = (TextView) findViewById(R2.Id.textProgress);
    }

    public static void show(Activity activity) {
        show(activity, null, false);
    }

    public static void show(Activity activity, String message) {
        show(activity, message, false);
    }

    public static void showWithMessage(Activity activity, String message) {
        show(activity, message, false);
    }

    /**
     * dimBackground darkens the page under the indicator.
     */
    public static void show(Activity activity, boolean dimBackground) {
        show(activity, null, dimBackground);
    }

    /**
     * A second show while one is up only changes its message and background.
     */
    private static void show(Activity activity, String message, boolean dimBackground) {
        LoadingDialog dialog = InWindow.obtain(activity, R2.Id.view_progress_hub, R2.Layout2.view_progress_hud);
        // Null when the outermost activity is missing, finishing or has no content container;
        // nothing is shown then.
        if (dialog == null) {
            return;
        }
        dialog.setMessage(message);
        // Both branches set a colour, so each call replaces the background left by an earlier show
        // instead of keeping its dim.
        dialog.setBackgroundColor(dimBackground
                ? ContextCompat.getColor(dialog.getContext(), R2.Color2.bg_black_alpha_20)
                : ContextCompat.getColor(dialog.getContext(), R2.Color2.black_00));
        // startSpin returns early while an animation is set, so a repeated show does not restart
        // the rotation.
        dialog.startSpin();
    }

    public static void dismiss(Activity activity) {
        LoadingDialog dialog = InWindow.find(activity, R2.Id.view_progress_hub);
        if (dialog != null) {
            // Clears the endlessly repeating rotation before the view leaves the container.
            dialog.progressImage.clearAnimation();
            InWindow.remove(dialog);
        }
    }

    public static boolean isShowing(Activity activity) {
        return InWindow.find(activity, R2.Id.view_progress_hub) != null;
    }

    private void setMessage(String message) {
        // Null or empty hides the text view, leaving the spinner alone.
        if (TextUtils.isEmpty(message)) {
            progressText.setVisibility(View.GONE);
        } else {
            progressText.setText(message);
            progressText.setVisibility(View.VISIBLE);
        }
    }

    private void startSpin() {
        if (progressImage.getAnimation() != null) {
            return;
        }
        // Turns about the image's centre (half its own width and height), one full turn per 1000
        // ms at constant speed, repeating until cleared.
        RotateAnimation spin = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        progressImage.startAnimation(spin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming each touch keeps it from reaching the views under the indicator.
        return true;
    }
}
