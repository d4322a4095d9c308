package cn.cydevex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files. Everything lives under one root: the app's directory on
 * external storage when it is mounted, else its internal files directory. Each getter returns
 * a directory path ending in "/" (created on demand), or a file path inside one, so callers
 * append a file name directly.
 */
public class PathManager {
    private static PathManager instance;
    private final Context context;

    private PathManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PathManager getInstance() {
        if (instance == null) {
            instance = new PathManager(AppInfo.getApplicationContext());
        }
        return instance;
    }

    public static PathManager instance() {
        return getInstance();
    }

    private static String withSlash(File dir) {
        return dir.getAbsolutePath() + File.separator;
    }

    /** The app's directory on external storage, or "" when that is not mounted. */
    public String getPrimaryDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : withSlash(dir);
    }

    /** The app's internal files directory, always there. */
    public String getFallbackDir() {
        return withSlash(context.getFilesDir());
    }

    /** The root every other directory lives in. */
    private String getRootDir() {
        String primary = getPrimaryDir();
        return primary.length() > 0 ? primary : getFallbackDir();
    }

    private String subDir(String name) {
        File dir = new File(getRootDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return withSlash(dir);
    }

    /** Saved state and caches of data (.dat/JSON files). */
    public String getDataDir() {
        return subDir("data");
    }

    public String getDirectory() {
        return getDataDir();
    }

    public String getDir() {
        return getDataDir();
    }

    /** Pictures the app makes or saves (compressed uploads, saved images). */
    public String getPicDir() {
        return subDir("picture");
    }

    public String getPicturePath() {
        return getPicDir();
    }

    /** Re-creatable cached content, e.g. list pages and image copies. */
    public String getCacheDir() {
        return subDir("cache");
    }

    public String getCachePath() {
        return getCacheDir();
    }

    /** Short-lived working files. */
    public String getTempDir() {
        return subDir("temp");
    }

    /** A fresh file name for a temporary image, e.g. ".../temp/1584262800000.jpg". */
    public String getTempImagePath() {
        return getTempDir() + System.currentTimeMillis() + ".jpg";
    }

    /** The working file of an avatar being picked and cropped. */
    public String getAvatarPath() {
        return getTempDir() + "avatar.jpg";
    }

    /** Voice recordings. */
    public String getRecordDirectory() {
        return subDir("record");
    }

    /** Downloaded files, e.g. saved web images. */
    public String getDownloadDir() {
        return subDir("download");
    }

    public String getDirPath() {
        return getRootDir();
    }

    public String getAppSDPath() {
        return getRootDir();
    }
}
