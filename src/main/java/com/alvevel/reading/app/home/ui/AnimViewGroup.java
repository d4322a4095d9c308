/*
 * Runs a looping show of up to four floating commodity pictures over a scene. Each child ImageView
 * has a Runnable slot. When the slot is posted, it takes the next commodity from the
 * AchievementAnimator, loads and possibly mirrors its picture, then starts a float animation; when
 * that animation ends, the slot is posted again. begin must run first: it stores the animator and
 * scene width, sets the height, creates the slots and starts the staggered loop. The stopped flag
 * gates every re-post, stopAll and detaching clear pending posts and cancel running animations,
 * and scroll callbacks keep scrollY so new floats start relative to the current scroll.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.ObservableScrollView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.achievement.data.Commodity;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.home.guide.AchievementAnimator;

import java.util.ArrayList;
import java.util.List;

public class AnimViewGroup extends RelativeLayout implements ObservableScrollView.ScrollListener {

    /**
     * Posting a slot builds and launches one float for child `index`. Its `animator` keeps the
     * latest result, which is null when the child is missing or there are no items, so that
     * stopAll can cancel it.
     */
    private class AnimStarter implements Runnable {
        final int index;
        Animator animator;

        public AnimStarter(@IntRange int index) {
            this.index = index;
        }

        @Override
        public void run() {
            animator = createAnimator(index);
        }
    }

    private AchievementAnimator animator;

    /**
     * Set by begin. createAnimator passes a quarter of it to the float animator and uses it to
     * space the slots' rows.
     */
    private int sceneWidth;
    private int scrollY;

    /**
     * stopped starts true and started starts false, so startLoop does nothing until begin has run.
     * While stopped is true, no slot is re-posted.
     */
    private boolean stopped = true;
    private boolean started = false;
    /**
     * Entry i always drives child i, because ensureChildren adds a child and its starter together.
     */
    private final List<AnimStarter> starters = new ArrayList<>();

    public AnimViewGroup(Context context) {
        super(context);
    }

    public AnimViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A price above 1000 gets a random size of 70 to 100 dp, and any other price gets 50 to 80 dp,
     * converted to pixels.
     */
    private int pickSize(Commodity commodity) {
        if (commodity.getPrice() > 1000) {
            return DisplayUtil.dpToPx((float) (70 + Math.random() * 30), TalkApplication.getInstance());
        }

        return DisplayUtil.dpToPx((float) (Math.random() * 30) + 50, TalkApplication.getInstance());
    }

    public void begin(int sceneWidth, int sceneHeight, AchievementAnimator animator) {
        this.animator = animator;
        this.sceneWidth = sceneWidth;
        // getLayoutParams must already be non-null, so the view needs params from its parent
        // before begin is called.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = sceneHeight;
        // The fields are set before ensureChildren, which reads animator.size(), and started is
        // set before startLoop, which returns early without it.
        started = true;
        ensureChildren();
        startLoop(true);
    }

    public void ensureChildren() {
        // Needs the animator from begin. With 2 items and no children, it adds children 0 and 1. A
        // second call adds nothing, because the loop starts at the current child count.
        int childCount = Math.min(4, animator.size());
        int count = getChildCount();
        for (int i = count; i < childCount; ++i) {
            final LayoutParams layoutParams = new LayoutParams(DisplayUtil.dpToPx(150, getContext())
                    , DisplayUtil.dpToPx(150, getContext()));
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(layoutParams);
            // Stays hidden until its float animation starts.
            imageView.setVisibility(GONE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(imageView);
            AnimStarter starter = new AnimStarter(i);
            starters.add(starter);
        }
    }

    public boolean isStarted() {
        return started;
    }

    private Animator createAnimator(final int index) {
        // Rows step down by quarters of the scene width. With sceneWidth 800 and scrollY 0, index
        // 0 gets 600, index 1 gets 400 and index 3 gets 0.
        int offsetTop = scrollY + sceneWidth * (3 - index) / 4;
        final ImageView imageView = (ImageView) getChildAt(index);
        if (imageView == null) return null;

        if (animator.size() == 0) return null;
        // 准备好图片
        final Commodity commodity = animator.nextItem();
        imageView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(getContext(), "Main_Page", "首页鱼点击");
                CommodityTopicListActivity.startWithTopic(getContext(), AppComponents.getAccountManager().getUserId()
                    , commodity.getTopicId());

            }
        });
        int size = pickSize(commodity);
        // Keeps the fixed 150 dp box and shrinks the picture inside it. At 3x density, 150 dp is
        // 450 px, so a size of 240 gives a padding of 105 on each side.
        int padding = (DisplayUtil.dpToPx(150, getContext()) - size) / 2;
        imageView.setPadding(padding, padding, padding, padding);
        // 向右从左出现
        final boolean fromLeft = Math.random() > 0.5;

        final Animator floatAnimator = animator.createFloatAnimator(imageView, sceneWidth / 4, getWidth(), offsetTop,
                commodity.getDirection(), fromLeft);
        // On end, the slot hides, drops its bitmap and re-arms itself. On cancel, it hides and
        // drops its bitmap without re-arming.
        floatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                imageView.setVisibility(GONE);
                imageView.setImageBitmap(null);
                scheduleStarter(index);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                imageView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                imageView.setVisibility(GONE);
                imageView.setImageBitmap(null);
            }
        });
        // The float only starts once a picture is ready. A failed load or a null bitmap re-arms
        // the slot without ever showing it.
        AppComponents.getImageLoader().displayWithListener(commodity.getPictureOn(), imageView, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean isSuccess, Bitmap image, String uri) {
                if (isSuccess && image != null) {
                    // Mirroring happens only when fromLeft with direction 1, or not fromLeft with
                    // direction 2. Other combinations start with the loaded image unchanged.
                    if ((fromLeft && commodity.getDirection() == 1)
                        || (!fromLeft && commodity.getDirection() == 2))
                    {
                        // A null mirrored bitmap skips this round and re-arms the slot.
                        animator.mirrorBitmap(image, new AchievementAnimator.BlurCallback() {
                            @Override
                            public void onMirrored(Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                    floatAnimator.start();
                                } else {
                                    scheduleStarter(index);
                                }
                            }
                        });
                    } else {
                        floatAnimator.start();
                    }
                } else {
                    scheduleStarter(index);
                }
            }
        });

        return floatAnimator;

    }

    /**
     * The delay is one second per extra slot: 3000 ms with four or more items and 0 ms with one.
     * Removing callbacks first keeps at most one pending post per slot.
     */
    private void scheduleStarter(int index) {
        if (!stopped) {
            AnimStarter starter = starters.get(index);
            if (starter != null) {
                removeCallbacks(starter);
                postDelayed(starter, (Math.min(4, animator.size()) - 1) * 1000);
            }
        }
    }

    public void startLoop(boolean immediate) {
        // Returns if the loop is already running or begin has not run.
        if (!stopped || !started) return;
        // 避免重复执行
        stopAll();
        for (int i = 0; i < starters.size(); ++i) {
            final AnimStarter starter = starters.get(i);
            // With four starters, immediate gives delays of 5000, 12000, 19000 and 26000 ms;
            // otherwise the delays are 0, 7000, 14000 and 21000 ms.
            int delay = i * 7000 + (immediate ? 5000 : 0);
            postDelayed(starter, delay);
        }
        stopped = false;

    }

    public void stopAll() {
        // stopped is set before the cancels, so any end callback that follows a cancel reaches
        // scheduleStarter and posts nothing.
        stopped = true;
        for (AnimStarter starter : starters) {
            removeCallbacks(starter);
            if (starter.animator != null) {
                starter.animator.cancel();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAll();
    }

    @Override
    public void onScrolled(int l, int t, int oldl, int oldt) {
        // Keeps the t value, which createAnimator adds to every slot's top offset.
        scrollY = t;
    }


}
