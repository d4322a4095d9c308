/*
 * Builds a dialog view inside an activity's root layout that shows an HTML title, a button text
 * and a decoration image, and opens a link when its body is tapped. The static show inflates and
 * attaches it, then bindData fills it and keeps the three values so handleScreenChange can build a
 * fresh copy in another activity.
 */
package com.alvevel.reading.app.home.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class InviteResultDlg extends NewStandardDlg {

    @BindView(R.id.text_title)
    TextView textTitle;
    @BindView(R.id.text_confirm)
    TextView textConfirm;
    @BindView(R.id.img_decoration)
    ImageView imgDecoration;
    @BindView(R.id.vg_body)
    View vgBody;
    private String title;
    private String confirmText;
    private String link;

    public InviteResultDlg(@NonNull Context context) {
        super(context);
    }

    public InviteResultDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InviteResultDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, String title, String confirmText, String link) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        // For an activity nested in a parent, the dialog is attached to the parent's root view
        // instead.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup vgParent = ActivityHelper.getRootView(activity);
        if (vgParent == null) {
            return;
        }
        // Inflating with attachToRoot false still gives layout params from vgParent; the cast
        // needs the layout's root element to be this class.
        InviteResultDlg dlg = (InviteResultDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_invite_result, vgParent, false);
        vgParent.addView(dlg);
        dlg.setDimissOnTouch(false);
        dlg.bindData(title, confirmText, link);
        ShareReport.reportEvent(activity, "Main_Page", "邀请码弹框0元终身VIP出现");
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Shows a new dialog with the stored title, button text and link in the given activity;
        // nothing else is done with this instance here.
        show(activity, title, confirmText, link);
    }

    private void bindData(String title, String confirmText, String link) {
        this.title = title;
        this.confirmText = confirmText;
        this.link = link;
        HtmlTextUtils.setHtmlText(textTitle, title);
        textConfirm.setText(confirmText);
        // The decoration is loaded from resources with the application context on every bind.
        Bitmap navBg = AppComponents.getImageLoader().loadResourceBitmapLarge(TalkApplication.getInstance(), R.drawable.invite_dlg_decoration);
        imgDecoration.setImageBitmap(navBg);
        vgBody.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(InviteResultDlg.this);
                // An empty link or a destroyed activity skips navigation, but the event is still
                // reported and the dialog still dismissed.
                if (!TextUtils.isEmpty(link) && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, link);
                }
                ShareReport.reportEvent(activity, "Main_Page", "邀请码弹框0元终身VIP点击按钮");
                dismiss();
            }
        });
    }
}
