package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoader {
    interface LoadCompleteListener {
        /**
         * In ImageLoaderImpl, succ is false with a null bitmap on final failure, and on cancel for
         * plain listeners. The uri is always the caller's original one, never the rewritten or
         * retried URL.
         */
        void onLoadComplete(boolean succ, Bitmap bitmap, String uri);
    }

    /**
     * The failure callback fires on every failed attempt, including ones that are retried, so it
     * can run several times for one request. On cancel this listener gets onLoadCancelled instead
     * of onLoadComplete.
     */
    interface ExtendedLoadListener extends LoadCompleteListener {
        void onLoadFailed(String uri, String errorMsg);
        void onLoadCancelled(String uri);
        void onLoadStart(String uri);
    }

    void init(Context context);
    void displayWithPlaceholder(String uri, ImageView imgView, int defaultImgID);
    void displayWithListener(String uri, ImageView imgView, LoadCompleteListener listener);
    void displayWithSize(String uri, ImageView imgView, int defaultImgID, int widthPixel, int heightPixel);
    void displayWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener);

    /*本地资源保持原有大小*/
    void displayResource(int resID, ImageView imgView);
    void displaySmall(String uri, ImageView imgView, int defaultImgID);
    void display(String uri, ImageView imgView);
    void displayLarge(String uri, ImageView imgView);
    void displayRounded(String uri, ImageView imgView, int radius);
    void displayLargeWithPlaceholder(String uri, ImageView imgView, int defaultImgID);
    void displayLargeWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener);
    void displayResourceLarge(int resID, ImageView imgView);
    void displayResourceSmall(int resID, ImageView imgView);
    Bitmap loadBitmapSized(int resID,int width, int height);
    Bitmap loadBitmap(String uri);
    Bitmap loadResourceBitmap(Context context, int resID);
    Bitmap loadResourceBitmapLarge(Context context, int resID);
    void loadBitmapAsync(String uri, LoadCompleteListener listener);

    /**
     * Looks up with the same rewritten URL the loader fetches.
     */
    String getCachedPath(String uri);
}
