package cn.cydevex.util.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cydevex.util.Logger;

/**
 * Thumbnails of the device's pictures and videos from the media store, made one at a time on a
 * worker thread between start() and stop(). The most recently asked-for item is made first, so
 * the rows just scrolled into view come before older ones; cancel() drops a queued request.
 * Results arrive on the main thread.
 */
public class ThumbnailLoader extends ImageLoader {
    /** Told on the main thread; the bitmap is null when no thumbnail could be made. */
    public interface Callback {
        void onBitmapLoaded(Object tag, Bitmap bitmap);
    }

    /** Side of the thumbnail, in px, asked of the media store (and the bound for a fallback decode). */
    private static final int THUMB_SIZE = 256;

    private static class Request {
        final Object tag;
        final boolean isPicture;
        final int id;
        final String path;
        final Callback callback;

        Request(Object tag, boolean isPicture, int id, String path, Callback callback) {
            this.tag = tag;
            this.isPicture = isPicture;
            this.id = id;
            this.path = path;
            this.callback = callback;
        }
    }

    private final ContentResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Queued requests by tag, oldest first. Guarded by itself. */
    private final LinkedHashMap<Object, Request> pending = new LinkedHashMap<>();
    private HandlerThread thread;
    private Handler worker;

    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            Request request;
            while ((request = takeNewest()) != null) {
                deliver(request, makeThumbnail(request));
            }
        }
    };

    public ThumbnailLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("ThumbnailLoader");
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(drain);
    }

    /** Ends the worker and forgets every queued request. */
    public synchronized void stop() {
        synchronized (pending) {
            pending.clear();
        }
        if (thread != null) {
            thread.quit();
            thread = null;
            worker = null;
        }
    }

    public void cancel(Object tag) {
        if (tag == null) {
            return;
        }
        synchronized (pending) {
            pending.remove(tag);
        }
    }

    public void load(Object tag, boolean isPicture, int id, String path, Callback callback) {
        synchronized (pending) {
            pending.remove(tag);
            pending.put(tag, new Request(tag, isPicture, id, path, callback));
        }
        synchronized (this) {
            if (worker != null) {
                worker.post(drain);
            }
        }
    }

    @Override
    public void load(Object tag, boolean isPicture, String path, int id, final ImageLoader.Callback callback) {
        load(tag, isPicture, id, path, new Callback() {
            @Override
            public void onBitmapLoaded(Object loadedTag, Bitmap bitmap) {
                callback.onLoaded(loadedTag, bitmap);
            }
        });
    }

    private Request takeNewest() {
        synchronized (pending) {
            Request newest = null;
            for (Map.Entry<Object, Request> entry : pending.entrySet()) {
                newest = entry.getValue();
            }
            if (newest != null) {
                pending.remove(newest.tag);
            }
            return newest;
        }
    }

    private void deliver(final Request request, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.callback.onBitmapLoaded(request.tag, bitmap);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private Bitmap makeThumbnail(Request request) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri base = request.isPicture ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                bitmap = resolver.loadThumbnail(ContentUris.withAppendedId(base, request.id),
                        new Size(THUMB_SIZE, THUMB_SIZE), null);
            } else if (request.isPicture) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, request.id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, request.id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        } catch (Exception e) {
            Logger.warn("thumbnail " + request.id + ": " + e.getMessage());
        }
        if (bitmap == null && request.isPicture && request.path != null) {
            bitmap = DrawableLoader.loadBitmap(request.path, THUMB_SIZE);
        }
        return bitmap;
    }
}
