/*
 * A compact player bar: it inflates view_product_audio_play into itself and shows a cover, title
 * and album title. Play, previous, next and whole-bar clicks are each reported to ClickTracker and
 * then forwarded to one PlayControlListener. The play button shows either a spinning loading image
 * or a selectable play icon, while the cover turns continuously during playback. Callers push
 * state in through setData, updatePlayState and setRotating; apart from the running animator the
 * view keeps no playback state of its own.
 */
package com.alvevel.reading.productaudioplay.model;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class HistoryAudioPlayView extends RelativeLayout {

    private ImageView coverView;
    private TextView titleView;
    private TextView albumTitleView;
    private ImageView playIcon;
    private ImageView preIcon;
    private ImageView nextIcon;
    private View rootView;
    /**
     * Set through setListener; while it is null, clicks are only reported and not forwarded.
     */
    private PlayControlListener listener;

    /**
     * The running cover animator, or null when the cover is still; startCoverRotation and
     * stopCoverRotation keep at most one alive.
     */
    private ObjectAnimator rotateAnimator;

    public interface PlayControlListener {
        void onPreClick();
        void onNextClick();
        void onRootClick();
        void onPlayClick();
    }

    public HistoryAudioPlayView(Context context) {
        super(context);
        init();
    }

    public HistoryAudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HistoryAudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HistoryAudioPlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so the child views exist and have click handlers as soon as the
     * view is built.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_product_audio_play, this);
        bindViews();
    }

    private void bindViews() {
        coverView = (ImageView) findViewById(R.id.ivCover);
        titleView = (TextView) findViewById(R.id.tvTitle);
        albumTitleView = (TextView) findViewById(R.id.tvAlbumTitle);
        playIcon = (ImageView) findViewById(R.id.ivPlayIcon);
        preIcon = (ImageView) findViewById(R.id.ivPreIcon);
        nextIcon = (ImageView) findViewById(R.id.ivNextIcon);
        rootView = findViewById(R.id.rootView);

        setClickListeners();
    }

    /**
     * Each handler reports the click before forwarding it and reads the listener at click time, so
     * a listener set later is still used.
     */
    private void setClickListeners() {
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onPlayClick();
                }
            }
        });

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onRootClick();
                }
            }
        });

        preIcon.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onPreClick();
                }
            }
        });

        nextIcon.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onNextClick();
                }
            }
        });
    }

    /**
     * 设置播放数据
     *
     * @param albumTitle 专辑标题
     * @param info 播放内容信息
     * @param play 是否播放中
     * @param showLoading 是否显示加载中
     */
    public void setData(String albumTitle, PlayItem info,
                        boolean play, boolean showLoading) {
        ImageLoader loader = AppComponents.getImageLoader();
        DisplayUtil.dip2px(4f, getContext());
        loader.displaySmall(info.getTinyCover(), coverView, R.drawable.icon_tab_collect);
        titleView.setText(info.getTitle());
        albumTitleView.setText(albumTitle);
        // Rotation follows play alone, while updatePlayState lets loading win, so an item that is
        // both loading and playing shows the spinner and a turning cover.
        updatePlayState(play, showLoading);
        setRotating(play);
    }

    /**
     * 设置旋转状态
     *
     * @param play 是否播放
     */
    public void setRotating(boolean play) {
        if (play) {
            startCoverRotation();
        } else {
            stopCoverRotation();
        }
    }

    /**
     * 更新播放状态（包含loading中的动画）
     *
     * @param play 是否播放
     * @param showLoading 是否显示loading
     */
    public void updatePlayState(boolean play, boolean showLoading) {
        // With showLoading true the play flag is ignored. Otherwise the selector icon is shown
        // with selected false while playing and true while paused, and any loading spin is
        // cleared.
        if (showLoading) {
            playIcon.setImageResource(R.drawable.player_loading);
            startLoadingAnimation();
        } else if (play) {
            playIcon.setImageResource(R.drawable.selector_audio_play_icon);
            playIcon.setSelected(false);
            stopLoadingAnimation();
        } else {
            playIcon.setImageResource(R.drawable.selector_audio_play_icon);
            playIcon.setSelected(true);
            stopLoadingAnimation();
        }
    }

    /**
     * 开始加载动画
     */
    public void startLoadingAnimation() {
        // Drops any earlier animation before the new one starts; the linear interpolator keeps the
        // endless spin at an even speed.
        playIcon.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_infinite);
        anim.setInterpolator(new LinearInterpolator());
        playIcon.startAnimation(anim);
    }

    /**
     * 停止加载动画
     */
    public void stopLoadingAnimation() {
        playIcon.clearAnimation();
    }

    /**
     * 开始封面旋转动画
     */
    public void startCoverRotation() {
        // Cancelling the old animator first keeps only one alive. The new one starts at the
        // cover's current angle and adds 360, so a cover stopped midway resumes from there instead
        // of snapping back; one turn takes 12000 ms and repeats without end.
        stopCoverRotation();

        rotateAnimator = ObjectAnimator.ofFloat(coverView, "rotation",
                coverView.getRotation(), coverView.getRotation() + 360f);
        rotateAnimator.setDuration(12000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // An infinite animator keeps running until cancelled, so it is stopped when the view
        // leaves the window.
        super.onDetachedFromWindow();
        stopCoverRotation();
    }

    /**
     * 停止封面旋转动画
     */
    public void stopCoverRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    public void setListener(PlayControlListener listener) {
        this.listener = listener;
    }
}
