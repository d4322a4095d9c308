/*
 * Four playback actions: start, pause, continue and stop.
 */
package cn.obvalia.talk.ui.widget.voice;

/**
 * 语音播放动作
 */
public enum VoiceAction {
    kStart,
    kPause,
    kContinue,
    kStop
}
