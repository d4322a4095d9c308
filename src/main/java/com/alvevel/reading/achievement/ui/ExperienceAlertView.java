/*
 * Shows a popup panel with total and remaining experience counts, with a rule link. Any touch on
 * the overlay fades it out over 300ms and then removes it from its parent. A tap on the rule text
 * does the same and also notifies OnRuleClickListener. Child views are looked up and the rule
 * click is bound in onFinishInflate, so the setters need an inflated view.
 */
package com.alvevel.reading.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.ExpInfo;

public class ExperienceAlertView extends FrameLayout {
    private TextView totalCountText;
    private TextView remainCountText;
    private TextView ruleText;

    private ViewGroup container;

    private OnRuleClickListener listener;
    /**
     * Set by the first dismiss, so further touches during the fade neither start another fade nor
     * remove the view a second time.
     */
    private boolean isDismissing = false;

    public ExperienceAlertView(Context context) {
        super(context);
    }

    public ExperienceAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceAlertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.remainCountText = (TextView) this.findViewById(R.id.tvRemainCount);
        this.totalCountText = (TextView) this.findViewById(R.id.tvTotalCount);
        this.ruleText = (TextView) this.findViewById(R.id.tvRule);

        this.container = (ViewGroup) this.findViewById(R.id.vgContainer);

        bindRuleClick();
    }

    private void bindRuleClick() {
        this.ruleText.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // The fade starts and the listener is called right away, without waiting for the
                // view to be removed.
                dismiss();

                if (listener != null) {
                    listener.onRuleClick();
                }
            }
        });
    }

    /**
     * Both counts are converted to long and shown as plain decimal numbers.
     */
    private void setExperience(ExpInfo expInfo) {
        this.totalCountText.setText(Long.toString(expInfo.getTotal()));
        this.remainCountText.setText(Long.toString(expInfo.getRemain()));
    }

    /**
     * The right margin is the screen width minus the marker's x, half the triangle icon's width
     * and 25dp. Example: a 1080px screen, x = 900, a 40px triangle and 25dp = 75px at density 3
     * give 1080 − 900 − 20 − 75 = 85px. The top margin is the marker's y as given.
     */
    private void setTrianglePosition(Point recordMarkPosition) {
        Context context = getContext();
        int iconTriangleWidth = getResources().getDrawable(R.drawable.icon_triangle_top_white).getIntrinsicWidth();
        int rightMargin = DisplayUtil.getScreenWidth(context) - recordMarkPosition.x -
                iconTriangleWidth / 2 - DisplayUtil.dpToPx(25.0f, context);
        int topMargin = recordMarkPosition.y;

        // The cast requires the container to sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.container.getLayoutParams();
        layoutParams.rightMargin = rightMargin;
        layoutParams.topMargin = topMargin;

        this.container.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch reaching this view, starting with its first down event, starts the dismiss and
        // is consumed.
        dismiss();
        return true;
    }

    private void dismiss() {
        if (this.isDismissing) {
            return;
        }

        this.isDismissing = true;

        // The view is removed from its parent in the fade's end callback.
        this.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) ExperienceAlertView.this.getParent()).removeView(ExperienceAlertView.this);
            }
        }).start();
    }

    public void setListener(OnRuleClickListener listener) {
        this.listener = listener;
    }

    public interface OnRuleClickListener {
        void onRuleClick();
    }
}
