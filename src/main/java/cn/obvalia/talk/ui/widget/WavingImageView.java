/*
 * Shows the first of eleven frames at construction. Between startWaving and stopWaving or
 * detachment, it advances one frame every 100 ms through the app's image loader, continuing from
 * the current frame when restarted.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

/**
 * 每100毫秒循环切换一帧图片，形成波动效果的ImageView
 */
public class WavingImageView extends AppCompatImageView {
    /**
     * Animation order; getResourceId wraps the index back to 0 after the last frame.
     */
    private final
    @DrawableRes
    int[] frames = new int[]{
            R.drawable.uploading_record_1,
            R.drawable.uploading_record_2,
            R.drawable.uploading_record_3,
            R.drawable.uploading_record_4,
            R.drawable.uploading_record_5,
            R.drawable.uploading_record_6,
            R.drawable.uploading_record_7,
            R.drawable.uploading_record_8,
            R.drawable.uploading_record_9,
            R.drawable.uploading_record_10,
            R.drawable.uploading_record_11};
    private int frameIndex = 0;

    public WavingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showFirstFrame();
    }

    public WavingImageView(Context context) {
        this(context, null);
    }

    public WavingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private
    @DrawableRes
    int getResourceId() {
        // Advances before reading, so the first tick shows index 1 because frame 0 is already on
        // screen; after index 10 the index wraps to 0.
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
        return frames[frameIndex];
    }

    private void showFirstFrame() {
        setImageResource(frames[0]);
    }

    public void startWaving() {
        // Removing any pending run first stops repeated starts from stacking several loops.
        removeCallbacks(waveRunnable);
        postDelayed(waveRunnable, 100);
    }

    public void stopWaving() {
        removeCallbacks(waveRunnable);
    }

    private final Runnable waveRunnable = new Runnable() {
        @Override
        public void run() {
            AppComponents.getImageLoader().loadImage(getResourceId(), WavingImageView.this);
            // The runnable reposts itself, so the loop lasts until its callbacks are removed.
            postDelayed(waveRunnable, 100);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Detachment stops the self-reposting runnable.
        super.onDetachedFromWindow();
        stopWaving();
    }
}
