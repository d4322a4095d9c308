/*
 * Records the reading of one picture-book page into a cache file, watches loudness while it
 * records, and then uploads the audio and saves the page record. startRecord opens a MediaRecorder
 * and posts sampleTask every 20 ms on a Handler. The task averages amplitude samples into
 * decibels, reports volume and raises onAutoStop after silence. finishRecord stops the recorder,
 * then upload and submitRecord run one after the other before onRecordComplete gets the URL,
 * evaluation and mean decibels. State moves idle → recording (→ stopping) → uploading → idle, and
 * pageId names the audio file until it is reset to 0.
 */
package com.alvevel.reading.product.picturebook;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.StatReporter;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.voice.RecorderHelper;

import com.alvevel.reading.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookRecorder {

    /**
     * stopping is set only by the three-minute limit in sampleTask; finishRecord accepts it as
     * well as recording.
     */
    public enum RecordState {
        idle,
        recording,
        uploading,
        stopping
    }

    public interface RecordListener {
        // 音量变化
        void onVolume(int volume);

        // 录音完成回调, 返回录音音频的地址
        void onRecordComplete(String audioUrl, EvaluationResult evaluationResult, int volume);

        /**
         * Raised at most once per recording, because the autoStopped flag guards it; the recorder
         * keeps running until finishRecord or cancelRecord.
         */
        void onAutoStop();

        // 录音失败, errorMessage为错误消息
        void onRecordError(String errorMessage);

        /**
         * Sent only when the state really changes; see setState.
         */
        void onStateChanged(RecordState state);
    }

    private RecordListener listener;
    private final Context context;
    private MediaRecorder recorder = null;
    private long productId;
    private long pageId = 0;
    private RecordState state = RecordState.idle;
    /**
     * Raw amplitude samples, averaged and cleared once five have gathered.
     */
    private final ArrayList<Integer> amplitudes = new ArrayList<>();
    /**
     * One value for each averaged window whose mean is above 1, kept for the whole recording and
     * averaged in onRecordComplete.
     */
    private final ArrayList<Double> decibels = new ArrayList<>();
    private long recordStartTime;
    /**
     * Milliseconds of quiet after speech before auto-stop; read from online config with a default
     * of 2000.
     */
    private final int autoStopTime;
    private long minDuration;
    /**
     * Created lazily by scheduleSampling, so it is bound to the looper of the thread that first
     * schedules sampling.
     */
    private Handler handler;
    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            // 60 * 3 * 1000 = 180000 ms; after three minutes sampling ends and the state becomes
            // stopping, but the recorder keeps running until finishRecord.
            if (recordStartTime + 60 * 3 * 1000 <= System.currentTimeMillis()) {
                if (handler != null) {
                    handler.removeCallbacks(sampleTask);
                    // Cleared so that a later scheduleSampling builds a fresh Handler.
                    handler = null;
                }

                setState(RecordState.stopping);
                return;
            }

            try {
                // If getMaxAmplitude throws, that sample is dropped and the timer still
                // reschedules.
                int amp = recorder.getMaxAmplitude();
                amplitudes.add(amp);
            } catch (Exception ignore) {

            }

            boolean needContinue = true;
            if (amplitudes.size() >= 5) {
                // checkAutoStop returns false on every path, so this never stops sampling;
                // auto-stop is signalled only through the listener.
                needContinue = !checkAutoStop();
            }

            // The state check ends the 20 ms loop once finish or cancel has left the recording
            // state.
            if (needContinue && state == RecordState.recording) {
                scheduleSampling();
            }
        }
    };

    /**
     * The value is sent as the "format" field of the upload request.
     */
    public static String getFormat() {
        if (RecorderHelper.isAacSupported()) {
            return "adts";
        }

        return "mpeg4";
    }

    /**
     * 0 means no quiet window is being timed.
     */
    private long silenceStartTime = 0;
    /**
     * True once any window has reached 60 dB in the current recording.
     */
    private boolean everLoud = false;

    public PictureBookRecorder(Context context) {
        this.context = context.getApplicationContext();
        this.autoStopTime = AppComponents.getOnlineConfig().getInt("stop_auto_recording_time", 2000);
    }

    // 根据音量检测是否需要自动结束录音
    private boolean checkAutoStop() {
        // calc the amplitudes' average value
        double total = 0;
        for (Integer amp : amplitudes) {
            total += amp;
        }

        // Example: five samples of 1000 give an average of 1000, so 20 * log10(1000) = 60 dB and
        // the window counts as loud.
        double average = total / amplitudes.size();
        amplitudes.clear();

        // An average of 1 or less is skipped, since log10 would give 0 or negative infinity; the
        // silence timers are left untouched.
        if (average > 1) {
            double db = 20 * Math.log10(average);
            decibels.add(db);

            // 回调音量
            if (listener != null) {
                listener.onVolume((int) db);
            }

            // Example with minDuration 5000 and autoStopTime 2000: after speech, auto-stop fires
            // once the recording is over 5 s and quiet windows have lasted at least 2 s. With no
            // speech it fires as soon as the recording passes 5 s.
            if (db >= 60) {
                // 计入有效对话
                // 重置静音开始时间
                silenceStartTime = 0;

                // 当前状态中已经有对话了
                everLoud = true;
            } else {
                // 进入静音状态
                // voice is too small
                if (silenceStartTime == 0) {
                    // 记录首次收到不合理音量的时间
                    silenceStartTime = System.currentTimeMillis();
                }

                // 录音时长超过最短时间后:
                // 如果已经有过对话了, 则判断静音状态下是否超过了结束时间, 超过了则自动结束
                // 如果没有过对话, 则直接自动结束
                if (System.currentTimeMillis() - recordStartTime > Math.max(minDuration, 3 * 1000)
                        && ((everLoud && System.currentTimeMillis() - silenceStartTime >= this.autoStopTime)
                        || !everLoud)) {

                    // Resetting everLoud means later quiet windows meet the auto-stop condition
                    // again right away; autoStopped keeps the callback from repeating.
                    everLoud = false;

                    if (!autoStopped) {
                        autoStopped = true;
                        ShareReport.reportEvent(context, "Book_Record", "自动停止");
                        if (listener != null) {
                            listener.onAutoStop();
                        }
                    }

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 开始录音
     *
     * @param productId   产品id
     * @param pageId      书页id
     * @param minDuration 自动结束前的最短录音时间，单位ms
     */
    public boolean startRecord(long productId, long pageId, long minDuration) {
        // Only one recording at a time; any non-idle state, including uploading, is refused.
        if (state != RecordState.idle) {
            Logger.error("cannot start another record when some recording is proceed");
            ToastUtil.show("正在录音中");
            return false;
        }

        this.productId = productId;

        try {
            // A thrown error leaves recorder null, and the null check below reports it.
            recorder = RecorderHelper.createRecorder(true, true);
        } catch (Exception e) {
            StatReporter.reportModuleLogAlt("recorder", "init" + e.getMessage());
            Logger.error("get recorder failure:" + e.getMessage());
        }

        if (recorder == null) {
            if (listener != null) {
                listener.onRecordError("录音初始化失败");
            }

            return false;
        }

        // pageId is set only after the recorder exists, so a failed init leaves the previous
        // page's value in place.
        this.pageId = pageId;

        File tmpFile = getAudioFile(pageId);
        // An existing file for this page is replaced, so a retake starts from an empty file.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {
            tmpFile.createNewFile();
        } catch (IOException e) {
            if (listener != null) {
                listener.onRecordError("录音文件创建失败");
            }
            // Releases the recorder created above, so it does not stay open after the failure.
            releaseRecorder();

            return false;
        }

        recorder.setOutputFile(tmpFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (Exception e) {
            StatReporter.reportModuleLogAlt("recorder", "prepare" + e.getMessage());

            if (listener != null) {
                listener.onRecordError("准备开启录音失败");
            }

            Logger.error("prepare error:" + e.getMessage());
            releaseRecorder();
            return false;
        }

        try {
            recorder.start();
        } catch (Exception e) {
            Logger.error("start error:" + e.getMessage());
            releaseRecorder();
            StatReporter.reportModuleLogAlt("recorder", "start" + e.getMessage());

            if (listener != null) {
                listener.onRecordError("录音开启失败");
            }

            return false;
        }

        // Per-recording statistics are reset only after start succeeds, so a failed start leaves
        // the earlier values.
        decibels.clear();
        autoStopped = false;
        everLoud = false;
        recordStartTime = System.currentTimeMillis();
        this.minDuration = minDuration;

        setState(RecordState.recording);
        scheduleSampling();

        return true;
    }

    private void scheduleSampling() {
        if (handler == null) {
            handler = new Handler();
        }
        // Sampling runs every 20 ms; five samples make one averaged window of about 100 ms.
        handler.postDelayed(sampleTask, 20);
    }

    /**
     * 取消录音
     */
    public void cancelRecord() {
        // Dropping to idle also discards an upload in flight, because both upload callbacks check
        // the state before reporting.
        releaseRecorder();
        deleteAudioFile(pageId);
        pageId = 0;
        setState(RecordState.idle);
        if (handler != null) {
            handler.removeCallbacks(sampleTask);
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 手动结束录音
     */
    public void finishRecord() {
        if (state != RecordState.recording && state != RecordState.stopping) {
            Logger.error("cannot complete record status error");
            return;
        }

        // In stopping the sample task has already removed itself and dropped the handler.
        if (state == RecordState.recording && handler != null) {
            handler.removeCallbacks(sampleTask);
        }

        releaseRecorder();
        double duration = (System.currentTimeMillis() - recordStartTime) / 1000.0;

        // Recordings under half a second are reported as too short and the file is deleted through
        // onRecordError.
        if (duration < 0.5) {
            ShareReport.reportEvent(context, "Book_Record", "录音太短提示弹出");

            onRecordError(context.getString(R.string.read_record_too_short));
            return;
        }

        // Seconds are rounded up, so 2.1 s is sent as 3.
        upload((long) Math.ceil(duration));
    }

    private void releaseRecorder() {
        if (null == recorder) {
            return;
        }
        try {
            // stop can throw, for example when no audio was captured; it is caught so that release
            // still runs.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }

    private File getAudioFile(long pageId) {
        File dir = context.getCacheDir();

        File audioDir = new File(dir, "audio");
        if (!audioDir.exists()) {
            audioDir.mkdir();
        }

        // The name depends only on pageId, so each page reuses one cache file.
        return new File(audioDir, "picturebook_page_" + pageId + ".amr");
    }

    private void upload(final long duration) {
        final ArrayList<NetworkClient.FormFile> files = new ArrayList<>();

        File tmpFile = getAudioFile(pageId);
        // An empty file means nothing was written, so the upload is skipped and the error is
        // reported.
        if (0 == tmpFile.length()) {
            onRecordError(context.getString(R.string.read_record_failed) + ": tmpFile length is zero.");
            return;
        }

        NetworkClient.FormFile formFile = new NetworkClient.FormFile(tmpFile, "data", "audio/amr");
        files.add(formFile);

        JSONObject ext = new JSONObject();
        try {
            ext.put("busstype", "palfish_picturebook");
            ext.put("format", getFormat());
        } catch (JSONException e) {
            onRecordError("json exception:" + e.getMessage());
            return;
        }

        // Set before the request, so the callback can tell whether cancelRecord ran in the
        // meantime.
        setState(RecordState.uploading);

        ApiHelper.sendBatchRequest("/upload/picturebook/audio", files, ext, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    try {
                        final String audioUrl = task.response.data.getString("url");
                        // Cancelled uploads end here without reporting anything, since
                        // cancelRecord has already reset the state.
                        if (state != RecordState.uploading) {
                            // 提交过程中,被取消,不再继续
                            return;
                        }

                        submitRecord(audioUrl, duration);
                    } catch (JSONException e) {
                        onRecordError("json exception:" + e.getMessage());
                    }

                } else {
                    onRecordError(task.response.getErrorMessage());
                }
            }
        });
    }

    private void submitRecord(final String audioUrl, final long duration) {
        JSONObject submitData = new JSONObject();
        try {
            submitData.put("productid", productId);
            submitData.put("pageid", pageId);
            submitData.put("url", audioUrl);
            submitData.put("duration", duration);
            submitData.put("version", 1);
        } catch (JSONException e) {
            onRecordError("json exception:" + e.getMessage());
            return;
        }

        ApiHelper.sendRequest("/ugc/picturebook/product/record/set", submitData, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    // Stays null when the response has no ext or evaluation object.
                    EvaluationResult evaluationResult = null;
                    final JSONObject ext = task.response.data.optJSONObject("ext");
                    if (ext != null) {
                        final JSONObject result = ext.optJSONObject("evaluation");
                        if (result != null) {
                            evaluationResult = new EvaluationResult();
                            evaluationResult.fromJson(result);
                        }
                    }

                    onRecordComplete(audioUrl, evaluationResult);
                } else {
                    onRecordError(task.response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Deletes the audio for the current pageId and resets to idle before the listener hears about
     * the error.
     */
    private void onRecordError(String message) {
        deleteAudioFile(pageId);
        pageId = 0;
        setState(RecordState.idle);
        if (listener != null) {
            listener.onRecordError(message);
        }
    }

    private boolean autoStopped = false;

    private void onRecordComplete(String audioUrl, EvaluationResult evaluationResult) {
        deleteAudioFile(pageId);
        // 页面清空
        pageId = 0;

        // If cancelRecord ran during submit, the state is already idle and the result is
        // suppressed.
        boolean alreadyIdle = state == RecordState.idle;
        setState(RecordState.idle);

        if (listener != null &&
                !alreadyIdle) { // 取消之后,不应该返回结果
            // 35 is used when no window rose above the amplitude floor.
            int db = 35;
            if (decibels.size() > 0) {
                int total = 0;
                for (int i = 0; i < decibels.size(); i++) {
                    // The compound assignment truncates each running sum to int: 61.5 and 62.7
                    // give 61, then 123, so db = 123 / 2 = 61.
                    total += decibels.get(i);
                }

                db = total / decibels.size();
            }

            listener.onRecordComplete(audioUrl, evaluationResult, db);
        }
    }

    private void deleteAudioFile(long pageId) {
        File tmpFile = getAudioFile(pageId);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    private void setState(RecordState newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }
}
