package cn.obvalia.talk.ui.widget.voice;

/**
 * 语音播放目标
 */
public interface VoiceTarget {
}
