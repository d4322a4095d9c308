/*
 * Base for full-screen dialogs built on a vertical, centred linear layout. After inflation it
 * scales the body width to the screen, wires an optional close button and calls the subclass's
 * getView. A touch on the overlay or a tap on the close button starts a 300 ms fade, after which
 * the view removes itself from its parent. reShow dismisses the dialog and then asks the subclass
 * to rebuild for the current activity through handleScreenChange.
 */
package com.alvevel.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public abstract class StandardDlg extends LinearLayout {
    private boolean dismissOnTouch = true;

    public StandardDlg(@NonNull Context context) {
        super(context);
        initView();
    }

    public StandardDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StandardDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public StandardDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        this.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.dlg_bg));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View body = this.findViewById(R.id.body);
        // body may be absent from the layout; adjustBodyWidth returns early on null.
        adjustBodyWidth(body);
        ImageView imvClose = (ImageView) this.findViewById(R.id.imvClose);
        // The close button is optional. Its clicks are reported and routed through close, which
        // subclasses may override.
        if (imvClose != null) {
            imvClose.setOnClickListener(new OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    close();
                }
            });
            AppComponents.getImageLoader().loadImage(R.drawable.icon_close_dlg, imvClose);
        }
        // Called after the body and close button are set up, so subclasses see the adjusted
        // layout.
        getView();
    }

    public abstract void getView();

    public abstract void handleScreenChange(final Activity activity);

    public void setDimissOnTouch(boolean dimissOnTouch) {
        this.dismissOnTouch = dimissOnTouch;
    }

    /**
     * Scales the body's layout width by the screen width in dp divided by 375, and divides by a
     * further 1.6 on non-phone devices. Example: a 1080 px screen at density 3 is 360 dp, giving a
     * scalar of 0.96. A 300 px width then becomes 288 on a phone and 180 otherwise.
     */
    protected void adjustBodyWidth(View body) {
        if (body == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams;
        int phoneWidth = (int) DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(getContext()), getContext());
        float scalar = (float) phoneWidth / 375;

        layoutParams = body.getLayoutParams();
        // The phone check uses the application instance rather than this view's context.
        if (DisplayUtil.isPhone(TalkApplication.getInstance())) {
            layoutParams.width = (int)(layoutParams.width * scalar);
        } else {
            layoutParams.width = (int)(layoutParams.width * scalar / 1.6);
        }
        // Setting the params again requests a new layout with the changed width.
        body.setLayoutParams(layoutParams);
    }


    /**
     * dismiss starts the fade and returns. The posted task runs afterwards and passes the owning
     * activity to handleScreenChange only if BaseActivity.isDestroy reports it alive.
     */
    public void reShow() {
        dismiss();
        post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityHelper.getActivity(StandardDlg.this);
                if (!BaseActivity.isDestroy(activity)) {
                    handleScreenChange(activity);
                }
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true in both branches, so touches on the overlay never reach the views behind
        // it.
        if (dismissOnTouch) {
            dismiss();
            return true;
        }
        return true;
    }

    /**
     * Set when the fade starts and never cleared, so later dismiss or close calls on this instance
     * do nothing.
     */
    protected boolean dismissing;

    protected void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The parent is read when the fade ends; it is null if the view was already
                // removed.
                ViewGroup viewGroup = (ViewGroup) getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(StandardDlg.this);
                }
            }
        }).start();
    }

    protected void close() {
        dismiss();
    }
}
