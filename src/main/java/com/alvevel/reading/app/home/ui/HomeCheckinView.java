/*
 * A frame-animated image that acts as the daily check-in button. It shows one of two 20-frame
 * drawable sequences depending on whether a check-in is due, and animates only while not checked
 * in and not paused. A click enters a loading state, records the click time and fetches the daily
 * task; the result opens the returned route or toasts the returned text. Per-user timestamps in
 * prefs, keyed by a prefix plus the user id, track the last click (cooldown until the next
 * calendar day) and the last home entry (a sound plays on the first entry of a new day).
 */
package com.alvevel.reading.app.home.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.DailyTaskApi;
import com.alvevel.ui.widgets.FrameImageView;

import org.jetbrains.annotations.NotNull;

public class HomeCheckinView extends FrameImageView implements View.OnClickListener {

    /**
     * Frames used whenever checked in or when the cooldown has not ended. A click also switches to
     * them at once.
     */
    public final int[] signImages = {R.drawable.img_dragan_sign_0, R.drawable.img_dragan_sign_1,
            R.drawable.img_dragan_sign_2, R.drawable.img_dragan_sign_3, R.drawable.img_dragan_sign_4,
            R.drawable.img_dragan_sign_5, R.drawable.img_dragan_sign_6, R.drawable.img_dragan_sign_7,
            R.drawable.img_dragan_sign_8, R.drawable.img_dragan_sign_9, R.drawable.img_dragan_sign_10,
            R.drawable.img_dragan_sign_11, R.drawable.img_dragan_sign_12, R.drawable.img_dragan_sign_13,
            R.drawable.img_dragan_sign_14, R.drawable.img_dragan_sign_15, R.drawable.img_dragan_sign_16,
            R.drawable.img_dragan_sign_17, R.drawable.img_dragan_sign_18, R.drawable.img_dragan_sign_19
    };

    /**
     * Frames used only when not checked in and the last click fell on an earlier day.
     */
    public final int[] unsignImages = {R.drawable.img_dragan_unsign_0, R.drawable.img_dragan_unsign_1,
            R.drawable.img_dragan_unsign_2, R.drawable.img_dragan_unsign_3, R.drawable.img_dragan_unsign_4,
            R.drawable.img_dragan_unsign_5, R.drawable.img_dragan_unsign_6, R.drawable.img_dragan_unsign_7,
            R.drawable.img_dragan_unsign_8, R.drawable.img_dragan_unsign_9, R.drawable.img_dragan_unsign_10,
            R.drawable.img_dragan_unsign_11, R.drawable.img_dragan_unsign_12, R.drawable.img_dragan_unsign_13,
            R.drawable.img_dragan_unsign_14, R.drawable.img_dragan_unsign_15, R.drawable.img_dragan_unsign_16,
            R.drawable.img_dragan_unsign_17, R.drawable.img_dragan_unsign_18, R.drawable.img_dragan_unsign_19
    };

    /**
     * While true, setAnimating always stops the animation.
     */
    private boolean checkedIn;
    /**
     * Set by markNewUserEntry and cleared by the first click, so the new-user event is reported
     * once.
     */
    private boolean showNewUserTip;

    public HomeCheckinView(Context context) {
        super(context);
        init();
    }

    public HomeCheckinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeCheckinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(this);
        // Configures the frame animation with duration 800 and interval 2000 before any images are
        // set.
        Options mOptions = new Options();
        mOptions.setDuration(800).setInterval(2000);
        setOption(mOptions);
        adjustTopMargin();
    }

    /**
     * 点击签到：请求每日任务，返回路由时跳转，否则提示返回的信息
     */
    @AutoClick
    @Override
    public void onClick(final View v) {
        ClickTracker.reportClick(v);
        // Reported before the destroyed-activity check, so it counts even when the click goes no
        // further.
        if (showNewUserTip) {
            ShareReport.reportEvent(getContext(), "NewMain_Page", "新用户海精灵点击");
            showNewUserTip = false;
        }
        final Activity activity = ActivityHelper.findActivity(this);

        // With no live activity, the click changes nothing: no loading state, no frame switch and
        // no request.
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        ShareReport.reportEvent(activity, "NewMain_Page", "海精灵点击");
        setLoadingState(activity);

        setImages(signImages);
        // The cooldown time is written at click time, so a failed request still keeps unsignImages
        // away until the next day.
        recordCheckinClick();
        DailyTaskApi.fetchDailyTask(AppComponents.getAccountManager().getUserId(), new DailyTaskApi.DailyTaskCallback() {
            @Override
            public void onSuccess(String text, String route) {
                // If the activity died during the request, the loading state is left as it was.
                if (BaseActivity.isDestroy(activity)) {
                    return;
                }
                clearLoadingState(activity);
                // A non-empty route is opened; an empty route shows the text instead.
                if (activity != null && !TextUtils.isEmpty(route)) {
                    Router.getInstance().open(activity, route);
                } else if (TextUtils.isEmpty(route)) {
                    ToastUtil.show(text);
                }
            }

            @Override
            public void onFailure(String error) {
                // The error toast shows even when the activity is already gone.
                ToastUtil.show(error);
                if (BaseActivity.isDestroy(activity)) {
                    return;
                }
                clearLoadingState(activity);
            }
        });
    }

    public void setChecked(boolean checked) {
        checkedIn = checked;
        // The unsign frames appear only when not checked and no click happened today. For example,
        // a click this morning followed by setChecked(false) still shows signImages.
        if (isCheckinCooldownOver() && !checked) {
            setImages(unsignImages);
        } else {
            setImages(signImages);
        }
        // Starts the animation unless checked is true.
        setAnimating(false);
        // Every call also updates the entry timestamp, so the sound plays at most once per day
        // through this path.
        checkEnterNotice();

    }

    public void pauseAnim() {
        setAnimating(true);
    }

    /**
     * 调整图片上方的边距
     */
    public void adjustTopMargin() {

        // Posted so the layout params and measured height exist when it runs.
        post(new Runnable() {
            @Override
            public void run() {
                if(DisplayUtil.isTablet(TalkApplication.getInstance())){
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    if (layoutParams == null) {
                        return;
                    }
                    int imageHeight = getImageHeight();
                    // Tablet example: a screen height of 2048, 150 dp of 300 and an image height
                    // of 1500 give a ratio of 1748 / 1500 ≈ 1.165. That ratio is then kept between
                    // 1.0 and 1.2.
                    float heightDiff = (DisplayUtil.getScreenHeight(TalkApplication.getInstance())
                            - DisplayUtil.dpToPx(150, TalkApplication.getInstance())) * 1.0f;
                    heightDiff = heightDiff / imageHeight;
                    heightDiff = Math.max(1.0f, heightDiff);
                    // 最大放大到1.2倍
                    heightDiff = heightDiff > 1.2 ? 1.2f : heightDiff;
                    float factor = 0.6776557f;
                    layoutParams.topMargin = (int) (imageHeight * factor * heightDiff);
                    setLayoutParams(layoutParams);
                }else{
                    // Places the view so topMargin plus its own height equals the screen height
                    // minus 160 dp. For example, 1920 − 480 − 300 = 1140.
                    int topMargin = DisplayUtil.getScreenHeight(TalkApplication.getInstance())
                            - DisplayUtil.dpToPx(160, TalkApplication.getInstance()) - getHeight();
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    // Any params type other than margin params is left unchanged.
                    if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topMargin;
                        setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    private int getImageHeight() {
        // 按1640/1125的比例来等比计算
        int width = DisplayUtil.getScreenWidth(TalkApplication.getInstance());
        Activity activity = ActivityHelper.findActivity(this);
        if (activity instanceof BaseActivity) {
            // 横屏界面按高/宽的比例来缩放
            if (((BaseActivity) activity).canLandscape()) {
                // 平板的横屏模式
                if(DisplayUtil.isTablet(TalkApplication.getInstance())){
                    return (int)(width * 879 / 768f);
                }else{
                    return (int) (width * 480f / 768f);
                }
            }
        }
        // For example, a screen width of 1080 gives 1080 × 1640 / 1125 ≈ 1574.
        return (int) (width * 1640 / 1125f);
    }

    private void setAnimating(boolean animating) {
        // Animation runs only for a false argument while not checked in; every other case stops
        // it.
        if (!animating && !checkedIn) {
            startAnim();
        } else {
            stopAnim();
        }
    }

    /**
     * 记录进入首页的时间，与上次进入不在同一天时播放提示音
     */
    private void checkEnterNotice() {
        // A missing key reads as 0. The stored time is replaced before the comparison, so a second
        // call on the same day finds today's time.
        long lastEnterTime = AppComponents.getPrefs().getLong("has_enter_home"
                + AppComponents.getAccountManager().getUserId(), 0);
        long currentTime = System.currentTimeMillis();
        AppComponents.getPrefs().edit()
                .putLong("has_enter_home" + AppComponents.getAccountManager().getUserId(), currentTime)
                .apply();
        if (!TimeUtil.isSameDay(lastEnterTime, currentTime)) {
            playNoticeSound();
        }
    }

    /**
     * Writes the same entry key as checkEnterNotice, so a later same-day check plays no sound.
     */
    public void markNewUserEntry() {
        showNewUserTip = true;
        long currentTime = System.currentTimeMillis();
        AppComponents.getPrefs().edit()
                .putLong("has_enter_home" + AppComponents.getAccountManager().getUserId(), currentTime)
                .apply();
    }

    private void playNoticeSound() {
        // Creates the player on a background thread. MediaPlayer.create returns null on failure,
        // in which case no sound plays.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.checkin_notice);
                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Each player releases itself once playback completes.
                            mp.release();
                        }
                    });
                    mp.start();
                }
                return null;
            }
        }.execute();
    }

    /**
     * 进入加载状态：停止动画、禁止点击并显示加载框
     */
    private void setLoadingState(@NotNull Activity activity) {
        // Stops the animation and blocks further clicks until clearLoadingState runs.
        setAnimating(true);
        setEnabled(false);
        LoadingDialog.show(activity);
    }

    /**
     * 退出加载状态：恢复动画、允许点击并隐藏加载框
     */
    private void clearLoadingState(@NotNull Activity activity) {
        setAnimating(false);
        setEnabled(true);
        LoadingDialog.dismiss(activity);
    }

    /**
     * 判断签到冷却时间是否结束
     */
    private boolean isCheckinCooldownOver() {
        // A missing key reads as 0, meaning no click has been recorded yet.
        long lastPressTime = AppComponents.getPrefs().getLong("last_click_checkin"
                + AppComponents.getAccountManager().getUserId(), 0);
        long currentTime = System.currentTimeMillis();
        return !TimeUtil.isSameDay(lastPressTime, currentTime);
    }

    /**
     * 记录当前签到时间，用于判断签到冷却结束
     */
    private void recordCheckinClick() {
        AppComponents.getPrefs().edit()
                .putLong("last_click_checkin" + AppComponents.getAccountManager().getUserId()
                        , System.currentTimeMillis())
                .apply();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frame animation when the view leaves the window.
        pauseAnim();
    }
}
