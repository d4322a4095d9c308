/*
 * Base for full-screen overlay dialogs built on a constraint layout. It paints the dim background
 * and wires an optional close button after inflation. It moves the body upward on non-phone
 * screens and removes itself from its parent with a 300 ms fade when touched or closed. Subclasses
 * rebuild themselves for a new screen through handleScreenChange, which reShow calls one frame
 * after starting the dismissal.
 */
package com.alvevel.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public abstract class NewStandardDlg extends ConstraintLayout {

    /**
     * When true, a touch that reaches the overlay itself dismisses the dialog. Either way the
     * touch is consumed.
     */
    private boolean dismissOnTouch = true;

    public NewStandardDlg(@NonNull Context context) {
        super(context);
        initView();
    }

    public NewStandardDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NewStandardDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        this.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.dlg_bg));
    }

    public abstract void handleScreenChange(final Activity activity);

    /**
     * dismiss only starts the fade and returns. The posted task runs afterwards, looks up the
     * owning activity from this view, and passes it to handleScreenChange only if
     * BaseActivity.isDestroy reports it alive.
     */
    public void reShow() {
        this.dismiss();
        this.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityHelper.getActivity(NewStandardDlg.this);
                if (!BaseActivity.isDestroy(activity)) {
                    handleScreenChange(activity);
                }
            }
        });
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding happens before getView at the end of this method, so subclasses can use their
        // bound fields there.
        ButterKnife.bind(this);

        ImageView imgClose = (ImageView) this.findViewById(R.id.img_close);
        // img_close is optional: layouts without it simply get no close button. Its click reports
        // the tap and goes through close, which subclasses can override.
        if (imgClose != null) {
            imgClose.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    close();
                }
            });
            imgClose.setImageBitmap(AppComponents.getImageLoader().loadBitmap(this.getContext(), R.drawable.icon_close_dlg));
        }

        View vgBody = this.findViewById(R.id.vg_body);

        // On non-phone screens the body's vertical bias is divided by 1.6, which moves it toward
        // the top. For example, a bias of 0.5 becomes 0.3125.
        if (vgBody != null && !DisplayUtil.isPhone(this.getContext())) {
            float bias = ((ConstraintLayout.LayoutParams) vgBody.getLayoutParams()).verticalBias;
            ((ConstraintLayout.LayoutParams) vgBody.getLayoutParams()).verticalBias = bias / 1.6F;
        }

        this.getView();
    }

    /**
     * Empty hook, called last in onFinishInflate after binding; subclasses fill in their content
     * here.
     */
    public void getView() {
    }

    public void setDimissOnTouch(boolean dimissOnTouch) {
        this.dismissOnTouch = dimissOnTouch;
    }

    /**
     * Returns true in both branches, so touches never pass to views under the overlay.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (this.dismissOnTouch) {
            this.dismiss();
            return true;
        } else {
            return true;
        }
    }

    /**
     * Set once a fade-out starts, so repeated dismiss calls do not start a second animation. The
     * non-animated path removes the view at once without setting it.
     */
    protected boolean dismissing;

    protected void dismissView(boolean animation) {
        if (this.dismissing) {
            return;
        }
        if (animation) {
            this.dismissing = true;
            this.animate()
                    .alpha(0.0F)
                    .setDuration(300L)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The parent is read when the fade ends and is null if the view was
                            // already removed by then.
                            ViewGroup parent = (ViewGroup) NewStandardDlg.this.getParent();
                            if (parent != null) {
                                parent.removeView(NewStandardDlg.this);
                            }
                        }
                    })
                    .start();
        } else {
            ViewGroup parent = (ViewGroup) this.getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    protected void dismiss() {
        this.dismissView(true);
    }

    protected void close() {
        this.dismiss();
    }
}
