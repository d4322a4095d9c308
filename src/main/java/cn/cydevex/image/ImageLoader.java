/*
 * Declares the app's image-loading contract: showing remote URLs or drawable resources in
 * ImageViews, or returning Bitmaps synchronously or through callbacks. The abstract members carry
 * the behaviour. The default methods at the end are other names that forward to them, so an
 * implementation only writes the abstract set. Overloads are told apart by parameter types, so an
 * int resource ID and a String URI select different targets.
 */
package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoader {
    /**
     * In ImageLoaderImpl, succ is false with a null bitmap on final failure or on cancellation.
     * The uri passed back is the caller's original string, not any rewritten request URL.
     */
    interface LoadCompleteListener {
        void onLoadComplete(boolean succ, Bitmap bitmap, String uri);
    }

    /**
     * ImageLoaderImpl calls onLoadFailed after every failed attempt, so it may fire several times
     * before the single onLoadComplete(false, ...). A cancel goes to onLoadCancelled instead of
     * onLoadComplete.
     */
    interface ExtendedLoadListener extends LoadCompleteListener {
        void onLoadFailed(String uri, String errorMsg);
        void onLoadCancelled(String uri);
        void onLoadStart(String uri);
    }

    /**
     * In ImageLoaderImpl this must run before any other loading member, because it creates and
     * configures the engine.
     */
    void init(Context context);
    void displayWithPlaceholder(String uri, ImageView imgView, int defaultImgID);
    void displayWithListener(String uri, ImageView imgView, LoadCompleteListener listener);
    void displayWithBorder(String uri, ImageView imgView, int defaultImgID, int strokeColor, int strokeWidth);
    /**
     * ImageLoaderImpl uses defaultImgID here as a corner radius, not as a placeholder.
     */
    void displayWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener);

    /*本地资源保持原有大小*/
    void displayResource(int resID, ImageView imgView);
    /**
     * ImageLoaderImpl draws this circular, with no border.
     */
    void displaySmall(String uri, ImageView imgView, int defaultImgID);
    void display(String uri, ImageView imgView);
    void displayLarge(String uri, ImageView imgView);
    void displayRounded(String uri, ImageView imgView, int radius);
    void displayLargeWithPlaceholder(String uri, ImageView imgView, int defaultImgID);
    void displayLargeWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener);
    void displayResourceLarge(int resID, ImageView imgView);
    void displayResourceSmall(int resID, ImageView imgView);
    /**
     * Blocks the caller until the resource is decoded with the requested size as target.
     */
    Bitmap loadBitmapSized(int resID,int width, int height);
    Bitmap loadBitmap(String uri);
    Bitmap loadResourceBitmap(Context context, int resID);
    Bitmap loadResourceBitmapLarge(Context context, int resID);
    /**
     * The result arrives only through listener; no view is involved.
     */
    void loadBitmapAsync(String uri, LoadCompleteListener listener);

    /**
     * In ImageLoaderImpl, this is the disk-cache file for uri after the same webp rewrite its
     * loads apply.
     */
    String getCachedPath(String uri);

    /** Synchronous load of a url at the given size, like loadBitmapSized for resources. */
    Bitmap getBitmap(String uri, int width, int height);

    // ---- other names the app uses for the members above

    default void display(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    /**
     * Resource overload of display: an int first argument selects this instead of display(String,
     * ImageView).
     */
    default void display(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void displayUrl(String uri, ImageView imgView) { display(uri, imgView); }
    default void displayImage(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    default void loadImage(String uri, ImageView imgView) { display(uri, imgView); }
    default void loadImage(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    default void loadImage(String uri, ImageView imgView, int defaultImgID, int strokeColor, int strokeWidth) { displayWithBorder(uri, imgView, defaultImgID, strokeColor, strokeWidth); }
    default void loadImage(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadUrl(String uri, ImageView imgView) { display(uri, imgView); }
    default void loadPicture(String uri, ImageView imgView) { display(uri, imgView); }
    default void loadUrlImage(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    default void loadImageWithDefault(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    default void loadAvatar(String uri, ImageView imgView, int defaultImgID) { displayWithPlaceholder(uri, imgView, defaultImgID); }
    default void loadAvatar(String uri, ImageView imgView, int defaultImgID, int strokeColor, int strokeWidth) { displayWithBorder(uri, imgView, defaultImgID, strokeColor, strokeWidth); }
    default void loadImageWithBorder(String uri, ImageView imgView, int defaultImgID, int strokeColor, int strokeWidth) { displayWithBorder(uri, imgView, defaultImgID, strokeColor, strokeWidth); }
    default void loadRoundedImage(String uri, ImageView imgView, int radius) { displayRounded(uri, imgView, radius); }
    default void loadRoundImage(String uri, ImageView imgView, int radius) { displayRounded(uri, imgView, radius); }
    default void loadResource(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadResImage(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadResIcon(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadIcon(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadImageResource(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadLocalImage(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void loadDrawable(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void setResource(int resID, ImageView imgView) { displayResource(resID, imgView); }
    default void showImage(int resID, ImageView imgView) { displayResource(resID, imgView); }
    /**
     * Resource overload beside loadBitmap(String). It scales by screen density, unlike
     * loadBitmap(int, int, int) below, which uses a given size.
     */
    default Bitmap loadBitmap(Context context, int resID) { return loadResourceBitmap(context, resID); }
    /**
     * getBitmap with a Context loads a resource. With a String first argument it loads a URL, and
     * with an int first argument a sized resource.
     */
    default Bitmap getBitmap(Context context, int resID) { return loadResourceBitmap(context, resID); }
    default Bitmap decodeBitmap(Context context, int resID) { return loadResourceBitmap(context, resID); }
    default Bitmap loadFullBitmap(Context context, int resID) { return loadResourceBitmap(context, resID); }
    default Bitmap loadBitmap(int resID, int width, int height) { return loadBitmapSized(resID, width, height); }
    default Bitmap getBitmap(int resID, int width, int height) { return loadBitmapSized(resID, width, height); }
    default Bitmap getScaledBitmap(int resID, int width, int height) { return loadBitmapSized(resID, width, height); }
    /**
     * Same name as loadResourceBitmap(Context, int), but sized to width and height instead of
     * density-scaled.
     */
    default Bitmap loadResourceBitmap(int resID, int width, int height) { return loadBitmapSized(resID, width, height); }
}
