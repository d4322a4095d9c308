/*
 * Shows a self-hiding notice header with avatar, nickname and text: show fills the views, sets the
 * tap action and starts a ten-second timer, and hide fades the header out over 300 ms. The showing
 * flag and hideAnimator together decide the end state, so a show during a running fade-out cancels
 * it and keeps the header visible. A tap opens the message screen for the given chat item and
 * hides the header.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.weldalor.chat.ChatItem;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.comment.CommentMessageActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

public class HomeNoticeHead extends RelativeLayout {

    public HomeNoticeHead(Context context) {
        super(context);
    }

    public HomeNoticeHead(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeNoticeHead(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeNoticeHead(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean showing;
    private Animator hideAnimator;
    private OnCloseListener closeListener;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups must run before show, since show writes to the views without checks.
        avatarView = (ImageView) findViewById(R.id.imvNoticeAvator);
        descView = (TextView) findViewById(R.id.tvNoticeDesc);
        nicknameView = (TextView) findViewById(R.id.tvNickname);
        ImageView moreView = (ImageView) findViewById(R.id.imvNoticeMore);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_histroy_homework_more, moreView);
    }

    public void show(String avatar, String desc, String nickname, final ChatItem chatItem) {
        AppComponents.getImageLoader().displaySmall(avatar, avatarView, R.drawable.default_avatar);
        nicknameView.setText(nickname);
        descView.setText(desc);
        setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                Activity activity = ActivityHelper.getActivity(HomeNoticeHead.this);
                ShareReport.reportEvent(activity, "Main_Page", "提醒消息点击");
                // The tap is reported even when the activity is gone, but only a live activity
                // opens the message screen and hides the header.
                if (!cn.obvalia.talk.ui.base.BaseActivity.isDestroy(activity)) {
                    CommentMessageActivity.openMessageNotice((Context) activity, chatItem);
                    hide();
                }
            }
        });
        // Set before cancelling, because cancel runs the fade's end callback, which leaves the
        // view visible only when showing is true and then restores alpha to 1.
        showing = true;
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        setVisibility(VISIBLE);
        // hides itself after ten seconds
        removeCallbacks(autoHideTask);
        // Posted after the removal above, so each show restarts the full ten seconds instead of
        // keeping an earlier deadline.
        postDelayed(autoHideTask, 10000);

    }

    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public void hide() {
        showing = false;
        removeCallbacks(autoHideTask);
        // A fade already running is left to finish, so repeated hide calls start one animation and
        // notify the listener once.
        if (hideAnimator != null) {
            return;
        }
        hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        hideAnimator.setDuration(300);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideAnimator = null;
                if (!showing) {
                    setVisibility(INVISIBLE);
                }
                // Alpha returns to 1 whether or not the view was hidden, so a later show appears
                // fully opaque without animating alpha.
                setAlpha(1);
            }
        });
        hideAnimator.start();
        // The listener hears about the close when the fade starts, not when it ends.
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public interface OnCloseListener {
        void onClose();
    }

    public void setOnNoticeCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    private TextView nicknameView;
    private TextView descView;
    private ImageView avatarView;
}
