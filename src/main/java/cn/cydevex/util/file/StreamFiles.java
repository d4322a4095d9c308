package cn.cydevex.util.file;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.cydevex.util.FileUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableLoader;

/**
 * Whole-file reads and writes: JSON caches, copies, digests and bitmaps. Reads return null when
 * the file is missing or does not parse; writes return false on failure and never throw. A blank
 * encoding means UTF-8. JSON is written to a temporary file first and then renamed over the
 * target, so a crash mid-write leaves the previous content.
 */
public class StreamFiles {
    private static final int BUFFER = 8192;
    /** quickDigest reads this much from the start, the middle and the end of a file. */
    private static final int QUICK_BLOCK = 4096;

    private static Charset charset(String encoding) {
        return TextUtils.isEmpty(encoding) ? Charset.forName("UTF-8") : Charset.forName(encoding);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String readText(File file, String encoding) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(readBytes(in), charset(encoding));
        } catch (IOException e) {
            Logger.warn("read " + file + ": " + e.getMessage());
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /** A stream that writes the file anew, its folder made first when missing. */
    public static OutputStream openForWrite(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    private static boolean writeText(String text, File file, String encoding) {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        OutputStream out = null;
        try {
            out = openForWrite(tmp);
            out.write(text.getBytes(charset(encoding)));
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Logger.warn("write " + file + ": " + e.getMessage());
            tmp.delete();
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    // ---- JSON objects

    public static JSONObject readJson(File file, String encoding) {
        String text = readText(file, encoding);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn("bad json in " + file + ": " + e.getMessage());
            return null;
        }
    }

    public static JSONObject readJsonFromFile(File file, String encoding) {
        return readJson(file, encoding);
    }

    /** A null object writes nothing and returns false. */
    public static boolean writeJson(JSONObject json, File file, String encoding) {
        return json != null && writeText(json.toString(), file, encoding);
    }

    public static boolean writeJsonToFile(JSONObject json, File file, String encoding) {
        return writeJson(json, file, encoding);
    }

    // ---- JSON arrays

    private static JSONArray parseArray(String text, String source) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            Logger.warn("bad json array in " + source + ": " + e.getMessage());
            return null;
        }
    }

    public static JSONArray read(File file, String encoding) {
        return parseArray(readText(file, encoding), String.valueOf(file));
    }

    public static JSONArray readFile(File file, String encoding) {
        return read(file, encoding);
    }

    public static JSONArray readJsonArrayFromFile(File file, String encoding) {
        return read(file, encoding);
    }

    public static boolean write(JSONArray array, File file, String encoding) {
        return array != null && writeText(array.toString(), file, encoding);
    }

    /** A JSON array from a file under assets/. */
    public static JSONArray readAsset(AssetManager assets, String name, String encoding) {
        InputStream in = null;
        try {
            in = assets.open(name);
            return parseArray(new String(readBytes(in), charset(encoding)), name);
        } catch (IOException e) {
            Logger.warn("asset " + name + ": " + e.getMessage());
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public static JSONArray readJsonArrayFromAssets(AssetManager assets, String name, String encoding) {
        return readAsset(assets, name, encoding);
    }

    // ---- files

    /** Copies the stream to the file, replacing it; the stream is left open. */
    public static boolean writeToFile(InputStream in, File dst) {
        OutputStream out = null;
        try {
            out = openForWrite(dst);
            byte[] buf = new byte[BUFFER];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.warn("write " + dst + ": " + e.getMessage());
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    public static boolean copy(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            return writeToFile(in, dst);
        } catch (IOException e) {
            Logger.warn("copy " + src + ": " + e.getMessage());
            return false;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public static boolean copyFile(File src, File dst) {
        return copy(src, dst);
    }

    /** Deletes a file, or a directory with all it holds. */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Lets go of a temporary copy handed out for reading (e.g. by DiskCache.getCachedFile). */
    public static void release(File file) {
        if (file != null) {
            file.delete();
        }
    }

    /** JPEG at full quality. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return DrawableLoader.saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 100);
    }

    // ---- digests

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex MD5 of the whole file, or null when it cannot be read. */
    public static String digest(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest md = md5();
            byte[] buf = new byte[BUFFER];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (IOException e) {
            Logger.warn("digest " + path + ": " + e.getMessage());
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * A cheap fingerprint of a large file: lowercase hex MD5 of its length as decimal text,
     * followed by up to 4096 bytes from its start, its middle (from length / 2) and its end.
     * Null when the file cannot be read.
     */
    public static String quickDigest(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long length = file.length();
            MessageDigest md = md5();
            md.update(String.valueOf(length).getBytes(Charset.forName("UTF-8")));
            byte[] buf = new byte[QUICK_BLOCK];
            long[] offsets = {0, length / 2, Math.max(0, length - QUICK_BLOCK)};
            for (long offset : offsets) {
                file.seek(offset);
                int n = file.read(buf, 0, (int) Math.min(QUICK_BLOCK, length - offset));
                if (n > 0) {
                    md.update(buf, 0, n);
                }
            }
            return hex(md.digest());
        } catch (IOException e) {
            Logger.warn("quickDigest " + path + ": " + e.getMessage());
            return null;
        } finally {
            FileUtils.closeQuietly(file);
        }
    }
}
