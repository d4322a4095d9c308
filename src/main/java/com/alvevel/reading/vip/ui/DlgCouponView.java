/*
 * Shows a coupon overlay over an activity: show() inflates the dlg_coupon layout, attaches it to
 * the activity's root layout and fills its text from a VipCoupon. onFinishInflate looks up the
 * child views and wires the close and action buttons, so the fields exist before setData runs.
 * Each button reports the click and an event, then detaches the overlay from its parent. The
 * overlay consumes every touch that reaches it, which blocks the views beneath it while it is
 * attached.
 */
package com.alvevel.reading.vip.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.MoneyFormatter;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.vip.model.VipCoupon;

public class DlgCouponView extends RelativeLayout{

    /**
     * Child views looked up in onFinishInflate. They stay null for an instance built in code
     * without inflation, so setData and bindClickListeners need an inflated instance.
     */
    private TextView yuanText;
    private TextView closeButton;
    private TextView titleText;
    private TextView subTitleText;
    private TextView descText;
    private TextView balanceText;
    private TextView expireText;
    private TextView actionButton;
    private String couponRoute;


    public DlgCouponView(@NonNull Context context) {
        super(context);
    }

    public DlgCouponView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DlgCouponView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DlgCouponView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns null and adds nothing when the activity is already destroyed. Each call adds a new
     * overlay, so two calls stack two overlays in the root layout.
     */
    public static DlgCouponView show(Activity activity, VipCoupon coupon) {
        if (BaseActivity.isDestroy(activity)) {
            return null;
        }
        ViewGroup vg = ActivityHelper.getRootLayout(activity);
        // Inflating with the root but attachToRoot false lets the root supply the layout params
        // while addView does the attaching. The cast needs the layout's root element to be this
        // class.
        DlgCouponView dlg = (DlgCouponView) LayoutInflater.from(activity).inflate(R.layout.dlg_coupon, vg, false);
        vg.addView(dlg);
        // Runs after inflation, when onFinishInflate has already filled the view fields that
        // setData writes to.
        dlg.setData(coupon);
        return dlg;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        yuanText = findViewById(R.id.tvYuan);
        closeButton = findViewById(R.id.tvClose);
        titleText = findViewById(R.id.tvTitle);
        subTitleText = findViewById(R.id.tvSubTitle);
        descText = findViewById(R.id.tvDesc);
        balanceText = findViewById(R.id.tvBalance);
        expireText = findViewById(R.id.tvExpire);
        actionButton = findViewById(R.id.tvAction);
        bindClickListeners();
    }

    /**
     * Expects a non-null coupon. couponRoute is filled from the coupon's route.
     */
    private void setData(VipCoupon coupon) {
        titleText.setText(coupon.getTitle());
        subTitleText.setText(coupon.getSubtitle());
        descText.setText(coupon.getDesc());
        balanceText.setText(MoneyFormatter.formatMoney(coupon.getPrice()));
        expireText.setText(getContext().getString(R.string.coupon_expire, coupon.getEndDate()));
        yuanText.setText(getContext().getString(R.string.yuan, MoneyFormatter.getYenSymbol()));
        couponRoute = coupon.getRoute();
    }

    private void bindClickListeners() {
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The event is reported before the view is detached, and the activity is looked up
                // from this view.
                ShareReport.reportEvent(ActivityHelper.getActivity(DlgCouponView.this), "VIP_Page", "弹框优惠券关闭");
                removeFromParent();
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Same steps as the close button with a different event label, so this button also
                // removes the overlay.
                ShareReport.reportEvent(ActivityHelper.getActivity(DlgCouponView.this), "VIP_Page", "弹框优惠券使用点击");
                removeFromParent();
            }
        });
    }

    /**
     * Does nothing when there is no parent, so a second click after removal is a no-op.
     */
    private void removeFromParent() {
        ViewGroup vg = (ViewGroup) getParent();
        if (vg != null) {
            vg.removeView(this);
        }
    }

    /**
     * Returning true consumes every touch that reaches the overlay, including taps on its empty
     * area, so they do not fall through to views under it in the root layout.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
