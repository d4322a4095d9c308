/*
 * Draws a fixed-size record button: an idle icon, or, while recording, a recording icon flanked by
 * eight mirrored pairs of level bars fed through pushLevel. startRecording plays a start sound or
 * vibrates and reports the start through a RecordStartListener, then sets the recording flag that
 * pushLevel and onDraw check; stopRecording clears it. The level history is a fixed array of eight
 * entries, newest at index 0, cleared on each new start.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.PictureBookManager;

public class RecordButton extends View {
    private final int barCount = 8;
    /**
     * pushLevel clamps every level into this range, so 0 only ever marks a slot not yet filled
     * since the last clear.
     */
    private final int minLevel = 60, maxLevel = 80;
    /**
     * Bar sizes in dp, used by levelToHeight: a bar grows from half the base height up to that
     * plus maxBarHeight.
     */
    private final int maxBarHeight = 15, barBaseHeight = 30, barGap = 4;

    private MediaPlayer mediaPlayer;
    private Paint paint;
    private float amplitude = 0;
    private boolean recording = false;
    private Drawable idleIcon = null, recordingIcon = null;
    /**
     * Level history, one entry per bar pair, newest at index 0.
     */
    private final int[] levels = new int[barCount];
    /**
     * Kept in a field because the completion callback reads it after playStartSound has returned.
     */
    private RecordStartListener listener = null;

    public RecordButton(Context context) {
        super(context);
        initResources();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initResources();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always 170 x 63 dp, whatever the parent's measure specs allow.
        setMeasuredDimension(DisplayUtil.dpToPx(170, getContext()), DisplayUtil.dpToPx(63, getContext()));
    }

    private void initResources() {
        Resources resources = getContext().getResources();

        // Bounds are set once to the intrinsic size, so drawIcon only needs to translate the
        // canvas to centre the icon.
        idleIcon = resources.getDrawable(R.drawable.icon_read_record_idle);
        idleIcon.setBounds(0, 0, idleIcon.getIntrinsicWidth(), idleIcon.getIntrinsicHeight());

        recordingIcon = resources.getDrawable(R.drawable.icon_reading_record);
        recordingIcon.setBounds(0, 0, recordingIcon.getIntrinsicWidth(), recordingIcon.getIntrinsicHeight());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DisplayUtil.dpToPx(2, getContext()));
        paint.setStyle(Paint.Style.FILL);

        clearLevels();
    }

    private void clearLevels() {
        for (int i = 0; i < barCount; i++) {
            levels[i] = 0;
        }
    }

    /**
     * Shifts the history one slot outward, dropping the oldest at index 7, then stores the new
     * level clamped to 60..80 at index 0. Levels 45, 70 and 95 are stored as 60, 70 and 80. Levels
     * pushed while not recording are ignored.
     */
    public void pushLevel(int level) {
        if (recording) {
            int tmp = levels[0];
            for (int i = 1; i < barCount; i++) {
                int tmp1 = levels[i];
                levels[i] = tmp;
                tmp = tmp1;
            }

            if (level < minLevel) {
                levels[0] = minLevel;
            } else if (level > maxLevel) {
                levels[0] = maxLevel;
            } else {
                levels[0] = level;
            }
            invalidate();
        }
    }

    /**
     * Three paths lead to onStart. With PictureBookManager available, onStart runs 100 ms after
     * the start sound ends, or at once if the player cannot be created. Otherwise the device
     * vibrates for 80 ms and onStart runs at once.
     */
    private void playStartSound(final RecordStartListener listener) {
        this.listener = listener;
        if (PictureBookManager.getInstance().isAvailable()) {
            mediaPlayer = MediaPlayer.create(TalkApplication.getInstance(), R.raw.start_record);
            if (mediaPlayer != null) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            mp.release();
                        }
                        // The player is released on completion and the field cleared, so a later
                        // start creates a fresh one.
                        mediaPlayer = null;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordButton.this.listener != null) {
                                    RecordButton.this.listener.onStart();
                                }
                            }
                        }, 100);
                    }
                });
                mediaPlayer.start();
            } else {
                if (this.listener != null) {
                    this.listener.onStart();
                }
            }
        } else {
            TalkApplication app = TalkApplication.getInstance();
            Vibrator vibrator = (Vibrator) app.getSystemService(Service.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(80);
            }
            if (this.listener != null) {
                this.listener.onStart();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (recording) {
            drawIcon(canvas, recordingIcon);
            drawLevels(canvas);
        } else {
            drawIcon(canvas, idleIcon);
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();

        canvas.save();
        // Centres the icon: a 100 px icon in a 300 px wide view is shifted 100 px right.
        canvas.translate((viewWidth - intrinsicWidth) / 2, (viewHeight - intrinsicHeight) / 2);
        icon.draw(canvas);
        canvas.restore();
    }

    private void drawLevels(Canvas canvas) {
        for (int i = 0; i < barCount; i++) {
            int level = levels[i];
            drawBar(canvas, i, level);
        }
    }

    // Draws a pair of bars mirrored around the icon center
    private void drawBar(Canvas canvas, int num, int level) {
        int iconWidth = recordingIcon.getIntrinsicHeight();
        int viewHeight = getHeight();

        int translateY = viewHeight / 2;
        int translateX = getWidth() / 2;

        int height = DisplayUtil.dpToPx(levelToHeight(level), getContext());
        // Bar pairs move outward by 6 dp per index from the icon's edge, so bar 0 sits nearest the
        // icon and bar 7 farthest.
        int offX = iconWidth / 2 + (num + 1) * DisplayUtil.dpToPx(6, getContext());
        int offY = -height / 2;
        int color = levelToColor(num);
        paint.setColor(color);
        // Moves to the left bar's top, then 2 * offX right to its mirror. The last translate
        // subtracts the sum of both moves, returning the shared canvas to its origin for the next
        // bar.
        canvas.translate(translateX - offX, translateY + offY);
        canvas.drawLine(0, 0, 0, height, paint);
        canvas.translate(2 * offX, 0);
        canvas.drawLine(0, 0, 0, height, paint);
        canvas.translate(-translateX - offX, -(translateY + offY));
    }

    /**
     * playStartSound runs before recording is set. On the vibration path and the missing-player
     * path, onStart is called while recording is still false, so levels pushed inside onStart are
     * dropped. A call while already recording only redraws and returns false.
     */
    public boolean startRecording(final RecordStartListener listener) {
        if (recording) {
            invalidate();
            return false;
        } else {
            playStartSound(listener);
            recording = true;
            clearLevels();
            invalidate();
        }
        return true;
    }

    /**
     * Stopping only clears the flag; the stored levels stay until the next start clears them.
     */
    public void stopRecording() {
        if (!recording) {
            invalidate();
        } else {
            recording = false;
            invalidate();
        }
    }

    /**
     * Returns dp: an empty slot gives 4, level 60 gives 15, 70 gives 22 (22.5 truncated), and 80
     * gives 30.
     */
    private int levelToHeight(int level) {
        if (level == 0) {
            return 4;
        }

        return (int) ((level - minLevel) * 1.0 / (maxLevel - minLevel) * maxBarHeight
                + barBaseHeight / 2);
    }

    /**
     * Colour depends on the bar's index, not its level: the same orange fades from opaque at bars
     * 0 to 2 down to 0x33 alpha at bars 6 and 7.
     */
    private int levelToColor(int num) {
        switch (num) {
            case 0:
            case 1:
            case 2:
                return 0xffff9900;
            case 3:
                return 0xccff9900;
            case 4:
                return 0x99ff9900;
            case 5:
                return 0x66ff9900;
            case 6:
            case 7:
                return 0x33ff9900;
            default:
                return 0xffffd71a;
        }
    }

    public interface RecordStartListener {
        void onStart();
    }
}
