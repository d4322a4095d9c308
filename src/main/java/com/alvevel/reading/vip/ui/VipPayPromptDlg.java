/*
 * Overlay shown after a failed VIP purchase. show inflates it into the activity's root view group,
 * turns off dismiss-on-touch, stores the listener and reports that the overlay appeared. The
 * decoration field and both click methods are wired through ButterKnife by
 * VipPayPromptDlg_ViewBinding. Tapping the body dismisses and calls the listener; cancel only
 * dismisses. Each reports its own event.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class VipPayPromptDlg extends NewStandardDlg {

    public VipPayPromptDlg(@NonNull Context context) {
        super(context);
    }

    public VipPayPromptDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipPayPromptDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, PayPromptListener listener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        final ViewGroup decorView = ActivityHelper.getRootGroup(activity);
        if (null == decorView) {
            return;
        }

        VipPayPromptDlg dlg = (VipPayPromptDlg) LayoutInflater.from(activity)
                .inflate(R.layout.dlg_vip_pay_prompt, decorView, false);
        // Dismiss-on-touch is turned off and the listener stored before the view is added.
        dlg.setDimissOnTouch(false);
        dlg.setOnActionListener(listener);
        decorView.addView(dlg);

        ShareReport.reportEvent(activity, "VIP_Page", "VIP购买失败弹框出现");
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds the prompt again on the new activity with the stored listener, which also reports
        // the appearance event again.
        show(activity, listener);
    }

    private PayPromptListener listener;

    private void setOnActionListener(PayPromptListener listener) {
        this.listener = listener;
    }

    @Override
    public void getView() {
        // Reads imgDecoration, so the ButterKnife binding must have run before getView.
        imgDecoration.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmapLarge(getContext(),
                R.drawable.decoration_vip_prompt_pay));
    }

    @BindView(R.id.img_decoration)
    ImageView imgDecoration;

    @OnClick(R.id.tvCancel)
    void onCancel() {
        // Cancel dismisses and reports but never calls the listener.
        dismiss();
        ShareReport.reportEvent(ActivityHelper.getActivityOf(this), "VIP_Page", "VIP购买失败弹框含泪放弃点击");
    }

    @OnClick(R.id.vg_body)
    void onConfirm() {
        // The listener is optional; dismissal and the event happen regardless.
        dismiss();
        if (listener != null) {
            listener.onPayPromptConfirmed();
        }
        ShareReport.reportEvent(ActivityHelper.getActivityOf(this), "VIP_Page", "VIP购买失败弹框参加返学费点击");
    }

    public interface PayPromptListener {
        void onPayPromptConfirmed();
    }
}
