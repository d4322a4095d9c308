package cn.obvalia.talk.ui.widget.voice;

import android.media.MediaRecorder;
import android.os.Build;

import cn.cydevex.util.Logger;

/**
 * Makes MediaRecorders set up for the microphone, not yet given an output file. Null when the
 * recorder cannot be set up (no microphone, or the permission is missing).
 */
public class RecorderHelper {

    private RecorderHelper() {
    }

    /**
     * AAC in an ADTS stream needs Android 4.1 (API 16).
     */
    public static boolean isAacSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Voice messages and comments: narrow-band AMR (the ".amr" files VoiceRecorder writes).
     */
    public static MediaRecorder create() {
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } catch (RuntimeException e) {
            Logger.error("amr recorder setup failed: " + e.getMessage());
            recorder.release();
            return null;
        }
        return recorder;
    }

    /**
     * Reading recordings: AAC, in an ADTS stream when aac is asked and supported, else in MPEG-4.
     * highQuality records 44.1 kHz at 64 kbit/s, otherwise 16 kHz at 32 kbit/s; mono either way.
     */
    public static MediaRecorder createRecorder(boolean aac, boolean highQuality) {
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (aac && isAacSupported()) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            }
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(highQuality ? 44100 : 16000);
            recorder.setAudioEncodingBitRate(highQuality ? 64000 : 32000);
        } catch (RuntimeException e) {
            Logger.error("aac recorder setup failed: " + e.getMessage());
            recorder.release();
            return null;
        }
        return recorder;
    }
}
