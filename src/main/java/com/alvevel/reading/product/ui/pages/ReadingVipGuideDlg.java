/*
 * Overlays a VIP offer on the current screen. show() inflates the dialog into the content group of
 * the activity, or of its parent when it has one, turns off dismiss-on-touch, attaches the
 * listener and reports a display event. Its click method is wired to the confirm and cancel views
 * by ReadingVipGuideDlg_ViewBinding. Confirm opens VipProfileActivity; any other view counts as
 * cancel. Each path reports an event and notifies the listener. handleScreenChange shows a fresh
 * copy with the same listener.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.NewStandardDlg;

public class ReadingVipGuideDlg extends NewStandardDlg {
    private VipGuideListener listener;

    public ReadingVipGuideDlg(@NonNull Context context) {
        super(context);
    }

    public ReadingVipGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadingVipGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, VipGuideListener listener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        // An embedded child activity has a parent, so the dialog is placed in the parent's content
        // view.
        Activity parent = activity.getParent() != null ? activity.getParent() : activity;

        ViewGroup viewGroup = ActivityHelper.getContentGroup(parent);
        if (viewGroup == null) {
            return;
        }

        // The layout's root must be a ReadingVipGuideDlg or this cast fails. It is inflated
        // unattached, then added to the content group.
        ReadingVipGuideDlg dlg = (ReadingVipGuideDlg) LayoutInflater.from(parent).inflate(R.layout.dlg_reading_vip_guide, viewGroup, false);
        viewGroup.addView(dlg);
        // Touching outside does not close it, so the user must pick one of the buttons.
        dlg.setDimissOnTouch(false);
        dlg.setOnActionListener(listener);
        ShareReport.reportEvent(parent, "Book_Record", "试读结束弹框出现");
    }

    @Override
    public void handleScreenChange(Activity activity) {
        show(activity, listener);
    }

    @OnClick
    public void click(View view) {
        Activity activity = ActivityHelper.getActivity(this);
        if (view.getId() == R.id.text_confirm) {
            if (BaseActivity.isDestroy(activity)) {
                return;
            }
            // The value 22 is passed through unchanged to VipProfileActivity.
            VipProfileActivity.startFromContext(activity, 22);
            ShareReport.reportEvent(activity, "Book_Record", "试读结束弹框开通会员点击");
            if (null != listener) {
                listener.onConfirm();
            }
        } else {
            ShareReport.reportEvent(activity, "Book_Record", "试读结束弹框取消");
            if (null != listener) {
                listener.onCancel();
            }
        }
        dismiss();
    }

    public interface VipGuideListener {
        void onConfirm();

        void onCancel();
    }

    public void setOnActionListener(VipGuideListener listener) {
        this.listener = listener;
    }

}
