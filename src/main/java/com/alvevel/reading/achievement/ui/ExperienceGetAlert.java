package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

/**
 * The reward popup: "you got N shells / flowers". It shows the reward's picture, the count gained
 * (hidden for a count of 0, where the text carries the numbers) and the text, and under them the
 * VIP promote line for a user who is not VIP when the server asks for it (showVip).
 *
 * Like the other reward overlays it is added straight into the activity's content view. It takes
 * itself away after SHOW_TIME ms, or at once on a tap; callers time what they show next on that
 * (AchievementManager's achievement popup 3 s later, PhoneInviteTeacherActivity's next step).
 */
public class ExperienceGetAlert extends FrameLayout {
    private static final long SHOW_TIME = 3000;

    private ImageView iconView;
    private TextView countView;
    private TextView textView;
    private TextView vipPromoteView;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public ExperienceGetAlert(@NonNull Context context) {
        super(context);
    }

    public ExperienceGetAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceGetAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A shell reward: the shell picture. */
    public static ExperienceGetAlert show(Activity activity, long count, CharSequence text, boolean isVip,
                                          boolean showVip, String vipPromoteText) {
        return show(activity, count, text, R.drawable.img_seashell_popup, isVip, showVip, vipPromoteText);
    }

    /**
     * Returns null, showing nothing, for a destroyed activity or one without a content view.
     */
    public static ExperienceGetAlert show(Activity activity, long count, CharSequence text, int iconRes,
                                          boolean isVip, boolean showVip, String vipPromoteText) {
        if (BaseActivity.isDestroy(activity)) {
            return null;
        }
        ViewGroup contentView = ActivityHelper.getContentView(activity);
        if (contentView == null) {
            return null;
        }
        ExperienceGetAlert alert = (ExperienceGetAlert) LayoutInflater.from(activity)
                .inflate(R.layout.experience_get_alert, contentView, false);
        alert.setContent(count, text, iconRes, (!isVip && showVip) ? vipPromoteText : null);
        contentView.addView(alert);
        alert.postDelayed(alert.dismissRunnable, SHOW_TIME);
        return alert;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.imvExpIcon);
        countView = (TextView) findViewById(R.id.tvExpCount);
        textView = (TextView) findViewById(R.id.tvExpText);
        vipPromoteView = (TextView) findViewById(R.id.tvVipPromote);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setContent(long count, CharSequence text, int iconRes, String vipPromoteText) {
        iconView.setImageResource(iconRes);
        if (count > 0) {
            countView.setVisibility(VISIBLE);
            countView.setText("+" + count);
        } else {
            countView.setVisibility(GONE);
        }
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }
        if (TextUtils.isEmpty(vipPromoteText)) {
            vipPromoteView.setVisibility(GONE);
        } else {
            vipPromoteView.setVisibility(VISIBLE);
            vipPromoteView.setText(vipPromoteText);
        }
    }

    /** Harmless when already gone. */
    public void dismiss() {
        removeCallbacks(dismissRunnable);
        ViewGroup parent = (ViewGroup) getParent();
        if (null != parent) {
            parent.removeView(this);
        }
    }
}
