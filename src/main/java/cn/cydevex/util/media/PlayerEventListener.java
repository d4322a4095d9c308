/*
 * Callback through which a player event is reported with its MediaPlayer.
 */
package cn.cydevex.util.media;

import android.media.MediaPlayer;

/**
 * 播放器事件回调。
 */
public interface PlayerEventListener {

    void onPlayerEvent(MediaPlayer mp);
}
