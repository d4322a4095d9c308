/*
 * Shows a commodity exchange prompt as a view added over the activity's root view. show() either
 * rebinds a prompt that is already attached, found by R.id.vgExchangePrompt, or inflates a new
 * one. Repeated calls therefore update a single prompt instead of stacking copies. bind sets the
 * title and image, remembers the commodity and rewires the close and exchange buttons. Both
 * buttons end in dismiss(), which removes the view from its parent.
 */
package com.alvevel.reading.achievement.ui;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.Commodity;

/**
 * 兑换提示
 */

public class ExchangePromptAlert extends FrameLayout {
    private ImageView closeButton;
    private ImageView commodityImage;
    private TextView exchangeButton;
    private TextView titleText;

    private Commodity commodity;

    public ExchangePromptAlert(@NonNull Context context) {
        super(context);
    }

    public ExchangePromptAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExchangePromptAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExchangePromptAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 显示提示
     *
     * @param activity  展示页面的Activity
     * @param commodity 商品
     * @param title     标题
     */
    public static void show(Activity activity, Commodity commodity, String title) {
        // A destroyed activity reports no prompt as showing, so control falls to the inflate
        // branch. There, a null root view means nothing is shown.
        if (isPromptShowing(activity)) {
            ExchangePromptAlert alert = activity.findViewById(R.id.vgExchangePrompt);
            alert.bind(commodity, title);
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            ViewGroup container = ActivityHelper.getRootView(activity);
            if (container != null) {
                // Inflated against the container for its layout params but attached only after
                // bind, so it first appears with its title and image already set.
                ExchangePromptAlert alert = (ExchangePromptAlert) inflater.inflate(R.layout.dlg_exchange_prompt, container, false);
                alert.bind(commodity, title);
                container.addView(alert);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.closeButton = findViewById(R.id.imvClose);
        this.commodityImage = findViewById(R.id.imvCommodity);
        this.exchangeButton = findViewById(R.id.tvExchange);
        this.titleText = findViewById(R.id.tvTitle);
    }

    private void bindListeners() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                dismiss();
            }
        });

        this.exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                Activity activity = ActivityHelper.getActivity(ExchangePromptAlert.this);
                if (activity != null) {
                    // Opens the topic list for the current account and the commodity from the most
                    // recent bind. The event report is skipped when no activity is found, but
                    // dismiss runs either way.
                    CommodityTopicListActivity.startWithTopic(activity, AppComponents.getAccountManager().getUserId(), commodity.getTopicId());
                    ShareReport.reportEvent(activity, "My_Collection", "引导兑换弹框马上点击");
                }
                dismiss();
            }
        });
    }

    /**
     * Returning true without calling super consumes every touch on the prompt's background. Taps
     * outside the buttons neither close it nor reach the views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * A second call finds no parent and does nothing.
     */
    private void dismiss() {
        ViewGroup container = (ViewGroup) getParent();
        if (container != null) {
            container.removeView(this);
        }
    }

    private static boolean isPromptShowing(Activity activity) {
        if (BaseActivity.isDestroy(activity)) {
            return false;
        }

        return activity.findViewById(R.id.vgExchangePrompt) != null;
    }

    /**
     * Each bind replaces both click listeners. The exchange listener reads the commodity field at
     * click time, so it uses the commodity from the latest bind.
     */
    private void bind(Commodity commodity, String title) {
        this.titleText.setText(title);
        AppComponents.getImageLoader().display(commodity.getPictureOn(), this.commodityImage);
        this.commodity = commodity;
        bindListeners();
    }
}
