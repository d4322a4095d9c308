/*
 * A touch-dismissed overlay that shows an HTML message and a single button. Tapping the button
 * closes the overlay, then opens jumpUrl through the router when one is set. getView() binds the
 * button and message once, reading message and jumpUrl at that moment, so both must be set before
 * it runs. The static isShowing and removeAlert find the overlay in an activity by the view id
 * vgBoxOpenRoot.
 */
package com.alvevel.reading.achievement.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public class BoxOpenedAlert extends FrameLayout{
    private String message;
    private String jumpUrl;

    public BoxOpenedAlert(@NonNull Context context) {
        super(context);
    }

    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static boolean isShowing(Activity activity){
        // A destroyed activity reports nothing showing, which also makes removeAlert return false
        // without touching its views.
        if (BaseActivity.isDestroy(activity)){
            return false;
        }
        return activity.findViewById(R.id.vgBoxOpenRoot) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch not handled by a child, so tapping anywhere outside the button
        // closes the overlay.
        dismiss();
        return  true;
    }

    protected void getView() {
        Button ok = (Button) findViewById(R.id.btnOk);
        // Without a jump target, the button shows the confirm_i_know string. Otherwise the text
        // from the layout is kept.
        if (TextUtils.isEmpty(jumpUrl)) {
            ok.setText(R.string.confirm_i_know);
        }
        ok.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The overlay closes on every button tap, whether or not a route is opened
                // afterwards.
                dismiss();

                Activity activity = ActivityHelper.getActivity(BoxOpenedAlert.this);
                // A route opens only when an activity can be resolved from this view and jumpUrl
                // is non-empty.
                if (activity != null && !TextUtils.isEmpty(jumpUrl)) {
                    Router.getInstance().open(activity, jumpUrl);
                }
            }
        });

        TextView textView = (TextView) findViewById(R.id.tvMsg);
        HtmlTextUtils.setHtmlText(textView, message);
    }

    /**
     * Removes the view with id vgBoxOpenRoot and returns true. It returns false when isShowing
     * finds no such view.
     */
    public static boolean removeAlert(Activity activity){
        if (isShowing(activity)){
            View view = activity.findViewById(R.id.vgBoxOpenRoot);
            ViewGroup parent = (ViewGroup)view.getParent();
            parent.removeView(view);
            return true;
        }
        return false;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) this.getParent();
        if (null != parent) {
            parent.removeView(this);
        }
    }
}
