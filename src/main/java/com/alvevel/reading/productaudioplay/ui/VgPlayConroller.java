/*
 * Bar of playback controls. It finds five image views after inflation and forwards each tap to a
 * single PlayControlListener as a named callback. Its own state is limited to two icons that
 * callers keep current: setModeState picks the play-mode image and setPlayState toggles between
 * play and stop images. Every tap is reported to ClickTracker before dispatch, even when no
 * listener is set.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

/**
 * 播放器
 */
public class VgPlayConroller extends RelativeLayout implements View.OnClickListener {

    public VgPlayConroller(Context context) {
        super(context);
    }

    public VgPlayConroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VgPlayConroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VgPlayConroller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private ImageView modeImage;
    private ImageView playImage;
    private PlayControlListener listener;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist in the inflated layout, otherwise the casts or listener calls fail
        // here.
        modeImage = (ImageView) findViewById(R.id.imvMode);
        ImageView leftImage = (ImageView) findViewById(R.id.imvLeft);
        playImage = (ImageView) findViewById(R.id.imvPlayOrPause);
        ImageView rightImage = (ImageView) findViewById(R.id.imvRight);
        // The play-list button is only wired to a listener and needs no field, because its icon
        // never changes.
        ImageView playList = (ImageView) findViewById(R.id.imvPlaylist);

        modeImage.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        playImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        playList.setOnClickListener(this);
    }

    public void setModeState(int state) {
        // The drawable names suggest 0 for repeat all, 1 for single and 2 for shuffle; any other
        // value leaves the current icon unchanged.
        if (state == 0) {
            modeImage.setImageResource(R.drawable.play_mode_repeatall);
        }else if (state == 1) {
            modeImage.setImageResource(R.drawable.play_mode_single);
        } else if (state == 2) {
            modeImage.setImageResource(R.drawable.play_mode_shuffle);
        }
    }

    public void setPlayState(boolean playing) {
        if (playing) {
            // While playing, the button shows the stop icon, showing the action a tap would take.
            playImage.setImageResource(R.drawable.stop_big);
        } else {
            playImage.setImageResource(R.drawable.play_big);
        }
    }

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    public void setOnPlayConrollerListener(PlayControlListener listener) {
        this.listener = listener;
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        // Tracking runs before the listener check, so clicks are counted even with no listener.
        ClickTracker.reportClick(v);
        // Dispatch is by view id; because the views are looked up in onFinishInflate, each id
        // reaches one branch.
        switch (v.getId()) {
            case R.id.imvLeft:
                if (listener != null) {
                    listener.onLeftClick();
                }
                break;
            case R.id.imvMode:
                if (listener != null) {
                    listener.onModeClick();
                }
                break;
            case R.id.imvPlayOrPause:
                if (listener != null) {
                    listener.onPlayPauseClick();
                }
                break;
            case R.id.imvRight:
                if (listener != null) {
                    listener.onRightClick();
                }
                break;
            case R.id.imvPlaylist:
                if (listener != null) {
                    listener.onPlaylistClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks for the five buttons. Left and right are named by position only, and their meaning
     * is up to the implementer.
     */
    public interface PlayControlListener {
        void onModeClick();
        void onLeftClick();
        void onRightClick();
        void onPlayPauseClick();
        void onPlaylistClick();
    }
}
