/*
 * Overlay prompt for a new-user VIP coupon, inflated into the activity's root view group by show.
 * bindData fills it with an HTML title, a deadline line and a confirm action that opens actionUrl
 * through the router. bindData stores its three values first, so handleScreenChange can rebuild
 * the prompt from them. getView sizes the background from the body width and loads the image
 * later. Confirm and close each send a tracking event.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.StandardDlg;

public class VipFreshPromptDlg extends StandardDlg {
    private TextView titleView;
    private TextView confirmView;
    private TextView deadlineView;
    private ImageView bgImage;
    private String actionUrl;
    private String deadline;
    private String couponTitle;

    public VipFreshPromptDlg(@NonNull Context context) {
        super(context);
    }

    public VipFreshPromptDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipFreshPromptDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipFreshPromptDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static void show(Activity activity, String title, String actionUrl, String deadline) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // A child activity is swapped for its parent, so the prompt is added to the parent's root
        // view.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        final ViewGroup decorView = ActivityHelper.getRootGroup(activity);
        if (null == decorView) {
            return;
        }

        VipFreshPromptDlg dlg = (VipFreshPromptDlg) LayoutInflater.from(activity)
                .inflate(R.layout.vip_fresh_prompt_dlg, decorView, false);
        decorView.addView(dlg);

        // bindData fills titleView, deadlineView and confirmView, so getView must have assigned
        // them before this call.
        dlg.bindData(title, actionUrl, deadline);
    }

    @Override
    public void getView() {
        bgImage = (ImageView) findViewById(R.id.imvBg);
        titleView = (TextView) findViewById(R.id.tvTitle);
        confirmView = (TextView) findViewById(R.id.tvConfirm);
        deadlineView = (TextView) findViewById(R.id.tvDeadline);
        View body = findViewById(R.id.body);
        // The background is 32 dp narrower than the body's layout-param width and 0.69876546 times
        // as tall as it is wide. A body width of 900 with 32 dp at 96 px gives 804 by 561. The
        // body therefore needs a fixed pixel width in its layout params.
        final float scale = 0.69876546f;
        bgImage.getLayoutParams().width = body.getLayoutParams().width - DisplayUtil.dp2px(32, getContext());
        bgImage.getLayoutParams().height = (int) (bgImage.getLayoutParams().width * scale);

        // The image loads through post, so it runs on the UI thread after the current setup work.
        post(new Runnable() {
            @Override
            public void run() {
                AppComponents.getImageLoader().displayResource(R.drawable.vip_fresh_dlg_bg, bgImage);
            }
        });
    }

    // Consume all touches so they do not reach the views below the dialog.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void handleScreenChange(Activity activity) {
        show(activity, couponTitle, actionUrl, deadline);
    }

    public void bindData(String title, String actionUrl, String deadline) {
        this.couponTitle = title;
        this.actionUrl = actionUrl;
        this.deadline = deadline;
        // The fields are kept even when no activity is found; in that case the texts and the
        // confirm listener stay unset.
        Activity activity = ActivityHelper.getActivityOf(this);
        if (null == activity) {
            return;
        }

        HtmlTextUtils.setHtmlText(titleView, title);
        // The deadline is formatted into the coupon_expire string resource.
        deadlineView.setText(activity.getString(R.string.coupon_expire, deadline));
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // The activity is looked up again at click time, so a prompt with no activity
                // ignores the click.
                Activity activity = ActivityHelper.getActivityOf(VipFreshPromptDlg.this);
                if (null == activity) {
                    return;
                }
                ShareReport.reportEvent(activity, "Main_Page", "新人VIP优惠券弹框立即使用点击");
                Router.getInstance().open(activity, actionUrl);
                VipFreshPromptDlg.this.dismiss();
            }
        });
    }

    @Override
    protected void close() {
        super.close();
        // super.close runs first, and the close event is then reported with whatever activity the
        // view still maps to.
        ShareReport.reportEvent(ActivityHelper.getActivityOf(this), "Main_Page", "新人VIP优惠券弹框关闭点击");
    }
}
