/*
 * Shows a full-layout prompt at most once per calendar day that offers a free trial and opens a
 * route URL when its body is tapped. The public show() applies the daily check, stores the current
 * time in preferences, inflates the dlg_vip_free_trail layout into the activity's root and fills
 * it through setup(). handleScreenChange runs the private show() again with the kept number and
 * URL, skipping both the daily check and the shown event. Closing and tapping each report their
 * own event.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.TimeUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class FreeTrailDlg extends NewStandardDlg {

    /**
     * Kept by setup() so that handleScreenChange can rebuild the prompt with the same number and
     * URL.
     */
    private long trailNumber;
    private TextView numberText;
    private String jumpUrl;

    public FreeTrailDlg(@NonNull Context context) {
        super(context);
    }

    public FreeTrailDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FreeTrailDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, long number, String url) {
        show(activity, number, url, true);
    }

    /** firstShow false re-shows a prompt already counted for the day, so the daily check is not applied. */
    private static void show(Activity activity, long number, String url, boolean firstShow) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // When the activity is hosted inside a parent activity, the prompt attaches to the
        // parent's root layout instead.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        ViewGroup vg = ActivityHelper.getRootLayout(activity);
        if (vg == null) {
            return;
        }

        // A first show stops here when a prompt was already recorded today. For example, a prompt
        // recorded at 09:00 blocks a call at 18:00 on the same day.
        if (firstShow && !initView()) {
            return;
        }

        // The time is stored before the view is built, so the day counts as used from this point
        // on.
        if (firstShow) {
            recordPromptShown();
        }

        FreeTrailDlg dlg = (FreeTrailDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_vip_free_trail, vg, false);
        vg.addView(dlg);
        // setup() writes to numberText, so getView must already have filled it.
        dlg.setup(number, url);
        // 点击空白不需要退出dialog
        dlg.setDimissOnTouch(false);

        if (firstShow) {
            ShareReport.reportEvent(activity, "VIP_Page", "退出试听课弹框出现");
        }
    }

    @Override
    public void getView() {
        ImageView imvBg = findViewById(R.id.imvBg);
        numberText = findViewById(R.id.tvNumber);
        imvBg.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.vip_free_trail_bg));
    }

    private void setup(long number, String url) {
        this.trailNumber = number;
        this.jumpUrl = url;
        numberText.setText(getContext().getString(R.string.vip_get_free_trail_number, number));
        findViewById(R.id.vg_body).setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(FreeTrailDlg.this);
                ShareReport.reportEvent(activity, "VIP_Page", "退出试听课弹框马上领取点击");
                // If the activity is gone, the prompt is dismissed without opening the URL.
                if (BaseActivity.isDestroy(activity)) {
                    dismiss();
                    return;
                }
                Router.getInstance().open(activity, url);
                // 跳转后直接退出
                dismiss();
            }
        });
    }

    @Override
    protected void close() {
        super.close();

        // The close event is reported after the base close has run.
        ShareReport.reportEvent(getContext(), "VIP_Page", "退出试听课弹框关闭");
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Shows again with the values kept by setup(), without applying the daily check again.
        show(activity, trailNumber, jumpUrl, false);
    }

    /**
     * 控制试听弹框一天只弹一次
     */
    private static boolean initView() {
        // With nothing stored, the default 0 is read, which is not today, so the first call ever
        // returns true.
        long time = AppComponents.getPrefs().getLong("vip_exit_prompt", 0);
        return !TimeUtil.isSameDay(time, System.currentTimeMillis());
    }

    private static void recordPromptShown() {
        // apply() writes the time asynchronously, while the in-memory preferences see it at once.
        AppComponents.getPrefs().edit().putLong("vip_exit_prompt", System.currentTimeMillis()).apply();
    }
}
