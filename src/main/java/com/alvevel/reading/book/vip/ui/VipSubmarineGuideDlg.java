/*
 * Guide dialog inflated into an activity's root view to present a GuideCard with a description, an
 * image and a confirm button. showGuide creates and attaches it, setData fills it and wires the
 * button, and handleScreenChange attaches a new dialog built from the stored card. The confirm
 * click dismisses the dialog, reports an event and opens the card's route.
 */
package com.alvevel.reading.book.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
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
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.ui.widgets.StandardDlg;

public class VipSubmarineGuideDlg extends StandardDlg {

    /**
     * Kept by setData so handleScreenChange can rebuild the dialog with the same content.
     */
    private GuideCard guide;
    private TextView descText, confirmButton;
    private ImageView achievImage;

    public VipSubmarineGuideDlg(@NonNull Context context) {
        super(context);
    }

    public VipSubmarineGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipSubmarineGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs,
                                @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipSubmarineGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs,
                                @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns without showing anything when the activity is destroyed or has no root view.
     */
    public static void showGuide(Activity activity, GuideCard guide) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // A child activity is replaced by its parent, so the dialog attaches to the parent's root
        // view.
        if (activity.getParent() != null) activity = activity.getParent();
        ViewGroup container = ActivityHelper.getRootView(activity);
        if (container == null) {
            return;
        }

        // The layout's root element must be this class or the cast throws; the dialog is attached
        // before setData, which reads the fields that getView assigns.
        VipSubmarineGuideDlg dlg = (VipSubmarineGuideDlg)LayoutInflater.from(activity).inflate(R.layout.dlg_submarine_guide, container, false);
        container.addView(dlg);
        dlg.setData(guide);
    }

    @Override
    public void getView() {
        descText = (TextView) findViewById(R.id.text_desc);
        confirmButton = (TextView) findViewById(R.id.text_confirm);
        achievImage = (ImageView) findViewById(R.id.img_achiev);

        adjustBodyWidth(confirmButton);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds and attaches a new dialog for the given activity from the stored guide.
        showGuide(activity, guide);
    }

    public void setData(final GuideCard guide) {
        this.guide = guide;
        descText.setText(guide.getDesc());
        AppComponents.getImageLoader().loadImage(guide.getPic(), achievImage);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                dismiss();
                Activity activity = ActivityHelper.getActivity(VipSubmarineGuideDlg.this);
                ShareReport.reportEvent(activity, "VIP_Album", "付费升级弹框支付按钮点击");
                // The route opens only when it is non-empty and the activity is still alive; the
                // event is reported either way.
                if (!TextUtils.isEmpty(guide.getRoute())
                        && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, guide.getRoute());
                }
            }
        });
    }
}
