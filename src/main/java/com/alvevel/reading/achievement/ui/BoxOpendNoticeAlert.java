/*
 * Shows a short message as an overlay that any touch closes. show() adds it to the content view of
 * the activity, or of the parent activity when the given one is embedded. During inflation,
 * onFinishInflate binds the text views and loads the close and decoration icons. Because of that,
 * show() can fill in the message right after inflate and before the view is attached. Unlike a
 * window dialog, the overlay lives in the activity's own view hierarchy and goes away with it.
 */
package com.alvevel.reading.achievement.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public class BoxOpendNoticeAlert extends LinearLayout {
    private ImageView fishView;
    private ImageView closeView;
    private TextView noticeText;
    private TextView buttonText;

    public BoxOpendNoticeAlert(Context context) {
        super(context);
    }

    public BoxOpendNoticeAlert(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpendNoticeAlert(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoxOpendNoticeAlert(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 显示宝箱开启提示框
     * @param activity 显示界面
     * @param msg 提示信息
     * @return 提示框实例，无法显示时为null
     */
    public static BoxOpendNoticeAlert show(Activity activity, String msg) {
        if(BaseActivity.isDestroy(activity)) {
            return null;
        }

        // For an activity hosted inside another activity, the overlay goes into the outer
        // activity's content view instead of the embedded one.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        ViewGroup contentView = ActivityHelper.getContentView(activity);
        if (contentView == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        BoxOpendNoticeAlert alert = (BoxOpendNoticeAlert)inflater.inflate(
                R.layout.box_opend_notice_alert, contentView, false);
        // This works straight after inflate because onFinishInflate has already looked up
        // noticeText.
        alert.setData(msg);
        contentView.addView(alert);
        return alert;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeView = (ImageView)findViewById(R.id.imvClose);
        fishView = (ImageView)findViewById(R.id.imvDecoration);
        noticeText = (TextView)findViewById(R.id.tvNotice);
        buttonText = (TextView)findViewById(R.id.tvBtn);
        // The icons are loaded once per inflation, through the shared image loader.
        loadIcons();
    }

    private void loadIcons() {
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_close_dlg, closeView);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_dlg_fish, fishView);
    }

    private void setData(String msg) {
        noticeText.setText(msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches this view is consumed, including ones its children don't
        // handle. So any tap on the overlay closes it, and nothing beneath receives the event.
        this.dismiss();
        return true;
    }

    /**
     * Removes the view only when it has a parent, so a second call does nothing.
     */
    private void dismiss(){
        ViewGroup parent = (ViewGroup) this.getParent();
        if (null != parent) {
            parent.removeView(this);
        }
    }
}
