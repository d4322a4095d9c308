package cn.cydevex.util.image;

import android.graphics.Bitmap;

/**
 * Loads small bitmaps of local media in the background and hands them back with the caller's
 * tag (e.g. album covers). ThumbnailLoader is the one that reads the media store.
 */
public abstract class ImageLoader {
    /** Told on the main thread; the bitmap is null when none could be made. */
    public interface Callback {
        void onLoaded(Object tag, Bitmap bitmap);
    }

    /**
     * Queues a load of the picture (or, with isPicture false, the video) with media store id and
     * file path; a newer load with the same tag replaces a queued one.
     */
    public abstract void load(Object tag, boolean isPicture, String path, int id, Callback callback);
}
