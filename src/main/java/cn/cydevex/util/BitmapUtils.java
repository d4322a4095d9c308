/*
 * Static helpers that derive new bitmaps or encoded output from an Android bitmap: rounded-corner
 * masking, optional downscaling before rounding, horizontal mirroring, PNG bytes, and JPEG
 * re-encoding of an image file. The rounding methods all end in roundCorner, which draws into a
 * fresh ARGB_8888 bitmap and leaves its input untouched.
 */
package cn.cydevex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {
    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN, so source
     * pixels remain only where the mask has alpha. With radius 10, the corner areas outside the
     * 10px arcs become transparent. A null source gives null.
     */
    public static Bitmap roundCorner(Bitmap source, float roundOffsetPx) {
        if (source == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundOffsetPx, roundOffsetPx, paint);

        // Set only after the mask is drawn: applied to the mask on the transparent canvas, SRC_IN
        // would leave nothing to clip against.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return bitmap;
    }

    /** roundCorner, and with recycleSource the source is freed once copied. */
    public static Bitmap roundedCorners(Bitmap source, float roundOffsetPx, boolean recycleSource) {
        Bitmap rounded = roundCorner(source, roundOffsetPx);
        if (recycleSource && source != null && rounded != source) {
            source.recycle();
        }
        return rounded;
    }

    /**
     * Sources taller than thumbHeight are scaled to thumbHeight first. For example, a 400x300
     * source with thumbHeight 150 gives width 400*150/300 = 200, so a 200x150 thumbnail is
     * rounded. Sources no taller than thumbHeight are only rounded.
     */
    public static Bitmap roundCornerThumbnail(@NonNull Bitmap source, float roundOffsetPx, int thumbHeight) {
        int sourceHeight = source.getHeight();
        if (sourceHeight <= thumbHeight) {
            return roundCorner(source, roundOffsetPx);
        }

        int requiredWidth = source.getWidth() * thumbHeight / sourceHeight;
        Bitmap thumb = ThumbnailUtils.extractThumbnail(source, requiredWidth, thumbHeight);
        return roundCorner(thumb, roundOffsetPx);
    }

    /**
     * Scaling x by -1 and then shifting by the width maps pixel x to width - x, so 10 becomes 90
     * at width 100. On OutOfMemoryError the unchanged src object itself is returned, not a copy.
     */
    public static Bitmap mirror(Bitmap src) {
        Bitmap dst = null;
        try {
            dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        } catch (OutOfMemoryError e) {
        }

        if (dst == null) {
            return src;
        }

        Canvas canvas = new Canvas(dst);
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        matrix.postTranslate(src.getWidth(), 0);
        canvas.drawBitmap(src, matrix, new Paint());
        return dst;
    }

    /**
     * With recycle set, the bitmap is freed right after compress, so the caller must not use it
     * afterwards.
     */
    public static byte[] toPngBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        if (recycle) {
            bmp.recycle();
        }
        byte[] data = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Writes next to the source with ".jpg" appended to the whole name, so "a.png" gives
     * "a.png.jpg". Returns null if decoding fails, the path has no parent directory, or the output
     * file cannot be opened.
     */
    public static String toJpeg(String srcPath) {
        if (srcPath == null) {
            return null;
        }

        if (srcPath.endsWith(".jpg")) {
            return srcPath;
        }

        Bitmap bmp = BitmapFactory.decodeFile(srcPath);
        if (bmp == null) {
            return null;
        }

        File file = new File(srcPath);
        File parentDir = file.getParentFile();
        if (parentDir == null) {
            return null;
        }
        File jpgFile = new File(parentDir.getAbsolutePath() + File.separator + file.getName() + ".jpg");

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return jpgFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            // flush the buffered JPEG data to disk
            FileUtils.closeQuietly(bos);
        }
    }
}
