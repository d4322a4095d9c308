/*
 * Shows a level-up overlay by inflating it into the activity's content view, filling the level
 * image and text, and adding it on top. Inflating runs onFinishInflate, which looks up the child
 * views and wires the buttons, before show fills levelView and descView, so show relies on that
 * order. The alert has no timer and stays until dismiss removes it from its parent.
 */
package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

/**
 * The level-up popup: the new level's picture and the server's text (HTML, like the other reward
 * texts). Laid over the activity's content view like AchieveGetAlert; the OK button and the close
 * icon take it away.
 */
public class LevelUpgradeAlert extends RelativeLayout {
    private ImageView levelView;
    private TextView descView;

    public LevelUpgradeAlert(@NonNull Context context) {
        super(context);
    }

    public LevelUpgradeAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelUpgradeAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null, showing nothing, for a destroyed activity or one without a content view.
     */
    public static LevelUpgradeAlert show(Activity activity, String text, String imageUrl) {
        if (BaseActivity.isDestroy(activity)) {
            return null;
        }
        ViewGroup contentView = ActivityHelper.getContentView(activity);
        if (contentView == null) {
            return null;
        }
        // attachToRoot is false, so the layout params come from contentView while the view is
        // added only after its content is set.
        LevelUpgradeAlert alert = (LevelUpgradeAlert) LayoutInflater.from(activity)
                .inflate(R.layout.level_upgrade_alert, contentView, false);
        // The image request and the text are set before addView, so the alert is populated when it
        // is added.
        AppComponents.getImageLoader().displayLarge(imageUrl, alert.levelView);
        // The text is rendered as HTML rather than plain text.
        HtmlTextUtils.setHtmlText(alert.descView, text);
        contentView.addView(alert);
        return alert;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        levelView = (ImageView) findViewById(R.id.imvLevel);
        descView = (TextView) findViewById(R.id.tvLevelDesc);
        // One listener instance serves both the OK button and the close icon.
        OnClickListener dismissListener = new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                // Each click is reported to the click tracker before the alert is removed.
                ClickTracker.reportClick(v);
                dismiss();
            }
        };
        ((Button) findViewById(R.id.btnLevelOk)).setOnClickListener(dismissListener);
        findViewById(R.id.imvLevelClose).setOnClickListener(dismissListener);
    }

    /** Harmless when already gone. */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (null != parent) {
            parent.removeView(this);
        }
    }
}
