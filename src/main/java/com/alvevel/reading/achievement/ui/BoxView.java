/*
 * An image view that serves as the daily box button. It shows an open or closed image and shakes
 * every few seconds while closed. On a tap it asks BoxStatus whether the box was already opened
 * today. If it was, it either calls openBox or fetches a guide card and shows BoxOpenedGuideDlg.
 * If not, it shows ExpOpenBoxView, opens the box once that view reports a tap, then switches to
 * the opened image. isRequesting makes taps be ignored while a request is in progress; the result
 * callbacks clear it. Shaking is driven by one reposting Runnable, and stopShake cancels it.
 */
package com.alvevel.reading.achievement.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.BoxStatus;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.common.guidecard.GuideCardApi;
import com.alvevel.reading.util.guidecard.GuideCard;

import org.jetbrains.annotations.NotNull;

public class BoxView extends AppCompatImageView {

    /**
     * Key passed to GuideCardApi.fetch to get the guide card for the already-opened case.
     */
    private final String boxKey = "picturebook_vip_openbox";

    public BoxView(Context context) {
        super(context);
        initClick();
    }

    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClick();
    }

    public BoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClick();
    }

    /**
     * Starts true, so the box neither shakes nor auto-opens until setIsTodayOpend(false) is
     * called.
     */
    private boolean isTodayOpened = true;
    private boolean isRequesting = false;

    private void initClick() {
        this.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                final Activity activity = ActivityHelper.getActivity(BoxView.this);
                // Taps are ignored when the host activity is gone, since the loading dialog and
                // the alerts need it.
                if (BaseActivity.isDestroy(activity)) {
                    return;
                }
                if (isRequesting) {
                    return;
                }
                isRequesting = true;
                // Stops the shake, disables the view and shows a loading dialog until checkBoxOpen
                // answers.
                setLoadingState(activity);
                BoxStatus.checkBoxOpen(new BoxStatus.BoxStatusCallback() {
                    @Override
                    public void onResult(boolean isOpenedToday) {
                        // clearLoadingState calls updateShake(false), which restarts the shake
                        // while the box is closed. stopShake on the next line cancels it again, so
                        // the box stays still while a follow-up step runs.
                        clearLoadingState(activity);
                        stopShake();
                        if (isOpenedToday) {
                            ShareReport.reportEvent(getContext(), "My_Collection", "打开宝箱后点击");
                            boolean isVip = SelfProfileManager.getInstance().isVip() || !AppComponents.getVipInfo().isVip();
                            if (isVip) {
                                AchievementManager.getInstance().openBox(2, new AchievementManager.BoxOpenCallback() {
                                    @Override
                                    public void onSuccess(String imgUrl, String desc) {
                                        isRequesting = false;
                                    }

                                    @Override
                                    public void onError(String errMsg) {
                                        isRequesting = false;
                                        BoxOpendNoticeAlert.show(activity, errMsg);
                                    }
                                });
                            } else {
                                GuideCardApi.fetch(boxKey, new GuideCardApi.GuideCardListener() {
                                    @Override
                                    public void onSuccess(GuideCard guideCard) {
                                        isRequesting = false;
                                        // The guide card's description, button text and route
                                        // become the dialog's title, confirm label and jump URL.
                                        BoxOpenedGuideDlg.show(activity, guideCard.getDesc(), guideCard.getButtonText(), guideCard.getRoute());
                                    }

                                    @Override
                                    public void onFail() {
                                        isRequesting = false;
                                    }
                                });
                            }
                        } else {
                            ShareReport.reportEvent(getContext(), "My_Collection", "宝箱点击");
                            // When the opening view cannot be created, the request ends here and
                            // taps are accepted again.
                            final ExpOpenBoxView view = ExpOpenBoxView.create(activity, 1);
                            if (view == null) {
                                isRequesting = false;
                                return;
                            }
                            view.setOnBoxClickListener(new ExpOpenBoxView.OnBoxClickListener() {
                                @Override
                                public void onBoxOpen() {
                                    AchievementManager.getInstance().openBox(2, new AchievementManager.BoxOpenCallback() {
                                        @Override
                                        public void onSuccess(String imgUrl, String desc) {
                                            isRequesting = false;
                                            // The content is shown in the opening view at once.
                                            // The switch to the opened image waits 1500 ms, and
                                            // setIsTodayOpend(true) also stops the shake.
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setIsTodayOpend(true);
                                                }
                                            }, 1500);
                                            view.setContent(imgUrl, desc);
                                        }

                                        @Override
                                        public void onError(String errMsg) {
                                            isRequesting = false;
                                            // On failure, the opening view is closed and the error
                                            // message is shown as a notice instead.
                                            view.dismiss();
                                            BoxOpendNoticeAlert.show(activity, errMsg);
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A failed status check only re-enables the view. Because
                        // updateShake(false) runs inside clearLoadingState, a closed box starts
                        // shaking again.
                        isRequesting = false;
                        clearLoadingState(activity);
                    }
                });
            }
        });
    }

    /**
     * Simulates a tap only while the box is closed and no request is running. performClick runs
     * the same click listener as a real tap.
     */
    public void autoOpen() {
        if (!isTodayOpened && !isRequesting) {
            performClick();
        }
    }

    /**
     * Passing false shows the closed image and schedules the periodic shake. Passing true shows
     * the open image and stops the shake.
     */
    public void setIsTodayOpend(boolean isTodayOpend) {
        this.isTodayOpened = isTodayOpend;
        if (isTodayOpend) {
            AppComponents.getImageLoader().displayResourceLarge(R.drawable.free_box_open, this);
        } else {
            AppComponents.getImageLoader().displayResourceLarge(R.drawable.free_box_close, this);
        }
        updateShake(false);
    }

    public void stopShake() {
        updateShake(true);
    }

    private ObjectAnimator rotateAnimator;
    private Runnable rotateRunnable;

    /**
     * Stopping resets the rotation, cancels the pending run and drops both the animator and the
     * runnable, so the next start rebuilds them. Example: the animator swings 0, 6, -6, 6, -6, 6,
     * -6, 0 degrees in 7 segments over 720 ms, about 103 ms each. The runnable restarts it every
     * 4000 ms, leaving about 3280 ms of stillness between shakes.
     */
    private void updateShake(boolean force) {
        if (force || isTodayOpened) {
            setRotation(0);
            removeCallbacks(rotateRunnable);
            rotateRunnable = null;
            rotateAnimator = null;
        } else {

            if (rotateAnimator == null) {
                float d = 6.0f;
                rotateAnimator = ObjectAnimator.ofFloat(this, "rotation",
                        new float[]{0, d, -d, d, -d, d, -d, 0});
                rotateAnimator.setDuration(720);
            }

            if (rotateRunnable == null) {
                rotateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (rotateAnimator != null) {
                            rotateAnimator.start();
                        }
                        // Clearing before reposting keeps at most one pending run of the shake
                        // loop.
                        removeCallbacks(rotateRunnable);
                        postDelayed(rotateRunnable, 4 * 1000);
                    }
                };
            }

            // Removing before posting makes repeated calls restart one loop instead of stacking
            // several.
            removeCallbacks(rotateRunnable);
            post(rotateRunnable);
        }
    }


    private void setLoadingState(@NotNull Activity activity) {
        updateShake(true);
        setEnabled(false);
        LoadingDialog.show(activity);
    }

    private void clearLoadingState(@NotNull Activity activity) {
        updateShake(false);
        setEnabled(true);
        LoadingDialog.dismiss(activity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the reposting loop once the view leaves the window, so it doesn't keep scheduling
        // itself while detached.
        stopShake();
    }

}
