/*
 * Fills the achievement header from learning statistics, account info and VIP status.
 * onFinishInflate looks up every child view, so the layout must contain each of those ids before
 * setButtonVisibility, bindData or setShowOffListener are called. bindData shows the avatar, name,
 * VIP mark, study-day text and the four counters. It also sets the check-in button state and makes
 * the button row visible for the signed-in user. A tap on the name's drawable opens
 * VipProfileActivity from whichever activity hosts this view.
 */
package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class CommodityHeadView extends LinearLayout {

    private ImageView avatarView;
    private NameWithVipTextView nameView;
    private TextView showOffView;
    private TextView studyDayView;
    private View buttonLayout;
    private ViewGroup studyInfoLayout;
    private TextView hasCheckInView, listenView;
    private TextView recordView, checkInView;
    private TextView totalView;

    public CommodityHeadView(Context context) {
        super(context);
    }

    public CommodityHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommodityHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        nameView = (NameWithVipTextView) findViewById(R.id.tvName);
        showOffView = (TextView) findViewById(R.id.tvShowOff);
        studyDayView = (TextView) findViewById(R.id.tvStudyDay);
        studyInfoLayout = (ViewGroup) findViewById(R.id.vgStudyInfo);
        hasCheckInView = (TextView) findViewById(R.id.tvHasCheckIn);
        buttonLayout = findViewById(R.id.vgBtn);
        listenView = (TextView) findViewById(R.id.tvListen);
        recordView = (TextView) findViewById(R.id.tvRecord);
        checkInView = (TextView) findViewById(R.id.tvCheckin);
        totalView = (TextView) findViewById(R.id.tvTotal);
    }

    /**
     * Another user's profile removes the button row entirely (GONE). For the signed-in user it
     * stays INVISIBLE and keeps its space until bindData makes it VISIBLE.
     */
    public void setButtonVisibility(long uid) {
        if (uid != AppComponents.getAccountManager().getUserId()) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void bindData(LearnStatistics data, UserInfo info, VipStatus vip, OnClickListener clickListener) {
        final float roundMargin = DisplayUtil.dpToPx(2.0f, getContext());

        // Guests get the default avatar without any loader call, so info.getAvatarUrl() is not
        // read for them.
        if (AppComponents.getAccountManager().isGuest()) {
            avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            AppComponents.getImageLoader().loadAvatar(
                    info.getAvatarUrl(), avatarView, R.drawable.default_avatar,
                    ContextCompat.getColor(getContext(), R.color.white), 4);
        }

        nameView.setText(info.getName());
        // A null VipStatus counts as not VIP, not as an error.
        boolean isVip = (null != vip && vip.isVip());
        nameView.setIsVIP(isVip);

        // Only counts above 1 use the plural string. So 0 and 1 both use study_day, and 5 uses
        // study_days.
        if (data.getStudyDays() > 1) {
            studyDayView.setText(getContext().getString(R.string.study_days, data.getStudyDays()));
        } else {
            studyDayView.setText(getContext().getString(R.string.study_day, data.getStudyDays()));
        }

        String strStuydayNumber = String.valueOf(data.getStudyDays());
        int studyDayTextResId = data.getStudyDays() > 1 ? R.string.study_days : R.string.study_day;
        String strStudyDayText = getContext().getString(studyDayTextResId, data.getStudyDays());
        int dayNumberPos = strStudyDayText.indexOf(strStuydayNumber);

        listenView.setText(String.valueOf(data.getListenCount()));
        recordView.setText(String.valueOf(data.getRecordCount()));
        checkInView.setText(String.valueOf(data.getCheckInCount()));
        totalView.setText(String.valueOf(data.getTotal()));


        // A user who has already checked in gets a disabled button with no listener, so taps do
        // nothing. Otherwise the caller's clickListener receives the tap.
        if (data.hasCheckedIn()) {
            hasCheckInView.setEnabled(false);
            hasCheckInView.setText(R.string.has_check_in);
            hasCheckInView.setOnClickListener(null);
        } else {
            hasCheckInView.setEnabled(true);
            hasCheckInView.setText(R.string.check_in);
            hasCheckInView.setOnClickListener(clickListener);
        }

        // Only the matching user sets VISIBLE here. Other users keep whatever visibility was set
        // before, such as GONE from setButtonVisibility.
        if (info.getId() == AppComponents.getAccountManager().getUserId()) {
            buttonLayout.setVisibility(VISIBLE);
        }

        nameView.setDrawableClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The click is reported before the lookup, so it is tracked even when no host
                // activity is found and nothing is started.
                Activity activity = ActivityHelper.findActivity(CommodityHeadView.this);
                if (activity != null) {
                    VipProfileActivity.startFromContext(activity, 2);
                }
            }
        });
    }

    public void setShowOffListener(OnClickListener listener) {
        showOffView.setOnClickListener(listener);
    }
}
