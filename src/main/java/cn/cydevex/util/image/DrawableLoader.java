package cn.cydevex.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.FileUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.file.StreamFiles;

/**
 * Decoding pictures at a bounded size (memory-safe), compressing them to JPEG files for upload,
 * and small bitmap derivatives (thumbnails, round avatars). Photos from a camera are turned
 * upright from their EXIF orientation when decoded from a file.
 */
public class DrawableLoader {
    /** Largest side and JPEG quality of a compressed picture. */
    public static class CompressOptions {
        public final int maxSize;
        public final int quality;

        public CompressOptions(int maxSize, int quality) {
            this.maxSize = maxSize;
            this.quality = quality;
        }
    }

    /** JPEG quality of compressed pictures. */
    public static final int DEFAULT_QUALITY = 80;
    /** Largest side of an uploaded picture. */
    private static final int DEFAULT_MAX_SIZE = 1280;
    /** Pictures for upload: at most 1280 px, quality 80. */
    public static final CompressOptions DEFAULT_CONFIG = new CompressOptions(DEFAULT_MAX_SIZE, DEFAULT_QUALITY);
    public static final CompressOptions DEFAULT_OPTIONS = DEFAULT_CONFIG;

    // ---- resources

    /**
     * A bitmap resource decoded without density scaling (a 2x background stays at its pixel
     * size); other drawables (shapes, vectors) as the platform loads them.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        Resources res = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap != null) {
            return new BitmapDrawable(res, bitmap);
        }
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable load(Context context, int resId) {
        return loadDrawable(context, resId);
    }

    // ---- files

    /** Decodes a file at most maxSize px on its longer side (upright), or null. */
    public static Bitmap loadBitmap(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.error("decode " + path + ": out of memory");
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleDown(bitmap, maxSize, true);
        return rotate(bitmap, exifDegrees(path), true);
    }

    private static int exifDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Scales so the longer side is at most maxSize; returns the source when it already fits. */
    private static Bitmap scaleDown(Bitmap src, float maxSize, boolean recycleSource) {
        int longer = Math.max(src.getWidth(), src.getHeight());
        if (longer <= maxSize) {
            return src;
        }
        float scale = maxSize / longer;
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        if (recycleSource && scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    private static Bitmap rotate(Bitmap src, int degrees, boolean recycleSource) {
        if (degrees % 360 == 0) {
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (recycleSource && rotated != src) {
            src.recycle();
        }
        return rotated;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        OutputStream out = null;
        try {
            out = StreamFiles.openForWrite(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Logger.warn("save " + file + ": " + e.getMessage());
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /** Decodes at most maxSize px and writes a JPEG of the given quality; false if either fails. */
    private static boolean compress(File from, File to, int maxSize, int quality) {
        Bitmap bitmap = loadBitmap(from.getPath(), maxSize);
        if (bitmap == null) {
            return false;
        }
        boolean ok = saveBitmap(bitmap, to, Bitmap.CompressFormat.JPEG, quality);
        bitmap.recycle();
        return ok;
    }

    public static boolean compress(File from, File to, int maxSize) {
        return compress(from, to, maxSize, DEFAULT_QUALITY);
    }

    public static boolean compressTo(File from, File to, int quality) {
        return compress(from, to, DEFAULT_MAX_SIZE, quality);
    }

    public static boolean compressImage(File from, File to, CompressOptions options) {
        return compress(from, to, options.maxSize, options.quality);
    }

    /**
     * Copies a picture that already fits the options byte for byte (keeping its format); a
     * larger one is compressed. False when it cannot be read or written.
     */
    public static boolean copyImage(File from, File to, CompressOptions options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(from.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        if (Math.max(bounds.outWidth, bounds.outHeight) <= options.maxSize && exifDegrees(from.getPath()) == 0) {
            return StreamFiles.copy(from, to);
        }
        return compressImage(from, to, options);
    }

    // ---- bitmaps

    /** A copy whose longer side is maxSize (never enlarged); the source is kept. */
    public static Bitmap createThumb(Bitmap src, float maxSize) {
        return createThumb(src, 0, maxSize, false);
    }

    /** A copy turned by degrees and scaled to at most maxSize; recycleSource frees the source. */
    public static Bitmap createThumb(Bitmap src, int degrees, float maxSize, boolean recycleSource) {
        if (src == null) {
            return null;
        }
        Bitmap thumb = scaleDown(src, maxSize, false);
        Bitmap turned = rotate(thumb, degrees, thumb != src);
        if (turned == src) {
            turned = src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
        if (recycleSource) {
            src.recycle();
        }
        return turned;
    }

    /** A round picture (for avatars): the corners rounded by half the shorter side. */
    public static Bitmap getRoundedBitmap(Bitmap src, boolean recycleSource) {
        Bitmap round = BitmapUtils.roundCorner(src, Math.min(src.getWidth(), src.getHeight()) / 2f);
        if (recycleSource && round != src) {
            src.recycle();
        }
        return round;
    }

    public static Bitmap createRoundBitmap(Bitmap src, boolean recycleSource) {
        return getRoundedBitmap(src, recycleSource);
    }
}
