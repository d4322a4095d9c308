/*
 * Center-crops each loaded bitmap to the target view's aspect ratio, then shows the crop through
 * the inherited rounded drawable, so the rounding and margin come from RoundedBitmapDisplayer.
 */
package cn.cydevex.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/* 按照控件的宽高比，从bitmap中间截取对应的部分后再显示
 */
public class CenterCropDisplayer extends RoundedBitmapDisplayer {

    public CenterCropDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (imageAware instanceof ImageViewAware == false)
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");

        int viewWidth, viewHeight, bitmapWidth, bitmapHeight, startX, startY;
        viewWidth = imageAware.getWidth();
        viewHeight = imageAware.getHeight();
        startX = 0;
        startY = 0;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // Cross-multiplying compares the two aspect ratios without dividing. A product of 0 (an
        // unmeasured view) or equal ratios keeps the whole bitmap.
        int bitmapScale = viewHeight * bitmapWidth;
        int viewScale = viewWidth * bitmapHeight;
        if (viewScale == 0 || bitmapScale == 0 || viewScale == bitmapScale) {

        } else if (bitmapScale <= viewScale) {
            // The bitmap is relatively taller, so rows are trimmed: a 200x100 view and a 100x100
            // bitmap give ratio 0.5, startY 25 and height 50.
            float ratio = (float)bitmapScale / viewScale;
            startY = (int)(bitmapHeight * (1 - ratio) / 2);
            bitmapHeight = (int)(bitmapHeight * ratio);
        } else {
            // The bitmap is relatively wider, so columns are trimmed: a 100x100 view and a 200x100
            // bitmap give ratio 0.5, startX 50 and width 100.
            float ratio = (float)viewScale / bitmapScale;
            startX = (int)(bitmapWidth * (1 - ratio) / 2);
            bitmapWidth = (int)(bitmapWidth * ratio);
        }

        RoundedBitmapDisplayer.RoundedDrawable displayedDrawable = null;
        Bitmap croppedBitmap = null;
        if (bitmap != null){
            try {
                croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, bitmapWidth, bitmapHeight);
            } catch (OutOfMemoryError | IllegalArgumentException e) {
                // Running out of memory or passing a bad rectangle clears the view, because
                // displayedDrawable is still null, and the method returns quietly.
                imageAware.setImageDrawable(displayedDrawable);
                return;
            } catch (Throwable e) {
                // Other errors also clear the view, then propagate.
                imageAware.setImageDrawable((Drawable) null);
                throw e;
            }
        }
        if (croppedBitmap != null)
            displayedDrawable = new RoundedBitmapDisplayer.RoundedDrawable(croppedBitmap, cornerRadius, margin);
        imageAware.setImageDrawable(displayedDrawable);
    }
}
