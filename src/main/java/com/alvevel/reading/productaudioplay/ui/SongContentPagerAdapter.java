/*
 * Pager adapter with exactly two pages: page 0 is a spinning cover image and page 1 is a scrolling
 * lyrics text. It keeps references to the most recently created cover and lyric views, so its
 * setters act on whatever pages currently exist and do nothing before those pages are built.
 * refresh records whether the cover was spinning, stops it, and forces both pages to be rebuilt.
 * When the cover page is built again, rotation resumes if it had been running. The cover's
 * rotation position is saved when it stops so that it can resume from the same angle.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class SongContentPagerAdapter extends PagerAdapter {
    private final Context context;
    private final SongContentViewPager.CoverClickListener coverClickListener;

    public SongContentPagerAdapter(Context context, SongContentViewPager.CoverClickListener l) {
        this.context = context;
        this.coverClickListener = l;
    }

    /**
     * Does nothing until the lyric page has been instantiated, so a lyric set earlier is not kept.
     */
    public void setLyric(String lyric) {
        if (lyricView != null) {
            lyricView.setText(lyric);
        }
    }

    public void showNetError() {
        if (lyricView != null) {
            lyricView.setText(context.getString(R.string.net_err));
        }
    }

    private ImageView coverView;

    public void loadCover(String cover) {
        if (coverView != null) {
            AppComponents.getImageLoader().loadImage(cover, coverView, R.drawable.play_cover_default);
        }
    }

    /**
     * Set by refresh and read when the cover page is rebuilt, carrying the spinning state across
     * page re-creation.
     */
    private boolean wasRotating = false;

    public void refresh() {
        // This must be read before resetCover, which clears rotateAnimator.
        wasRotating = rotateAnimator != null;
        resetCover();
        // Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
        // re-instantiate both pages.
        this.notifyDataSetChanged();
    }

    public void resetCover() {
        if (coverView == null) {
            return;
        }
        setRotating(false);
        // Zeroing the saved play time makes the next start begin from angle 0 instead of resuming.
        rotatePlayTime = 0;
        coverView.setRotation(0f);
    }

    private ObjectAnimator rotateAnimator;
    /**
     * Play time in ms at which the last animator stopped, used to restart at the same angle.
     */
    private long rotatePlayTime;

    public void setRotating(boolean toRotate) {
        if (coverView == null) {
            return;
        }
        if (toRotate) {
            // A null animator means the cover is not spinning, so repeated calls with true do not
            // stack animators.
            if (rotateAnimator == null) {
                rotateAnimator = ObjectAnimator.ofFloat(coverView, "rotation", 0, 360);
                // One full turn takes 20 s at constant speed and repeats without end.
                rotateAnimator.setDuration(20000);
                rotateAnimator.setInterpolator(new LinearInterpolator());
                rotateAnimator.setRepeatCount(Animation.INFINITE);
                rotateAnimator.start();
                // Resume from where the rotation was stopped
                rotateAnimator.setCurrentPlayTime(rotatePlayTime);
            }
        } else {
            if (rotateAnimator != null) {
                // The position is saved before cancelling, and the animator is set to null so that
                // the next start builds a fresh one.
                rotatePlayTime = rotateAnimator.getCurrentPlayTime();
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Position 0 is always the cover and every other position is the lyric page; getCount
        // limits this to 0 and 1.
        if (position == 0) {
            view = createCoverPage();
            view.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (coverClickListener != null) {
                        coverClickListener.onCoverClick();
                    }
                }
            });
            // Restores the spinning state recorded by refresh, now that coverView points to the
            // new image.
            setRotating(wasRotating);
        } else {
            view = createLyricPage(container);
        }
        container.addView(view);
        return view;
    }

    private TextView lyricView;

    private View createCoverPage() {
        // Replaces the cover reference, so later loadCover and rotation calls affect only this new
        // page.
        coverView = new ImageView(context);
        int padding = DisplayUtil.dpToPx(10, context);
        coverView.setPadding(padding, padding, padding, padding);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundResource(R.drawable.bg_round_black);

        // The screen size is converted to dp and 240 dp is subtracted for the surrounding UI. For
        // example, 640 dp minus 240 leaves 400 dp.
        int pageMargin = 170 + 50 + 20;
        int screenHeight = (int) DisplayUtil.pxToDp(DisplayUtil.getScreenHeight(context), context) - pageMargin;

        int dp = (int) (screenHeight * 0.73170733f);
        int dpMax = (int) ((int) DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(context), context) * 0.8f);
        // The size is capped at 80% of the screen width. With 400 dp of height, 292 dp would be
        // allowed, but a 360 dp wide screen caps it at 288 dp.
        dp = Math.min(dp, dpMax);

        int topMargin = screenHeight - dp;
        // Clamped so that a cover capped by width never gets a negative margin. In the example,
        // 400 - 288 = 112 dp of slack.
        topMargin = topMargin >= 0 ? topMargin : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.height = DisplayUtil.dpToPx(dp - 20, context);
        params.width = DisplayUtil.dpToPx(dp - 20, context);
        // Two fifths of the slack goes above the cover, so it sits above centre. The example gives
        // 44.8 dp above a 268 dp square cover.
        params.topMargin = DisplayUtil.dpToPx(topMargin * 2f / 5f, context);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        coverView.setLayoutParams(params);

        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(coverView);
        return parent;
    }

    private View createLyricPage(ViewGroup parent) {
        // The layout root is cast to TextView, so that layout must have a TextView as its root.
        lyricView = (TextView) LayoutInflater.from(context).inflate(R.layout.textview_with_scrollbar, parent, false);
        lyricView.setTextColor(Color.WHITE);
        lyricView.setTextSize(15);
        lyricView.setLineSpacing(DisplayUtil.dpToPx(16, context), 1.0f);
        lyricView.setGravity(Gravity.CENTER);
        // Lets long lyrics scroll inside the text view itself.
        lyricView.setMovementMethod(ScrollingMovementMethod.getInstance());

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lyricView.setLayoutParams(lp);
        int horizontalPadding = DisplayUtil.dpToPx(20, context);
        lyricView.setPadding(horizontalPadding, DisplayUtil.dpToPx(35, context), horizontalPadding, DisplayUtil.dpToPx(45, context));
        return lyricView;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Works by identity because instantiateItem returns the page view itself as its key.
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
