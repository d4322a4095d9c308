/*
 * Shows a renewal prompt inside the current activity's root view. The prompt is a background image
 * that, when clicked, opens a route URL, closes the prompt and reports one of two analytics
 * events. The static show method inflates the view, adds it to the root view and then passes in
 * the bitmap and URL. setData keeps both in fields so handleScreenChange can build a fresh copy on
 * another activity. onFinishInflate narrows the image in landscape before any data arrives.
 */
package com.alvevel.reading.app.home.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.ui.widgets.NewStandardDlg;

/**
 * 会员即将到期或已过期时的续费弹框
 */
public class VipRenewDlg extends NewStandardDlg {
    /**
     * Route opened on image click; kept so handleScreenChange can rebuild the prompt with the same
     * target.
     */
    private String url;
    private Bitmap bgBitmap;

    @BindView(R.id.img_bg)
    ImageView imgBg;

    public VipRenewDlg(@NonNull Context context) {
        super(context);
    }

    public VipRenewDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipRenewDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns without showing anything when the activity is destroyed or has no root view. A null
     * bitmap is passed straight to setImageBitmap, which then shows no image.
     */
    public static void show(Activity activity, Bitmap bitmap, String url) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // An embedded child activity is swapped for its parent so the prompt is added to the outer
        // window's root view.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup vgRoot = ActivityHelper.getRootView(activity);
        if (vgRoot == null) {
            return;
        }

        // Inflating with attachToRoot false returns the layout root itself, which must be a
        // VipRenewDlg for this cast. It is then added as the root's last child so it draws above
        // the existing content.
        VipRenewDlg dlg = (VipRenewDlg) LayoutInflater.from(activity).inflate(R.layout.vip_renew_dlg, vgRoot, false);
        vgRoot.addView(dlg);
        dlg.setData(bitmap, url);
        dlg.setDimissOnTouch(false);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        VipRenewDlg.show(activity, bgBitmap, url);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!DisplayUtil.isPortrait(getContext())) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imgBg.getLayoutParams();
            // Landscape divides whatever percent width the layout gives the image by 2.3; for
            // example, 0.92 becomes 0.4.
            params.matchConstraintPercentWidth /= 2.3f;
        }
    }

    public void setData(Bitmap bitmap, final String url) {
        this.bgBitmap = bitmap;
        this.url = url;
        imgBg.setImageBitmap(bitmap);

        imgBg.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The URL is opened only when it is non-empty and the host activity is alive, but
                // the prompt is dismissed and the event reported in every case.
                Activity activity = ActivityHelper.getActivity(VipRenewDlg.this);
                if (!TextUtils.isEmpty(url) && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, url);
                }
                dismiss();

                // A user who is still VIP gets the about-to-expire event label; anyone else gets
                // the already-expired label.
                if (SelfProfileManager.getInstance().isVip()) {
                    ShareReport.reportEvent(activity, "Main_Page", "会员卡即将过期弹框点击");
                } else {
                    ShareReport.reportEvent(activity, "Main_Page", "会员卡已经过期弹框点击");
                }
            }
        });
    }
}
