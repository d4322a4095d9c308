/*
 * Shows a check-in prompt as an overlay on the activity's decor view: a book cover, an HTML title,
 * a close icon and a hint to bind WeChat that appears only when needed. show either reuses an
 * alert already in the window or inflates and fades in a new one, then sets its title, cover and
 * listener. Every click handler and dismiss end in hide, which fades the view out and removes it.
 * The hiding flag starts true and only show clears it, so hide and the false result from outside
 * touches act only on an alert that show has made active. Once inflated, the view listens to the
 * profile manager and the event bus, so the WeChat hint updates after binding succeeds.
 */
package com.alvevel.reading.book.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WechatBindManager;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.SelfProfileManager.ProfileChangeListener;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.ui.widgets.CornerImageView;

import de.greenrobot.event.EventBus;

/**
 * 打卡页面
 */

public class PictureBookTaskAlert extends LinearLayout implements ProfileChangeListener {
    private TextView titleView;
    private BookView bookView;
    private CornerImageView coverView;
    private ImageView closeView;
    private boolean hiding = true;
    private ShareCheckListener shareListener;

    public PictureBookTaskAlert(Context context) {
        super(context);
    }

    public PictureBookTaskAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureBookTaskAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PictureBookTaskAlert(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static void show(Activity activity, String pictureBookCover, String title, ShareCheckListener listener) {
        if (activity == null) {
            return;
        }

        // When the activity is hosted inside a parent activity, the alert goes onto the parent's
        // window so it covers that whole window.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parentFl = (FrameLayout) activity.getWindow().getDecorView();

        if (parentFl == null) {
            return;
        }

        ShareReport.reportEvent(activity, "Main_Page", "打卡页面弹出");
        // An alert found under this id is reused, so repeated show calls update it rather than
        // stacking a second one.
        PictureBookTaskAlert taskAlert = (PictureBookTaskAlert) parentFl.findViewById(R.id.viewPictureBookTaskAlert);
        boolean attached = taskAlert != null;

        if (taskAlert == null) {
            // attachToRoot is false so inflate returns the alert itself rather than parentFl,
            // which the cast needs; the alert is then added by hand and starts fully transparent
            // for the fade-in.
            taskAlert = (PictureBookTaskAlert) inflater.inflate(R.layout.view_picture_book_task, parentFl, false);
            parentFl.addView(taskAlert);
            taskAlert.setAlpha(0.f);
        }
        taskAlert.setTitle(title);
        taskAlert.setOnCheckShare(listener);
        taskAlert.setPictureBookCover(pictureBookCover);
        // Clearing hiding enables hide and the outside-touch false result; an alert that was
        // already attached is not faded in again.
        taskAlert.setHiding(false);

        if (!attached) {
            taskAlert.animate().alpha(1.f).setDuration(300).start();
        }
    }

    /**
     * Returns true when an alert was found and told to hide. Unlike show it looks only at the
     * given activity's own window, and activity must not be null.
     */
    public static boolean dismiss(Activity activity) {
        FrameLayout parentFl = (FrameLayout) activity.getWindow().getDecorView();
        PictureBookTaskAlert taskAlert = (PictureBookTaskAlert) parentFl.findViewById(R.id.viewPictureBookTaskAlert);
        if (taskAlert != null) {
            taskAlert.hide();
            return true;
        }
        return false;
    }

    /**
     * All child lookups and wiring happen here, so the alert must come from inflating its layout;
     * the plain constructors leave every view field null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.tvTitle);
        bookView = (BookView) findViewById(R.id.bookView);
        closeView = (ImageView) findViewById(R.id.imvClose);
        coverView = (CornerImageView) findViewById(R.id.imvBg);
        initViews();
    }

    private void initViews() {
        // BookView derives all of its inner sizes from this 123 dp value.
        int coverSize = DisplayUtil.dpToPx(123, getContext());
        bookView.setBookSize(coverSize);
        // Tapping the cover or the button reports true and closes the alert; the close icon
        // further down reports false.
        bookView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (shareListener != null) {
                    shareListener.onResult(true);
                }
                hide();
            }
        });
        findViewById(R.id.tvBtn).setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (shareListener != null) {
                    shareListener.onResult(true);
                }
                hide();
            }
        });
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_close_dlg, closeView);
        findViewById(R.id.imvClose).setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (shareListener != null) {
                    shareListener.onResult(false);
                }
                hide();
            }
        });

        //设置圆角
        int cornerSize = DisplayUtil.dpToPx(15, getContext());
        coverView.setCorner(cornerSize, cornerSize, 0, 0);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.checkin_dlg_bg, coverView);
        refreshWxBindHint();
        // Both registrations are made at inflation and undone in onDetachedFromWindow, so the
        // removal at the end of hide is what releases them.
        EventBus.getDefault().register(this);
        SelfProfileManager.getInstance().addListener(this);
    }

    private void refreshWxBindHint() {
        UserProfileDetail detail = SelfProfileManager.getInstance().getProfile();
        View vgWxBindHint = findViewById(R.id.vgWxBindHint);
        // A profile that has not loaded yet is treated like one that is already bound, so the hint
        // stays hidden until a loaded profile shows WeChat is not bound.
        if (detail == null || detail.isWechatBound()) {
            vgWxBindHint.setVisibility(GONE);
        } else {
            vgWxBindHint.setVisibility(VISIBLE);
            // A new listener is set on each refresh; the click does nothing when no host activity
            // can be found from this view.
            vgWxBindHint.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);

                    Activity activity = ActivityHelper.getActivity(PictureBookTaskAlert.this);
                    if (activity == null) {
                        return;
                    }
                    WebViewActivity.open(activity, WebPage.kUserWXFollow.getUrl());
                    ShareReport.reportEvent(getContext(), "Clock_Act", "微信提醒点击");
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hiding && shareListener != null) {
            shareListener.onResult(false);
        }
        hide();
        return true;
    }

    private void setHiding(boolean hiding) {
        this.hiding = hiding;
    }

    /**
     * The early return turns repeated calls during the 300 ms fade into no-ops; the view leaves
     * its parent only when the animation ends.
     */
    private void hide() {
        if (hiding) {
            return;
        }
        hiding = true;
        animate().alpha(0.f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup parent = (ViewGroup) PictureBookTaskAlert.this.getParent();
                if (parent != null) {
                    parent.removeView(PictureBookTaskAlert.this);
                }
            }
        }).start();
    }

    private void setPictureBookCover(String pictureBookCover) {
        if (bookView != null) {
            bookView.setBookCover(pictureBookCover);
        }
    }

    private void setTitle(String title) {
        if (titleView != null) {
            // The title is set as HTML, so markup in the title string is rendered.
            HtmlTextUtils.setHtmlText(titleView, title);
        }
    }

    private void setOnCheckShare(ShareCheckListener listener) {
        shareListener = listener;
    }

    @Override
    public void onProfileChanged() {
        refreshWxBindHint();
    }

    /**
     * EventBus calls this on the main thread for each posted EnumValue; a successful WeChat bind
     * reloads the profile, which through onProfileChanged can then hide the hint.
     */
    public void onEventMainThread(EnumValue value) {
        if (value.getType() == WechatBindManager.BindEvent.BindSucc) {
            SelfProfileManager.getInstance().refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        SelfProfileManager.getInstance().removeListener(this);
    }

    public interface ShareCheckListener {
        /**
         * 点击绘本或按钮时为 true，关闭弹窗时为 false
         */
        void onResult(boolean succ);
    }
}
