package cn.obvalia.talk.ui.widget.voice;

/**
 * 播放器状态
 */
public enum PlayState {
    /**
     * Only kPreparing posts no event from VoicePlayer.setState.
     */
    kIdle,      // 空闲
    kPreparing, //准备播放
    kPlaying,   //正在播放
    kPause;     //暂停
}
