package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Short sound effects from res/raw (tab clicks, box shaking, exchanges), played through one shared
 * SoundPool. A sound is loaded on its first use and played once the load completes, so the stream
 * id reaches PlayCallback asynchronously; later plays reuse the loaded sample at once.
 */
public class SoundHelper {

    public interface PlayCallback {
        /** The stream the sound now plays in; stop stops it. */
        void onStreamPlayed(int streamId);
    }

    private static final int MAX_STREAMS = 4;

    private static SoundPool soundPool;
    /** Raw resource id to the sample id of a finished load. */
    private static final SparseIntArray loadedSamples = new SparseIntArray();
    /** Raw resource id to the sample id of a load still running. */
    private static final SparseIntArray loadingSamples = new SparseIntArray();
    /** Sample id to the plays waiting for its load. */
    private static final SparseArray<List<PendingPlay>> pendingPlays = new SparseArray<>();

    private static class PendingPlay {
        final int loop;
        final PlayCallback callback;

        PendingPlay(int loop, PlayCallback callback) {
            this.loop = loop;
            this.callback = callback;
        }
    }

    /** Plays the sound once. */
    public static void play(Context context, int resId) {
        playWithCallback(context, resId, 0, null);
    }

    /**
     * loop is SoundPool's: 0 plays once, -1 repeats until stopped. callback, when not null, hears
     * the stream id once the sound starts.
     */
    public static synchronized void playWithCallback(Context context, int resId, int loop, PlayCallback callback) {
        SoundPool pool = getSoundPool();
        int sampleId = loadedSamples.get(resId, 0);
        if (0 != sampleId) {
            start(pool, sampleId, loop, callback);
            return;
        }
        sampleId = loadingSamples.get(resId, 0);
        if (0 == sampleId) {
            sampleId = pool.load(context.getApplicationContext(), resId, 1);
            loadingSamples.put(resId, sampleId);
        }
        List<PendingPlay> plays = pendingPlays.get(sampleId);
        if (null == plays) {
            plays = new ArrayList<>();
            pendingPlays.put(sampleId, plays);
        }
        plays.add(new PendingPlay(loop, callback));
    }

    /** Stops a stream that playWithCallback reported; a finished or unknown stream is ignored. */
    public static synchronized void stop(int streamId) {
        if (null != soundPool) {
            soundPool.stop(streamId);
        }
    }

    private static SoundPool getSoundPool() {
        if (null == soundPool) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    onLoaded(pool, sampleId, status);
                }
            });
        }
        return soundPool;
    }

    /**
     * A failed load (status other than 0) drops its waiting plays and is forgotten, so the next
     * play of that sound loads it again.
     */
    private static synchronized void onLoaded(SoundPool pool, int sampleId, int status) {
        int index = loadingSamples.indexOfValue(sampleId);
        if (index >= 0) {
            int resId = loadingSamples.keyAt(index);
            loadingSamples.removeAt(index);
            if (0 == status) {
                loadedSamples.put(resId, sampleId);
            }
        }
        List<PendingPlay> plays = pendingPlays.get(sampleId);
        pendingPlays.remove(sampleId);
        if (0 != status || null == plays) {
            return;
        }
        for (PendingPlay play : plays) {
            start(pool, sampleId, play.loop, play.callback);
        }
    }

    private static void start(SoundPool pool, int sampleId, int loop, PlayCallback callback) {
        int streamId = pool.play(sampleId, 1f, 1f, 1, loop, 1f);
        // play answers 0 when no stream could be had; there is then nothing to stop.
        if (0 != streamId && null != callback) {
            callback.onStreamPlayed(streamId);
        }
    }
}
