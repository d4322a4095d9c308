package com.alvevel.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that plays a sequence of drawables: one pass over all frames takes the duration,
 * then it waits the interval before the next pass. It plays from startAnim until stopAnim.
 */
public class FrameImageView extends AppCompatImageView {

    public static class Options {
        private int duration = 1000;
        private int interval;

        /**
         * The time of one pass over all frames, in ms.
         */
        public Options setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * The pause after each pass, in ms.
         */
        public Options setInterval(int interval) {
            this.interval = interval;
            return this;
        }
    }

    private Options options = new Options();
    private int[] images = new int[0];
    private int frame;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running || images.length == 0) {
                return;
            }
            frame++;
            if (frame >= images.length) {
                frame = 0;
                setImageResource(images[0]);
                postDelayed(this, options.interval + frameTime());
            } else {
                setImageResource(images[frame]);
                postDelayed(this, frameTime());
            }
        }
    };

    public FrameImageView(Context context) {
        super(context);
    }

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOption(Options options) {
        this.options = options;
    }

    /**
     * Shows the first frame; a running animation goes on with the new frames.
     */
    public void setImages(int[] images) {
        this.images = images == null ? new int[0] : images;
        frame = 0;
        if (this.images.length > 0) {
            setImageResource(this.images[0]);
        }
    }

    private int frameTime() {
        return images.length == 0 ? options.duration : Math.max(1, options.duration / images.length);
    }

    public void startAnim() {
        if (running) {
            return;
        }
        running = true;
        removeCallbacks(nextFrame);
        postDelayed(nextFrame, frameTime());
    }

    public void stopAnim() {
        running = false;
        removeCallbacks(nextFrame);
    }
}
