/*
 * Shows a guide dialog after a box is opened, with a title, a confirm label and an optional route.
 * show() inflates it into the outermost activity's content view and attaches it. setData then
 * stores the three values and fills the views that getView() bound. Tapping confirm opens the
 * route if there is one, reports an event and dismisses the dialog. The stored values let
 * handleScreenChange build the same dialog again in another activity.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class BoxOpenedGuideDlg extends NewStandardDlg {

    public BoxOpenedGuideDlg(@NonNull Context context) {
        super(context);
    }

    public BoxOpenedGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpenedGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds a new dialog in the given activity from the saved title, confirm text and route.
        // This instance is not removed here.
        show(activity, title, confirmText, jumpUrl);
    }

    public static void show(Activity activity, String title, String confirm, String jumpUrl) {
        // Only a null activity is rejected here; a destroyed one is not checked before inflating.
        if (null == activity) {
            return;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup contentView = ActivityHelper.getContentView(activity);
        if(contentView == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        BoxOpenedGuideDlg dlg = (BoxOpenedGuideDlg) inflater.inflate(
                R.layout.dlg_box_open_guide, contentView, false);
        contentView.addView(dlg);
        // Relies on titleView, confirmView and decorationView already being bound by getView(),
        // since initView writes to them at once.
        dlg.setData(title, confirm, jumpUrl);
    }

    @Override
    public void getView() {
        titleView = (TextView) findViewById(R.id.text_title);
        confirmView = (TextView) findViewById(R.id.text_confirm);
        decorationView = (ImageView) findViewById(R.id.img_decoration);
    }

    /**
     * These values are kept after setup so handleScreenChange can rebuild the dialog.
     */
    private String title;
    private TextView titleView;
    private String confirmText;
    private TextView confirmView;
    private String jumpUrl;
    private ImageView decorationView;
    private void setData(String title, String confirmText, String jumpUrl) {
        this.title = title;
        this.confirmText = confirmText;
        this.jumpUrl = jumpUrl;
        initView();
    }

    private void initView() {
        titleView.setText(title);
        confirmView.setText(confirmText);
        AppComponents.getImageLoader().displayResourceSmall(R.drawable.box_open_decoration, decorationView);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(BoxOpenedGuideDlg.this);
                // The route opens only when jumpUrl is non-empty and the activity is still alive.
                // The event is reported and the dialog dismissed either way.
                if (!TextUtils.isEmpty(jumpUrl)  && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, jumpUrl);
                }
                ShareReport.reportEvent(activity, "My_Collection", "开宝箱后升级VIP点击");
                BoxOpenedGuideDlg.this.dismiss();
            }
        });
    }
}
