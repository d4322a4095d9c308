/*
 * Downloads remote URLs into a size-bounded on-disk LRU cache and hands cached content back as
 * temporary files. The single process-wide instance must receive init before cacheUrl or
 * getCachedFile do anything; init opens the store and clears earlier temporary copies. cacheUrl
 * registers callbacks per URL in a static map, skips URLs already cached or already downloading,
 * and runs downloads on a three-thread pool. When a download settles, a Handler message returns
 * control to the Handler's thread, which fires and clears that URL's callbacks and drops its
 * running mark.
 */
package cn.cydevex.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.file.StreamFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiskCache {
    private com.jakewharton.disklrucache.DiskLruCache diskCache = null;

    /**
     * URLs with a download in flight; a later cacheUrl for one of them only registers its callback
     * and returns. Entries are added on the calling thread and removed by CacheHandler.
     */
    private ArrayList<String> runningKeys = new ArrayList<>();
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first builds
     * the instance through getInstance; that thread needs a Looper. Worker threads post their
     * done-messages here.
     */
    private CacheHandler handler = new CacheHandler(this);

    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private volatile static DiskCache instance = null;

    private Context context = null;

    /**
     * Each list is fired and removed as a whole, so a callback runs once per registration.
     */
    private static Map<String, ArrayList<Callback2>> pendingCallbacks = new HashMap<>();

    private volatile boolean initialized = false;
    private NetworkClient streamSource;

    private DiskCache() {
    }

    /**
     * Receives the URL once its entry is settled: found already cached, a cache read failure, or a
     * download attempt that finished with or without success.
     */
    public static interface Callback2 {
        void onRemoved(String url);
    }

    /**
     * Double-checked lazy creation; the volatile field lets other threads see only a fully built
     * instance.
     */
    public static DiskCache getInstance() {
        if (null == instance) {
            synchronized (DiskCache.class) {
                if (null == instance) {
                    instance = new DiskCache();
                }
            }
        }

        return instance;
    }

    /**
     * Only the application context is kept, not the one passed in. On IOException initialized
     * stays false, and cacheUrl and getCachedFile then log and do nothing.
     */
    public void init(Context context, NetworkClient streamSource) {
        this.context = context.getApplicationContext();
        this.streamSource = streamSource;
        // Temporary copies made by getCachedFile are deleted on every init.
        StreamFiles.deleteRecursively(getCacheDir("voiceTmp"));

        try {
            File storeDir = getCacheDir("diskCache");
            if (!storeDir.exists()) {
                storeDir.mkdirs();
            }
            // Passing the app version code makes DiskLruCache discard old entries after an
            // upgrade. One value per entry matches the stream index 0 used for reads and writes.
            // Capacity is 10 MiB.
            diskCache = com.jakewharton.disklrucache.DiskLruCache
                    .open(storeDir, AppInfo.getVersionCode(context), 1, DISK_CACHE_CAPACITY);
            initialized = true;
        } catch (IOException e) {
            Logger.error("error init disklrucache: " + e.getMessage());
            initialized = false;
        }
    }

    /**
     * A URL with no registrations is a no-op.
     */
    private static void notifyCallbacks(String url) {
        ArrayList<Callback2> callbacks = pendingCallbacks.get(url);
        if (callbacks != null) {
            for (Callback2 callback : callbacks) {
                callback.onRemoved(url);
            }
        }

        pendingCallbacks.remove(url);
    }

    /**
     * Empty URLs and those starting with "file" are ignored before any callback is registered. The
     * callback is stored before the running check so that it also fires when an in-flight download
     * of the same URL ends. An equal callback is not added twice.
     */
    public void cacheUrl(final String url, Callback2 callback) {
        if (!initialized) {
            Logger.error("error write cache as cache initialization failed or uninitialized");
            return;
        }

        if (TextUtils.isEmpty(url) || url.startsWith("file")) {
            return;
        }

        if (callback != null) {
            if (!pendingCallbacks.containsKey(url)) {
                pendingCallbacks.put(url, new ArrayList<Callback2>());
            }

            if (pendingCallbacks.get(url) != null && !pendingCallbacks.get(url).contains(callback)) {
                pendingCallbacks.get(url).add(callback);
            }
        }

        // An already-running URL keeps its single download; the callback just registered waits for
        // it.
        if (runningKeys.contains(url)) {
            return;
        }

        final String key = hashKey(url);
        try {
            // A cached entry notifies waiters at once, with no network work.
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                snapshot.close();
                notifyCallbacks(url);
                return;
            }

        } catch (IOException e) {
            Logger.error("read DiskLruCache IOException: " + e.getMessage());
            notifyCallbacks(url);
            return;
        }

        // Marked before submitting, so calls made during the download do not start a second one.
        runningKeys.add(url);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // DiskLruCache returns null while another edit of the same key is open;
                    // nothing is written then, but the done-message below is still sent.
                    com.jakewharton.disklrucache.DiskLruCache.Editor editor = diskCache.edit(key);
                    if (editor != null) {
                        OutputStream outputStream = editor.newOutputStream(0);

                        // commit publishes the entry only after the whole stream was copied; abort
                        // drops partial data.
                        if (downloadToStream(url, outputStream)) {
                            editor.commit();
                        } else {
                            editor.abort();
                        }
                    }

                    diskCache.flush();
                    // always release the running key and notify waiting callbacks once the entry is settled
                    Message.obtain(handler, 0, url).sendToTarget();

                } catch (IOException e) {
                    // Sends the same message as the path above so the running mark is cleared on
                    // this error too.
                    Message.obtain(handler, 0, url).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
    }

    public void prefetch(final String url) {
        this.cacheUrl(url, null);
    }

    /**
     * Deletes only when an entry exists; errors are printed, not thrown.
     */
    public void remove(String url) {
        if (diskCache == null) {
            return;
        }

        try {
            String key = hashKey(url);
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                snapshot.close();
                diskCache.remove(key);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The snapshot is closed immediately because only its existence matters; an IOException counts
     * as not cached.
     */
    public boolean isCached(String url) {
        if (diskCache == null || url == null) {
            return false;
        }

        String key;
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;
        try {
            key = hashKey(url);
            snapshot = diskCache.get(key);
            if (snapshot != null) {
                snapshot.close();
            }

        } catch (IOException e) {
            return false;
        }

        return snapshot != null;
    }

    /**
     * Returns null when uninitialized, for empty or "file" URLs, on a miss, or if copying fails.
     * The snapshot is closed in finally on every path.
     */
    public File getCachedFile(String url) {
        if (!initialized) {
            Logger.error("error write cache as cache initialization failed or uninitialized");
            return null;
        }

        if (TextUtils.isEmpty(url) || url.startsWith("file")) {
            return null;
        }

        try {
            String key = hashKey(url);
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                try {
                    InputStream inputStream = snapshot.getInputStream(0);

                    File tmpDir = getCacheDir("voiceTmp");
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs();
                    }
                    // Each call writes a new file named by the current millisecond; it stays until
                    // the next init clears the directory.
                    File dstFile = new File(tmpDir.getAbsolutePath() + File.separator + System.currentTimeMillis());
                    if (!dstFile.exists()) {
                        dstFile.createNewFile();
                    }

                    if (StreamFiles.writeToFile(inputStream, dstFile)) {
                        return dstFile;
                    }
                } finally {
                    snapshot.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * && binds before ||, so internal storage is used when external storage is unmounted and
     * removable, or when there is no external cache dir. An exception while reading the external
     * path also falls back to internal.
     */
    private File getCacheDir(String uniqueName) {
        String cachePath;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable() ||
                this.context.getExternalCacheDir() == null) {
            cachePath = this.context.getCacheDir().getPath();
        } else {
            try {
                cachePath = this.context.getExternalCacheDir().getPath();
            } catch (Exception e) {
                cachePath = this.context.getCacheDir().getPath();
            }
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Produces a 32-character lowercase hex MD5 of the URL's bytes in the default charset, so any
     * URL length gives a fixed-length key. If MD5 is unavailable, the decimal String.hashCode is
     * used instead.
     */
    private String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = toHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    /**
     * b & 0xFF turns a signed byte into 0..255, and single digits are padded: byte 10 becomes
     * "0a", byte -1 becomes "ff".
     */
    private String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            final String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }

        return builder.toString();
    }

    /**
     * Returns true only when the end of the stream is reached; a null stream or an IOException
     * gives false. The finally block runs before the result reaches the caller, so closing out
     * flushes the last buffered bytes into the editor stream before commit.
     */
    private boolean downloadToStream(String urlString, OutputStream outputStream) {
        if (outputStream == null) {
            return false;
        }

        InputStream inputStream = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            inputStream = streamSource.openStream(urlString);
            if (inputStream == null) {
                return false;
            }

            in = new BufferedInputStream(inputStream, IO_BUFFER_SIZE);
            out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

            int b;
            // Reads byte by byte, but the 8 KiB buffers keep this from hitting the streams per
            // byte.
            while ((b = in.read()) != -1) {
                out.write(b);
            }

            return true;

        } catch (IOException e) {
            Logger.error("DiskLruCacheUtils downloadUrlToStream exception:" + e.getMessage());

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Holds DiskCache weakly and ignores messages once it is gone. Message what 0 carries the URL
     * in obj.
     */
    private static class CacheHandler extends Handler {
        private WeakReference<DiskCache> ref;

        public CacheHandler(DiskCache cache) {
            this.ref = new WeakReference<>(cache);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (ref.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    String url = String.valueOf(msg.obj);
                    notifyCallbacks(url);
                    ref.get().runningKeys.remove(url);
                    break;

                default:
                    break;
            }
        }
    }

    private final static long DISK_CACHE_CAPACITY = 10 * 1024 * 1024;
    private final static int IO_BUFFER_SIZE = 8 * 1024;
}
