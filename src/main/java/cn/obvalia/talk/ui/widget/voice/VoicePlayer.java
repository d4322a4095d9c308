/*
 * Process-wide singleton that plays one voice clip at a time through a UrlMediaPlayer. It uses a
 * disk-cached copy when one exists and otherwise streams the URL while the cache prefetches it.
 * Play, pause, the control broadcasts and audio-focus changes all go through setState, which
 * notifies the StatusListeners and posts a matching PlayerAction on the default EventBus.
 * Listeners belong to one URL, and teardown goes through release.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.util.DiskCache;
import cn.cydevex.util.Logger;
import cn.cydevex.util.UrlMediaPlayer;
import cn.obvalia.talk.app.TalkApplication;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 语音播放器
 */
public class VoicePlayer implements AudioManager.OnAudioFocusChangeListener {

    @SuppressLint("StaticFieldLeak")
    private static VoicePlayer instance = null;
    private static final Object sLock = new Object();
    /**
     * Registered in the constructor; it picks play, pause or close from the voice_controller
     * extra, not from the intent action.
     */
    private final PlayerReceiver receiver = new PlayerReceiver();
    /**
     * Copy-on-write, so the loop in setState iterates a snapshot that is not disturbed when a
     * callback registers, unregisters or clears listeners.
     */
    private final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Disk-cache file serving as the current source; it is passed to StreamFiles.release before
     * being replaced and on every release.
     */
    private File cachedFile = null;
    /**
     * Application context saved by the last play call; the play broadcast reuses it.
     */
    private Context context;
    /**
     * Set by the completion and error listeners; setState clears both flags on every actual state
     * change.
     */
    private boolean completed = false;
    private boolean errored = false;
    private PlayState state = PlayState.kIdle;
    /**
     * State captured on focus loss; regaining focus restarts playback only if this was playing or
     * preparing.
     */
    private PlayState stateBeforeFocusLoss;
    // 当前使用的mediaplayer
    private UrlMediaPlayer mediaPlayer;
    // 当前正在播放的voice, url或path
    private String currentUrl = "";

    /**
     * Creation is guarded by sLock so concurrent first calls build only one player. The
     * constructor registers a receiver, so a second instance would register it again.
     */
    public static VoicePlayer getInstance() {
        synchronized (sLock) {
            if (instance == null) {
                instance = new VoicePlayer();
            }
        }
        return instance;
    }

    /**
     * Registers the pause, play and close broadcast actions on the application context.
     * Music-stream audio focus is requested on each play, not here.
     */
    public VoicePlayer() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.obvalia.talk.ui.widget.voice.pause");
        intentFilter.addAction("cn.obvalia.talk.ui.widget.voice.play");
        intentFilter.addAction("cn.obvalia.talk.ui.widget.voice.close");
        TalkApplication.getInstance().registerReceiver(receiver, intentFilter);
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isErrored() {
        return errored;
    }

    /**
     * 播放动作
     */
    public enum PlayerAction {
        /**
         * setState posts kStopPlay for idle, kPause for pause and kContinue for playing;
         * kPreparing posts nothing, and setState never posts kStartPlay.
         */
        kStartPlay,
        kPause,
        kContinue,
        kStopPlay
    }

    /**
     * 播放器状态监听
     */
    public interface StatusListener {
        void onStatusChanged(PlayState state);
    }

    /**
     * 语音信息
     */
    public static class VoiceInfo implements Serializable {
        private String url;
        private String localPath;
        private String title;
        private int durationSec;

        public VoiceInfo() {

        }

        public VoiceInfo(String url, String localPath, String title, int durationSec) {
            this.url = url;
            this.localPath = localPath;
            this.title = title;
            this.durationSec = durationSec;
        }
    }

    /**
     * Ignoring a repeat gives one event per transition: pausing twice notifies once, and releasing
     * an idle player posts nothing.
     */
    private void setState(PlayState nextState) {
        if (nextState.equals(state)) {
            return;
        }
        state = nextState;
        for (StatusListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(nextState);
            }
        }

        //这里把状态变化发送给所有后台所有使用VoicePlayer设计播放的
        if (state == PlayState.kIdle) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumValue(PlayerAction.kStopPlay));
        } else if (state == PlayState.kPause) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumValue(PlayerAction.kPause));
        } else if (state == PlayState.kPlaying) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumValue(PlayerAction.kContinue));
        }

        completed = false;
        errored = false;
    }

    /**
     * 播放声音
     * @param context 上下文
     * @param url     要播放的声音地址
     */
    public void play(Context context, String url) {
        // Normalizing first makes the comparison below match the stored URL; a null url comes back
        // null, and the context is saved before that early return.
        final String realUrl = normalizeUrl(url);
        this.context = context.getApplicationContext();
        if (realUrl == null) {
            return;
        }
        // A new URL releases the old player, which moves old listeners to idle; the same URL keeps
        // the player, so play after pause reuses the paused one.
        if (!realUrl.equals(this.currentUrl)) {
            this.currentUrl = realUrl;
            release();
        }

        // A player is built only when none exists, for example on the first play, after a URL
        // change, or after completion, error, stop or close.
        if (mediaPlayer == null) {
            mediaPlayer = new UrlMediaPlayer();

            if (cachedFile != null) {
                cn.cydevex.util.file.StreamFiles.release(cachedFile);
            }
            // On a cache miss the network URL is streamed and the cache is asked to prefetch it,
            // so a later play may find a cached copy.
            cachedFile = DiskCache.getInstance().getCachedFile(realUrl);
            if (cachedFile == null) {
                mediaPlayer.setSource(context, Uri.parse(realUrl));
                DiskCache.getInstance().prefetch(realUrl);

            } else {
                mediaPlayer.setSource(context, Uri.fromFile(cachedFile));
            }

            // Only moves preparing to playing, so a pause or stop that lands during preparation is
            // not overridden.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (getState() == PlayState.kPreparing) {
                        setState(PlayState.kPlaying);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.info("onCompletion");
                    completed = true;
                    release();
                    if (mp instanceof UrlMediaPlayer) {
                        UrlMediaPlayer emjMediaPlayer = (UrlMediaPlayer) mp;
                        // Listeners are dropped only if this player's URL is still the current
                        // one, because they were registered for that URL.
                        if (emjMediaPlayer.getUrl().equals(currentUrl)) {
                            listeners.clear();
                        }
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.warn("what: " + what + ", extra: " + extra);
                    errored = true;
                    release();
                    if (mp instanceof UrlMediaPlayer) {
                        UrlMediaPlayer emjMediaPlayer = (UrlMediaPlayer) mp;
                        if (emjMediaPlayer.getUrl().equals(currentUrl)) {
                            listeners.clear();
                        }
                    }
                    return true;
                }
            });
        }

        // Focus is requested on every play, resumes included, with this object as the listener, so
        // losses arrive in onAudioFocusChange.
        AudioManager audioManager = (AudioManager) TalkApplication.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        mediaPlayer.start();

        // If the source is not ready yet, the state waits in preparing until onPrepared moves it
        // to playing.
        if (mediaPlayer.isPreparing()) {
            setState(PlayState.kPreparing);
        } else {
            setState(PlayState.kPlaying);
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // The state becomes pause whether the player was playing or still preparing; without a
        // player nothing changes.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlayState.kPause);
        }
    }

    /**
     * 释放播放器资源
     */
    private void release() {
        // Nulling the player makes the next play build a new one; the move to idle posts kStopPlay
        // unless the player is already idle.
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setState(PlayState.kIdle);
        if (cachedFile != null) {
            cn.cydevex.util.file.StreamFiles.release(cachedFile);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        release();
    }

    /**
     * 将播放的进度移动到某个位置
     *
     * @param seconds
     *            要移动到的播放位置，以秒为单位
     */
    public void seekToSeconds(int seconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seconds * 1000);
        }
    }

    // 将播放的进度移动到某个位置，以毫秒为单位
    public void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    /**
     * 获取当前播放的url
     * @return 当前播放的url
     */
    public String getCurrentUrl() {
        if (TextUtils.isEmpty(currentUrl)) {
            return "";
        }
        return currentUrl;
    }

    /**
     * 获取当前播放器的状态
     * @see PlayState
     * @return 播放器的状态
     */
    public PlayState getState() {
        return state;
    }

    public int getCurrentPositionSeconds() {
        if (mediaPlayer != null) {
            // Integer division truncates, so 2999 ms reports 2 seconds.
            return mediaPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    /**
     * 获取当前播放器当前播放位置
     * @return 当前播放位置，单位毫秒
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 获取当前播放的声音总时长
     *
     * @return 当前播放的声音总时长，单位毫秒
     */
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * 注册播放器状态监听
     * @param url       播放的声音url
     * @param listener  播放器的状态监听
     * @see StatusListener
     */
    public void registerListener(String url, StatusListener listener) {
        // Normalized the same way as in play, so it compares correctly with the stored URL.
        url = normalizeUrl(url);

        // 如果是新的tag，停止播放当前tag的声音
        if (!url.equals(currentUrl)) {
            release();
            // 清除之前缓存的画面信息
            listeners.clear();
            Logger.info("VoicePlayer.registerOnStatusChangedListener clearDrawInfo");
        }

        if (!listeners.contains(listener)) {
            Logger.info("VoicePlayer.registerOnStatusChangedListener tag = " + url);
            listeners.add(listener);
        }
    }

    /**
     * 注销播放器状态监听
     * @param url       播放声音的地址
     * @param listener  之前注册的播放器状态监听
     */
    public void unregisterListener(String url, StatusListener listener) {
        // The url argument is unused; once no listener remains, the player is released, even if
        // the given listener was never registered.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        if (listeners.size() == 0) {
            release();
        }
    }

    /**
     * 当前播放器状态监听的数量
     * @return 状态监听的数量
     */
    public int getListenerCount() {
        return listeners.size();
    }

    /**
     * 播放器控制广播接收器
     */
    class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three registered actions are handled alike; only the extra selects the command,
            // and empty or unknown values are ignored.
            String mode = intent.getStringExtra("voice_controller");
            if (!TextUtils.isEmpty(mode)) {
                switch (mode) {
                    case "play":
                        if (VoicePlayer.this.context != null) {
                            // Replays the current URL with the saved application context; before
                            // any play call the context is null and nothing happens.
                            play(VoicePlayer.this.context, currentUrl);
                        }
                        break;
                    case "pause":
                        pause();
                        break;
                    case "close":
                        release();
                        break;
                }
            }
        }
    }

    private String normalizeUrl(String url) {
        String newUrl = "";
        if (needsHttps()) {
            if (TextUtils.isEmpty(url)) {
                newUrl = url;
            } else if (url.startsWith("http://")) {
                newUrl = url.replaceFirst("http://", "https://");
            } else {
                newUrl = url;
            }
        } else {
            newUrl = url;
        }
        return newUrl;
    }

    private boolean needsHttps() {
        String manufacturer = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;
        // True only on devices whose manufacturer matches huawei ignoring case, running API 21 or
        // later.
        return "huawei".equalsIgnoreCase(manufacturer) && sdk >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of loss, the duckable one included, records the prior state and pauses; gain
        // resumes through play only after playing or preparing, with a URL set.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (stateBeforeFocusLoss == PlayState.kPlaying
                        || stateBeforeFocusLoss == PlayState.kPreparing) {
                    if (!TextUtils.isEmpty(currentUrl)) {
                        play(TalkApplication.getInstance(), currentUrl);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stateBeforeFocusLoss = state;
                this.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stateBeforeFocusLoss = state;
                this.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stateBeforeFocusLoss = state;
                this.pause();
                break;
        }
    }
}
