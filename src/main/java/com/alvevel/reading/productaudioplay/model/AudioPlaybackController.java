/*
 * Maps VoicePlayer status callbacks onto six int states, passes each change to the registered
 * PlayStateListeners, and drives a 60 ms Handler loop that pushes the playback position or a
 * pending seek to one attached PlaybackProgressListener. play registers this object as the
 * player's status listener for the url before starting it, so onStatusChanged sees every
 * transition. The loop runs only while a listener is attached and setActive(true) is in force. A
 * seek asked for before the player is playing or paused is kept in holdSeek and replayed on each
 * later status change.
 */
package com.alvevel.reading.productaudioplay.model;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import cn.obvalia.talk.ui.widget.voice.PlayState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

/**
 * 播放控制及播放进度的界面刷新
 */
public class AudioPlaybackController implements VoicePlayer.StatusListener {

    /**
     * onPositionChanged gets milliseconds from the player while playing or paused;
     * onProgressChanged gets the held 0–1 seek fraction at other times.
     */
    public interface PlaybackProgressListener {

        void onPositionChanged(int currentMs, int totalMs);

        void onProgressChanged(float progress);
    }

    /**
     * A soft reference, so get() can return null once the listener is cleared. updateProgressTicker
     * starts the ticker only while get() is non-null.
     */
    public SoftReference<PlaybackProgressListener> view;

    /**
     * UI 是否需要保持更新
     */
    private boolean active;

    /**
     * 当前播放状态
     */
    private int state = AUDIO_STATUS_IDLE;

    public interface PlayStateListener {

        /**
         * 播放状态改变
         *
         * @param state 当前播放状态
         */
        void onStateChanged(int state);
    }

    /**
     * 播放状态侦听器
     */
    public final ArrayList<PlayStateListener> stateListeners = new ArrayList<AudioPlaybackController.PlayStateListener>();
    /**
     * 界面刷新用的 Handler
     */
    private final Handler handler = new Handler();
    /**
     * 播放控制对象
     */
    private final VoicePlayer player;

    /**
     * 用户操作的 seek 进度，临时记录，等 player 准备好之后再 seek
     */
    private float holdSeek = -1;
    /**
     * 空闲
     */
    public static final int AUDIO_STATUS_IDLE = 0;
    /**
     * 正在载入中
     */
    public static final int AUDIO_STATUS_PREPARING = 1;
    /**
     * 播放中
     */
    public static final int AUDIO_STATUS_PLAYING = 2;
    /**
     * 暂停
     */
    public static final int AUDIO_STATUS_PAUSE = 3;
    /**
     * 播放完毕
     */
    public static final int AUDIO_STATUS_COMPLETE = 4;
    /**
     * 播放错误
     */
    public static final int AUDIO_STATUS_ERROR = 5;
    /**
     * UI 刷新器
     */
    private final Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            // attachView(null) wraps null, so get() returns null here and the loop ends without
            // rescheduling.
            PlaybackProgressListener listener = view.get();
            if (listener == null) {
                return;
            }
            // 更新进度条
            if (isProgressActive()) {
                int current = player.getCurrentPosition();
                int total = player.getDuration();
                listener.onPositionChanged(current, total);
            } else if (holdSeek != -1) {
                // 如果 player 没准备好，UI 显示 seek 状态
                listener.onProgressChanged(holdSeek);
            }
            // Reschedules itself every 60 ms whichever branch ran. The loop ends when the listener
            // has been cleared or removeCallbacks in updateProgressTicker runs.
            handler.postDelayed(progressTicker, 60);
        }
    };

    public AudioPlaybackController(@NotNull final VoicePlayer voicePlayer) {
        player = voicePlayer;
    }

    /**
     * Replacing the reference also starts or stops the ticker at once, depending on active.
     */
    public void attachView(PlaybackProgressListener listener) {
        view = new SoftReference<PlaybackProgressListener>(listener);
        updateProgressTicker();
    }

    /**
     * 注册播放状态改变侦听器
     *
     * @param listener 侦听器
     */
    public void addStateListener(PlayStateListener listener) {
        // Duplicates are skipped, so a listener hears each change once.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * 删除播放状态侦听器
     *
     * @param listener 侦听器
     */
    public void removeStateListener(PlayStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * percent is a 0–1 fraction, with -1 meaning nothing is pending. Example: duration 200000 ms
     * and percent 0.25 give seekTo(50000). Outside playing or paused the value is only stored and
     * onStatusChanged replays it later; once applied, holdSeek goes back to -1.
     */
    public void seek(float percent) {
        // seek 时还没准备好，暂存进度
        if (!isProgressActive()) {
            holdSeek = percent;
        } else {
            if (percent != -1) {
                player.seekTo((int) (player.getDuration() * percent));
                // 立即刷新一次seek状态
                updateProgressTicker();
            }
            holdSeek = -1;
        }
    }

    /**
     * 切换播放状态
     */
    public void toggle(Context context, String url) {
        // isIdle and isStarted between them cover all six states, so a click always either plays
        // or pauses; a paused controller counts as idle and resumes through play with the url.
        if (isIdle()) {
            // 空闲状态时，点击播放
            play(context, url);
        } else if (isStarted()) {
            // 已宣告播放，点击暂停
            pause();
        }
    }

    public void pause() {
        if (isStarted()) {
            player.pause();
        }
    }

    /**
     * The listener is registered before play so the first status callbacks already reach
     * onStatusChanged.
     */
    public void play(Context context, String url) {
        player.registerListener(url, this);
        player.play(context, url);
    }

    public void stop() {
        player.stop();
    }

    /**
     * 控制器状态管理
     *
     * @param active UI 是否显示（播放状态无关）
     */
    public void setActive(boolean active) {
        // active tracks whether the UI is shown, independent of the play state.
        this.active = active;
        updateProgressTicker();
    }

    public int getState() {
        return state;
    }

    /**
     * Changes state without notifying listeners or touching the ticker.
     */
    protected void setState(int state) {
        this.state = state;
    }

    /**
     * 当前是否在载入中
     */
    public boolean isPreparing() {
        return state == AUDIO_STATUS_PREPARING;
    }

    /**
     * 当前是否宣告开始
     */
    public boolean isStarted() {
        // 宣告播放后，应该进入等待状态（包含播放器正在缓冲状态）
        return state == AUDIO_STATUS_PREPARING || state == AUDIO_STATUS_PLAYING;
    }

    /**
     * 当前是空闲状态
     */
    public boolean isIdle() {
        // PAUSE counts both as idle here and as progress-active below, so a paused track keeps its
        // position shown while toggle treats it as not started.
        return state == AUDIO_STATUS_IDLE || state == AUDIO_STATUS_COMPLETE || state == AUDIO_STATUS_PAUSE || state ==  AUDIO_STATUS_ERROR;
    }

    public boolean isProgressActive() {
        // 播放中和暂停时显示进度
        return state == AUDIO_STATUS_PLAYING || state == AUDIO_STATUS_PAUSE;
    }

    /**
     * 有界面且处于活动状态时启动 UI 刷新，否则停止刷新
     */
    private void updateProgressTicker() {
        // removeCallbacks before post keeps a single ticker queued however often this runs; post
        // makes it tick right away.
        if (view != null && view.get() != null && active) {
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        } else {
            handler.removeCallbacks(progressTicker);
        }
    }

    @Override
    public void onStatusChanged(PlayState status) {
        switch (status) {
            case kIdle:
                // Complete only when it was playing and the player reports completion; otherwise
                // error if the player reports one, else plain idle, e.g. a stop during loading
                // ends as idle.
                if (state == AUDIO_STATUS_PLAYING && player.isCompleted()) {
                    state = AUDIO_STATUS_COMPLETE;
                } else if (player.isErrored()) {
                    state = AUDIO_STATUS_ERROR;
                } else {
                    state = AUDIO_STATUS_IDLE;
                }
                break;
            case kPreparing:
                state = AUDIO_STATUS_PREPARING;
                break;
            case kPlaying:
                state = AUDIO_STATUS_PLAYING;
                break;
            case kPause:
                // A pause reported when not playing maps to idle, so no pause progress is shown
                // for a track that never started.
                state = state == AUDIO_STATUS_PLAYING ? AUDIO_STATUS_PAUSE : AUDIO_STATUS_IDLE;
                break;
            default:
                break;
        }
        for (PlayStateListener stateListener : stateListeners) {
            stateListener.onStateChanged(state);
        }

        // The ticker is restarted for the new state first, then seek(holdSeek) applies a held seek
        // once the state is playing or paused; otherwise it just stores the same value again.
        updateProgressTicker();
        seek(holdSeek);
    }
}
