package cn.cydevex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * A MediaPlayer that prepares its source in the background and remembers it. start() may be
 * called at once: while preparing it only marks the wish, and playback begins when preparation
 * ends. A source that cannot be opened reports through the error listener, as a failed
 * preparation does.
 */
public class UrlMediaPlayer extends MediaPlayer {
    private String url;
    private boolean preparing;
    private boolean prepared;
    private boolean startWhenPrepared;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;

    public UrlMediaPlayer() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparing = false;
                prepared = true;
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    UrlMediaPlayer.super.start();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                preparing = false;
                startWhenPrepared = false;
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
    }

    /** Sets the source, in place of any earlier one, and starts preparing it. */
    public void setSource(Context context, Uri uri) {
        url = uri.toString();
        prepared = false;
        startWhenPrepared = false;
        try {
            reset();
            setDataSource(context, uri);
            preparing = true;
            prepareAsync();
        } catch (Exception e) {
            Logger.warn("setSource " + url + ": " + e.getMessage());
            preparing = false;
            // Posted, so a listener set right after setSource still hears of it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(UrlMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                    }
                }
            });
        }
    }

    /** The source as given to setSource: the remote url, or a file uri for a cached copy. */
    public String getUrl() {
        return url;
    }

    public boolean isPreparing() {
        return preparing;
    }

    @Override
    public void start() {
        if (prepared) {
            super.start();
        } else if (preparing) {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (prepared) {
            super.pause();
        }
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) {
            super.seekTo(msec);
        }
    }

    /** 0 until prepared. */
    @Override
    public int getCurrentPosition() {
        return prepared ? super.getCurrentPosition() : 0;
    }

    /** 0 until prepared. */
    @Override
    public int getDuration() {
        return prepared ? super.getDuration() : 0;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void release() {
        prepared = false;
        preparing = false;
        startWhenPrepared = false;
        super.release();
    }
}
