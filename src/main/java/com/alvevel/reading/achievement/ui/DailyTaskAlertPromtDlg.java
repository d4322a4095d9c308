/*
 * Shows a check-in guide overlay built on StandardDlg. The static show() inflates the layout into
 * an activity's root view, adds it there, then calls setData. setData stores the GuideCard, wires
 * the background-image click that opens the card's route, and loads the card picture. setData
 * reads bgImage's layout params, which getView assigns and sizes from the body view.
 * handleScreenChange calls show() again with the stored card, so the kept data is what a rebuilt
 * dialog displays.
 */
package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.ui.widgets.StandardDlg;

/**
 * 打卡引导弹框
 */

public class DailyTaskAlertPromtDlg extends StandardDlg {
    private ImageView bgImage;
    private TextView descText;

    private GuideCard data;

    /**
     * Returns without showing anything for a destroyed activity. When the activity is embedded in
     * a parent activity, the dialog is attached to the parent's root view instead.
     */
    public static void show(Activity activity, GuideCard data) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        ShareReport.reportEvent(activity, "Book_Record", "打卡引导弹框出现");
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup container = ActivityHelper.getRootView(activity);
        // Inflating against the container but with attachToRoot false gives the dialog the
        // container's layout params. It is then added by hand before setData runs.
        DailyTaskAlertPromtDlg alert = (DailyTaskAlertPromtDlg) inflater.inflate(R.layout.dlg_daily_task_prompt, container, false);
        container.addView(alert);
        alert.setData(data);
        // Turns off StandardDlg's dismiss-on-touch, so the dialog is closed through the
        // background-image click.
        alert.setDimissOnTouch(false);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context) {
        super(context);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void getView() {
        this.bgImage = (ImageView) this.findViewById(R.id.img_bg);
        this.descText = (TextView) this.findViewById(R.id.text_desc);

        // 背景图宽度与弹框主体一致，高度按固定宽高比计算
        View body = findViewById(R.id.body);
        ViewGroup.LayoutParams lp = bgImage.getLayoutParams();
        lp.width = body.getLayoutParams().width;
        // The body's declared layout width is read, not its measured width. Example: a body width
        // of 100px gives a height of (int)(100 × 1.1314102) = 113px.
        lp.height = (int) ( body.getLayoutParams().width * 1.1314102f );

        bgImage.setLayoutParams(lp);
    }

    /**
     * Called with the new activity after a screen change. It inflates a fresh dialog with the same
     * card rather than reusing this view.
     */
    @Override
    public void handleScreenChange(Activity activity) {
        show(activity, this.data);
    }

    /**
     * Each call replaces the click listener on bgImage and starts a new picture load.
     */
    private void setData(final GuideCard guideCard) {
        this.data = guideCard;

        this.bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The dialog is dismissed before anything else. The destroyed-activity check below
                // only skips the navigation and the event report.
                dismiss();

                Activity activity = ActivityHelper.getActivity(DailyTaskAlertPromtDlg.this);
                if (BaseActivity.isDestroy(activity)) {
                    return;
                }

                Router.getInstance().open(activity, guideCard.getRoute());

                ShareReport.reportEvent(activity, "Book_Record", "打卡引导弹框立即参加点击");
            }
        });

        AppComponents.getImageLoader().displayWithListener(guideCard.getPic(), this.bgImage, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                // On a failed load, the bundled fallback image is decoded at the layout size that
                // getView set on bgImage.
                if (!success) {
                    ViewGroup.LayoutParams lp = bgImage.getLayoutParams();
                    bgImage.setImageBitmap(AppComponents.getImageLoader().loadBitmapSized(R.drawable.bg_daily_task_alert,
                            lp.width, lp.height));
                }

                // The description is set only when the load finishes, whether it succeeded or not,
                // so the text appears together with the picture.
                descText.setText(guideCard.getDesc());
            }
        });
    }
}
