package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;

import com.alvevel.reading.R;

/**
 * Press and hold to record a voice message on VoiceRecorder: the views that take the gesture set
 * this view as their touch listener. Pressing starts recording, sliding the finger up out of the
 * pressed view arms a cancel, releasing ends (or cancels) the recording; the recorder also ends it
 * by itself after its longest duration. Each change goes to the OnStatusChangeListener; with the
 * tip shown, this view itself tells what releasing will do.
 */
public class VoiceRecordPressAndHoldView extends FrameLayout implements View.OnTouchListener,
        VoiceRecorder.RecordStatusListener {

    public enum RecordStatus {
        kIdle,
        kRecording,
        kRecordWaitCancel,
        kRecordSucc
    }

    public interface OnStatusChangeListener {
        void onRecordStatusChanged(RecordStatus status);
    }

    // How far above the pressed view the finger must go to arm a cancel.
    private static final int CANCEL_DISTANCE_DP = 50;

    private final VoiceRecorder recorder;
    private final TextView tipView;
    private RecordStatus status = RecordStatus.kIdle;
    private OnStatusChangeListener listener;
    private boolean showTip = true;
    private int durationSecs;

    public VoiceRecordPressAndHoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recorder = new VoiceRecorder(context);
        recorder.setStatusListener(this);

        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        int padding = DisplayUtil.dpToPx(12, context);
        tipView.setPadding(padding, padding, padding, padding);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Whether this view shows itself, with its tip, while recording.
     */
    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
        updateTip();
    }

    /**
     * The last finished recording; the next recording overwrites it.
     */
    public String getRecordPath() {
        return recorder.getFinalPath();
    }

    /**
     * Length of the last finished recording in whole seconds, at least 1.
     */
    public int getDurationSecs() {
        return durationSecs;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                VoiceRecorder.RecordResult result = recorder.startRecording();
                if (result != null) {
                    ToastUtil.show(result.getMessage());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (status == RecordStatus.kRecording || status == RecordStatus.kRecordWaitCancel) {
                    boolean cancel = event.getY() < -DisplayUtil.dpToPx(CANCEL_DISTANCE_DP, getContext());
                    setStatus(cancel ? RecordStatus.kRecordWaitCancel : RecordStatus.kRecording);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (status == RecordStatus.kRecordWaitCancel) {
                    recorder.cancelRecording();
                } else if (status == RecordStatus.kRecording) {
                    VoiceRecorder.RecordResult result = recorder.stopRecording();
                    if (result != null) {
                        ToastUtil.show(result.getMessage());
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (status == RecordStatus.kRecording || status == RecordStatus.kRecordWaitCancel) {
                    recorder.cancelRecording();
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The recorder's own state: started, finished (on release or at its longest duration), or
     * back to idle (cancelled or failed).
     */
    @Override
    public void onRecordStatusChange(VoiceRecorder.RecordState state) {
        switch (state) {
            case kRecording:
                setStatus(RecordStatus.kRecording);
                break;
            case kRecordSucc:
                durationSecs = Math.max(1, (int) Math.round(recorder.getElapsedSeconds()));
                setStatus(RecordStatus.kRecordSucc);
                break;
            case kIdle:
                setStatus(RecordStatus.kIdle);
                break;
        }
    }

    private void setStatus(RecordStatus next) {
        if (status == next) {
            return;
        }
        status = next;
        updateTip();
        if (listener != null) {
            listener.onRecordStatusChanged(next);
        }
    }

    private void updateTip() {
        if (!showTip || (status != RecordStatus.kRecording && status != RecordStatus.kRecordWaitCancel)) {
            setVisibility(GONE);
            return;
        }
        tipView.setText(status == RecordStatus.kRecordWaitCancel ? R.string.release_to_cancel : R.string.release_to_end);
        setVisibility(VISIBLE);
    }
}
