/*
 * Custom FrameLayout that wires a ViewPager and a row of indicator dots to SongContentPagerAdapter
 * to show a song's cover and lyrics. Callers pass the current PlayItem to refreshSong or bindSong.
 * When the item does not show lyrics, the pager is pinned to the cover: drags are cancelled and
 * the dots are hidden. When the item does show lyrics, either a cover tap or a swipe opens page 1,
 * and reaching page 1 asks the LyricListener to load lyrics. The owner answers with onLyricLoaded
 * or onLyricFailed, and those answers are only shown if they are for the song still bound.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.productaudioplay.model.AudioLyricInfo;
import com.alvevel.reading.productaudioplay.model.PlayItem;

/**
 * 播放封面和歌词页面布局
 */
public class SongContentViewPager extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private SongContentPagerAdapter pagerAdapter;
    private LyricListener lyricListener;
    private PlayItem song;

    public interface LyricListener {
        void onLyricRequested(PlayItem song);
    }

    public interface CoverClickListener {
        void onCoverClick();
    }

    public SongContentViewPager(Context context) {
        super(context);
    }

    public SongContentViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SongContentViewPager(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SongContentViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorLayout = (LinearLayout) findViewById(R.id.vgIndicator);
        // The child views must exist before setupPager runs, so setup happens here rather than in
        // the constructors.
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        setupPager();
    }

    private void setupPager() {
        pagerAdapter = new SongContentPagerAdapter(getContext(), new CoverClickListener() {
            @Override
            public void onCoverClick() {
                // Tapping the cover only moves to the lyric page for songs that show lyrics.
                if (song != null && song.isShowLyric()) {
                    viewPager.setCurrentItem(1, true);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dot whose index matches the page is marked selected and all others are
                // cleared.
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    View child = indicatorLayout.getChildAt(i);
                    child.setSelected(i == position);
                }
                // Lyrics are requested each time the lyric page is selected, with the song bound
                // at that moment.
                if (position == 1 && lyricListener != null) {
                    lyricListener.onLyricRequested(song);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Without lyrics the pager must not be swiped, so the drag is cancelled
                    if (song == null || !song.isShowLyric()) {
                        long now = SystemClock.uptimeMillis();
                        // A synthetic ACTION_CANCEL is sent to the pager while a drag starts,
                        // which makes it drop the drag and stay on the cover. The 10, 10
                        // coordinates and the 300 ms down time are placeholders for the synthetic
                        // event.
                        MotionEvent cancel = MotionEvent.obtain(now - 300, now, MotionEvent.ACTION_CANCEL, 10, 10, 0);
                        viewPager.onTouchEvent(cancel);
                    }
                }
            }
        });

        boolean isPadDevice = DisplayUtil.isPad(TalkApplication.getInstance());
        indicatorLayout.setPadding(0, 0, 0,
                DisplayUtil.dpToPx((isPadDevice ? 20.f : 10.f), TalkApplication.getInstance()));
    }

    public void refreshSong(PlayItem song) {
        // This does nothing until onFinishInflate has created the adapter and found the indicator
        // row.
        if (pagerAdapter == null || indicatorLayout == null) {
            return;
        }
        // Rebuilds both pages first, so that bindSong's loadCover reaches the new cover view.
        pagerAdapter.refresh();
        bindSong(song);

        boolean isPadDevice = DisplayUtil.isPad(TalkApplication.getInstance());
        indicatorLayout.setPadding(0, 0, 0,
                DisplayUtil.dpToPx((isPadDevice ? 20.f : 10.f), TalkApplication.getInstance()));
    }

    public void bindSong(PlayItem song) {
        // A null song only hides the dots; the previously bound song is kept.
        if (song == null) {
            indicatorLayout.setVisibility(View.GONE);
            return;
        }
        this.song = song;

        if (this.song.isShowLyric()) {
            indicatorLayout.setVisibility(View.VISIBLE);
            // Dots are created only when the row does not already hold two, so rebinding does not
            // add duplicates.
            if (indicatorLayout.getChildCount() != 2) {
                for (int i = 0; i < 2; i++) {
                    ImageView imageView = new ImageView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every dot except the last gets a 5 dp right margin, which spaces out the
                    // pair.
                    if (i != 2 - 1) {
                        params.rightMargin = DisplayUtil.dpToPx(5, getContext());
                    }
                    imageView.setBackgroundResource(R.drawable.indicator_bg_white40);
                    indicatorLayout.addView(imageView, params);
                    imageView.setSelected(i == 0);
                }
            }
            // If the user is already on the lyric page, lyrics are re-requested here because no
            // page change will fire.
            if (viewPager.getCurrentItem() == 1 && lyricListener != null) {
                lyricListener.onLyricRequested(this.song);
            }
        } else {
            // Songs without lyrics are snapped back to the cover page.
            viewPager.setCurrentItem(0);
            indicatorLayout.setVisibility(View.GONE);
        }
        if (pagerAdapter != null) {
            pagerAdapter.loadCover(this.song.getOriginCover());
        }
    }

    public void onLyricLoaded(PlayItem song, AudioLyricInfo lyricInfo) {
        // Results for any song other than the one currently bound are dropped, so a slow response
        // cannot overwrite newer lyrics.
        if (this.song != null && this.song.equals(song)) {
            pagerAdapter.setLyric(lyricInfo.getLyricText());
        }
        // Reported on every call, whether or not the lyrics were shown.
        ShareReport.reportEvent(ActivityHelper.getActivity(this), "Ears_Playlist", "字幕页面进入");
    }

    public void onLyricFailed(PlayItem song) {
        if (this.song != null && this.song.equals(song)) {
            pagerAdapter.showNetError();
        }
        ShareReport.reportEvent(ActivityHelper.getActivity(this), "Ears_Playlist", "字幕页面进入");
    }

    public void setRotating(boolean toRotate) {
        pagerAdapter.setRotating(toRotate);
    }

    public void resetCover() {
        pagerAdapter.resetCover();
    }

    public void setLyricListener(LyricListener lyricListener) {
        this.lyricListener = lyricListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any rotation and clears the saved angle when the view leaves the window.
        pagerAdapter.resetCover();
    }

}
