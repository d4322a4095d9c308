package cn.obvalia.talk.ui.widget.voice;

/**
 * 语音播放状态监听
 */
public interface VoiceActionListener {
    /**
     * 语音播放状态发生变化的回调
     * @param messageView  播放的语音目标
     * @param action       新发生的状态
     */
    void onVoiceAction(VoiceTarget messageView, VoiceAction action);
}
