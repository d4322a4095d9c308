/*
 * Shows a short message as an overlay added to an activity's root container. The static show finds
 * or inflates a single notice view, sets its text and fades it in. Two posted runnables then fade
 * it out after a fixed time and remove it from its parent. The show and hide animators record
 * which fade is in progress.
 */
package com.alvevel.ui.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public class NoticeView extends ConstraintLayout {

    @BindView(R.id.text_msg)
    TextView textMsg;
    @BindView(R.id.img_bg)
    ImageView imgBg;


    public NoticeView(@NonNull Context context) {
        super(context);
    }

    public NoticeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoticeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, String msg) {

        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        Activity owner;
        // For an activity embedded in a parent activity, the notice goes on the parent's root
        // container and is inflated with the parent as context.
        if (activity.getParent() != null) {
            owner = activity.getParent();
        } else {
            owner = activity;
        }

        ViewGroup rootContainer = ActivityHelper.getRootContainer(owner);
        if (rootContainer == null) {
            return;
        }

        // Reusing the view already in the container, found by R.id.noticeview, keeps repeated
        // calls from stacking several notices.
        NoticeView noticeView = (NoticeView) rootContainer.findViewById(R.id.noticeview);
        if (noticeView == null) {
            noticeView = (NoticeView) LayoutInflater.from(owner).inflate(R.layout.dlg_notice_view, rootContainer, false);
            rootContainer.addView(noticeView);
        }
        noticeView.setText(msg);
        noticeView.show();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Starts fully transparent, so the first show fades in from 0.
        this.setAlpha(0.0F);
    }

    public void setText(String text) {
        // The background bitmap is decoded again on every setText call.
        imgBg.setImageBitmap(AppComponents.getImageLoader().decodeBitmap(this.getContext(), R.drawable.dlg_notice_bg));
        textMsg.setText(text);
    }

    /**
     * Timings are in ms. The fade-in takes 300, hideRunnable fires 1800 after show, and
     * removeRunnable fires 2100 after show, as the 300 ms fade-out ends.
     */
    private final int showDuration = 300;
    private final int hideDuration = 300;
    private final int displayDuration = 1500;

    private Animator showAnimator;
    private Animator hideAnimator;

    /**
     * The fade-in and the hide/remove timers start only when showAnimator is created. A call during
     * the fade-out cancels it and starts the fade-in and timers again.
     */
    public void show() {
        // from is the current alpha, so a fade-in that interrupts a fade-out continues from where
        // that fade stopped instead of jumping to 0.
        float from = this.getAlpha();
        if (this.hideAnimator != null) {
            this.hideAnimator.cancel();
            this.hideAnimator = null;
            this.showAnimator = null;
        }
        if (this.showAnimator == null) {
            this.showAnimator = ObjectAnimator.ofFloat(this, "alpha", from, 1.0F);
            this.showAnimator.setDuration(showDuration);
            this.showAnimator.start();
            // Pending runnables from an earlier cycle are cancelled first, so this cycle's two
            // timers are the only ones queued.
            this.removeDetach();
            this.postDetach();
        }
    }

    public void hide() {
        // Once a fade-out has started, further hide calls are ignored until show clears
        // hideAnimator.
        if (this.hideAnimator != null) {
            return;
        }

        this.hideAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{this.getAlpha(), 0.0F});
        this.hideAnimator.setDuration(hideDuration);
        this.hideAnimator.start();

    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public void postDetach() {
        this.postDelayed(hideRunnable, displayDuration + hideDuration);
        this.postDelayed(removeRunnable, displayDuration + hideDuration + showDuration);
    }

    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            // A null parent means the view was already removed, so there is nothing to do.
            ViewGroup parent = (ViewGroup) NoticeView.this.getParent();
            if (parent != null) {
                parent.removeView(NoticeView.this);
            }
        }
    };


    public void removeDetach() {
        this.removeCallbacks(removeRunnable);
        this.removeCallbacks(hideRunnable);
    }
}
