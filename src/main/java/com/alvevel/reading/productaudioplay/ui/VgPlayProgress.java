/*
 * Builds a horizontal row of elapsed time, a progress bar and total length, and forwards progress,
 * loading and drag calls to the bar. Each constructor runs init, which creates the three children
 * and shows a zero position. setPosition updates both texts and the bar together, while
 * setProgress moves only the bar.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obvalia.talk.ui.utils.TimeFormatter;

import com.alvevel.reading.R;

/**
 * 播放进度：已播放时间、进度条（PlayProgressView）、总时长
 */
public class VgPlayProgress extends LinearLayout {

    public VgPlayProgress(Context context) {
        super(context);
        init();
    }

    public VgPlayProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VgPlayProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private TextView currentText;
    private PlayProgressView progressBar;
    private TextView totalText;

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        currentText = createTimeText();
        progressBar = new PlayProgressView(getContext());
        totalText = createTimeText();
        addView(currentText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 makes the bar take whatever width the two wrap_content time texts
        // leave, so longer time strings shrink the bar instead of pushing the total off the row.
        addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(totalText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts at 0 of 0, so the texts and the bar show a zero position before any real position
        // arrives.
        setPosition(0, 0);
    }

    private TextView createTimeText() {
        TextView text = new TextView(getContext());
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return text;
    }

    /**
     * Both times in ms, shown as minutes and seconds: 65000 of 200000 shows "01:05" and "03:20";
     * the bar stands at their ratio (0 while the length is unknown).
     */
    public void setPosition(int currentMs, int totalMs) {
        // Integer division drops the part below a second: 65999 ms becomes 65 s.
        currentText.setText(TimeFormatter.formatClock(currentMs / 1000));
        totalText.setText(TimeFormatter.formatClock(totalMs / 1000));
        // The float cast keeps the fraction: 65000 / 200000 gives 0.325, where integer division
        // would give 0.
        progressBar.setProgress(totalMs > 0 ? currentMs / (float) totalMs : 0);
    }

    /**
     * @param progress 播放进度，0-1
     */
    public void setProgress(float progress) {
        // Only the bar moves; the time texts keep the values of the last setPosition.
        progressBar.setProgress(progress);
    }

    public void setLoadingState(boolean loading) {
        progressBar.setIsLoading(loading);
    }

    /**
     * The listener hears the fraction the user dragged the bar to, on release.
     */
    public void setOnDragListener(PlayProgressView.DragProgressListener listener) {
        progressBar.setOnDragProgressListener(listener);
    }
}
