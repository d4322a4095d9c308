package cn.cydevex.data.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.cydevex.util.AppInfo;
import cn.cydevex.util.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image that is either a local file or fetched into a local file first. load() does the
 * fetch (and the decode when asked) on a background thread and tells the listeners on the main
 * thread; getBitmap() then decodes from the local file. Picture is the managed kind that
 * PictureManager hands out.
 */
public abstract class ImageRequest {
    /** Told on the main thread when a load ends. */
    public interface Listener {
        /**
         * id is 0 on success, otherwise the failure code (the HTTP status, or -1 when there was
         * no answer or the file could not be written or decoded); userData is then the error
         * text, and null on success.
         */
        void onLoadResult(ImageRequest request, boolean success, int id, String userData);
    }

    protected static final int ERROR_NONE = 0;
    protected static final int ERROR_IO = -1;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Listener> listeners = new ArrayList<>();
    private volatile boolean loading;
    private Bitmap bitmap;

    /** The local file that holds the image (or will hold it after a fetch), or null. */
    public abstract String getLocalPath();

    /** Whether the image must be fetched from the network before it is local. */
    protected abstract boolean isRemote();

    /**
     * Fetches the image into getLocalPath() on the calling (background) thread. Returns
     * ERROR_NONE, an HTTP status, or ERROR_IO.
     */
    protected abstract int fetch(Context context);

    /** The largest width or height the bitmap is decoded at (it is scaled down by powers of 2). */
    protected abstract int getMaxDecodeSize();

    public boolean isLocalFile() {
        String path = getLocalPath();
        return path != null && new File(path).isFile();
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the image local and, with decode, decodes it, then tells the listeners. A load that
     * is already running is not started twice; its end tells the listeners added meanwhile.
     */
    public void load(final Context context, final boolean decode) {
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code = ERROR_NONE;
                if (!isLocalFile()) {
                    code = isRemote() ? fetch(appContext) : ERROR_IO;
                }
                if (code == ERROR_NONE && decode && decodeBitmap() == null) {
                    code = ERROR_IO;
                }
                loading = false;
                notifyListeners(code);
            }
        });
    }

    private void notifyListeners(final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Listener> copy;
                synchronized (ImageRequest.this) {
                    copy = new ArrayList<>(listeners);
                }
                boolean success = code == ERROR_NONE;
                String error = success ? null : (DisplayUtil.isChinese() ? "图片加载失败" : "Failed to load the picture");
                for (Listener listener : copy) {
                    listener.onLoadResult(ImageRequest.this, success, code, error);
                }
            }
        });
    }

    /**
     * The decoded image when the file is local (decoded once, then kept). When it is not local
     * yet this starts a background fetch without decoding and returns null, so a later call
     * finds it.
     */
    public Bitmap getBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        if (!isLocalFile()) {
            if (isRemote()) {
                load(AppInfo.getApplicationContext(), false);
            }
            return null;
        }
        return decodeBitmap();
    }

    private synchronized Bitmap decodeBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        String path = getLocalPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        int max = getMaxDecodeSize();
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > max) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }
}
