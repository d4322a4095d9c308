package cn.cydevex.data.picture;

import android.content.Context;
import android.util.LruCache;

import cn.cydevex.util.PathManager;

/**
 * Hands out Picture objects, one per type and uri while it is in use, so the listeners and the
 * decoded bitmap of a picture are shared by every view that shows it.
 */
public class PictureManager {
    /** What a picture is for; it sets how large it is decoded and names its cache file. */
    public enum Type {
        /** A user or group avatar, decoded at most 256 px. */
        kAvatar(256),
        /** Any other picture, decoded at most 2048 px. */
        kOrdinaryUri(2048);

        final int maxDecodeSize;

        Type(int maxDecodeSize) {
            this.maxDecodeSize = maxDecodeSize;
        }
    }

    private static PictureManager instance;
    /** The most recently asked-for pictures; older ones are dropped and made again on demand. */
    private final LruCache<String, Picture> pictures = new LruCache<>(128);

    public static synchronized PictureManager getInstance() {
        if (instance == null) {
            instance = new PictureManager();
        }
        return instance;
    }

    public static PictureManager instance() {
        return getInstance();
    }

    public synchronized Picture getPicture(Context context, Type type, String uri) {
        String key = type.name() + "|" + uri;
        Picture picture = pictures.get(key);
        if (picture == null) {
            picture = new Picture(type, uri, PathManager.getInstance().getCacheDir());
            pictures.put(key, picture);
        }
        return picture;
    }

    public Picture getResource(Context context, Type type, String uri) {
        return getPicture(context, type, uri);
    }
}
