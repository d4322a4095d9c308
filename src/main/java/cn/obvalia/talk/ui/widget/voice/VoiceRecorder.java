/*
 * Records one voice clip at a time with a MediaRecorder from RecorderHelper into a fixed temp
 * file. A good stop renames that file to a fixed final path, so each success replaces the last
 * recording. startRecording and stopRecording return null on success and otherwise a RecordResult
 * carrying a code and a localized message. While recording, a Handler polls every 20 ms and stops
 * recording once maxDurationMs has passed, if autoStop is on. Each state change goes through
 * setState to a single listener.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;

import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

import java.io.File;
import java.io.IOException;

/**
 * 录音器
 */
public class VoiceRecorder {
    private RecordStatusListener statusListener;
    private final Context context;
    private MediaRecorder recorder;
    private long startTime;
    private RecordState state;
    private Handler handler;
    /**
     * Default cap of 60000 ms, which is 60 seconds, enforced by the polling runnable.
     */
    private int maxDurationMs = 60000;
    private boolean autoStop = true;

    public VoiceRecorder(Context context) {
        this.context = context;
        setState(RecordState.kIdle);
    }

    public class RecordResult {
        /**
         * Codes used below: 2 means the temp file or the rename failed, 3 the recorder did not
         * start, 4 under 500 ms, 5 no permission or an empty file, 8 already recording, 9 not
         * started.
         */
        private final int code;
        private final String message;

        public RecordResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum RecordState {
        kIdle,
        kRecording,
        kRecordSucc,
    }

    public interface RecordStatusListener {
        void onRecordStatusChange(RecordState state);
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Remaining time is startTime plus the cap minus now. Started at t with 60000 ms, the
            // remaining time at t+60005 is -5, so recording stops; otherwise polling continues
            // only while recording.
            if (autoStop && 0 >= startTime + maxDurationMs - System.currentTimeMillis()) {
                stopRecording();
            } else if (RecordState.kRecording == state) {
                scheduleCheck();
            }
        }
    };

    public RecordResult startRecording() {
        if (state == RecordState.kRecording) {
            return new RecordResult(8, context.getString(R.string.web_record_is_reccrding));
        }

        // createNewFile returns false for an existing file, so only an IOException counts as a
        // failure here.
        File tempFile = new File(getTempPath());
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            abort();
            return new RecordResult(2, context.getString(R.string.start_record_failed));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = PermissionChecker.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PermissionChecker.PERMISSION_GRANTED) {
                return new RecordResult(5, context.getString(R.string.record_failed));
            }
        }

        if (!startMediaRecorder(tempFile)) {
            abort();
            return new RecordResult(3, context.getString(R.string.start_record_failed));
        }

        // Timing starts after the recorder has started, so setup time counts toward neither the
        // cap nor the 500 ms minimum.
        startTime = System.currentTimeMillis();

        setState(RecordState.kRecording);

        scheduleCheck();
        return null;
    }

    public RecordResult stopRecording() {
        // The recorder is released before any check, so even an error result leaves the device
        // free.
        releaseRecorder();

        if (state == RecordState.kIdle) {
            return new RecordResult(9,
                    context.getString(R.string.record_has_not_start));
        }

        long elapsed = System.currentTimeMillis() - startTime;

        if (elapsed < 500) {
            abort();
            return new RecordResult(4,
                    context.getString(R.string.record_time_too_short));
        }

        File file = new File(getTempPath());
        if (0 == file.length()) {
            abort();
            return new RecordResult(5, context.getString(R.string.record_failed));
        }

        File finalFile = new File(getFinalPath());
        // The previous recording is deleted first, so the rename does not meet an existing file.
        finalFile.delete();
        if (!file.renameTo(finalFile)) {
            abort();
            return new RecordResult(2, context.getString(R.string.rename_file_failed));
        }

        setState(RecordState.kRecordSucc);

        return null;
    }

    public void cancelRecording() {
        if (state == RecordState.kRecording) {
            releaseRecorder();
            setState(RecordState.kIdle);
            //删除临时生成的录音文件
            File file = new File(getTempPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public double getElapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    public String getFinalPath() {
        return AppComponents.getPathManager().getRecordDirectory() + "record." + "amr";
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setStatusListener(RecordStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    private void setState(RecordState nextState) {
        if (state == nextState) {
            return;
        }

        state = nextState;

        if (statusListener != null) {
            statusListener.onRecordStatusChange(state);
        }
    }

    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    private String getTempPath() {
        // The temp file is the final path plus .tmp, so both files sit in the record directory.
        return getFinalPath() + ".tmp";
    }


    /**
     * 启动录音设备，开始录音
     */
    private boolean startMediaRecorder(File file) {
        try {
            recorder = RecorderHelper.create();
            // A null recorder or any exception during setup reports false; the caller's abort then
            // releases whatever was built.
            if (null == recorder) {
                return false;
            }
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void abort() {
        releaseRecorder();
        setState(RecordState.kIdle);
    }

    /**
     * 释放录音设备资源
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop can throw when little or no audio was captured; catching the exception lets
                // release still run.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }

        if (handler != null) {
            // Removes any pending check and drops the handler, so the next start builds a new one.
            handler.removeCallbacks(checkRunnable);
            handler = null;
        }
    }

    private void scheduleCheck() {
        if (null == handler) {
            // new Handler() binds to the calling thread's Looper, so the check runs on the thread
            // that started recording.
            handler = new Handler();
        }

        handler.postDelayed(checkRunnable, 20);
    }
}
