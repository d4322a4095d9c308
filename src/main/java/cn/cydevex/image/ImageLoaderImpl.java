package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.cydevex.net.HostSwitcher;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.ui.ActivityHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.InputStream;

public class ImageLoaderImpl implements ImageLoader {

    com.nostra13.universalimageloader.core.ImageLoader engine = null;

    private static String appendWebpFormat(String uri)
    {
        if(uri == null || uri.length() == 0)
            return uri;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return uri;
        if(!uri.startsWith("http:") && !uri.startsWith("https"))
            return uri;
        // The marker is searched for only from the first '?' onward, so a path that contains it
        // doesn't count.
        int start = uri.indexOf('?');
        if(start >= 0) {
            String paramString = uri.substring(start);
            start = paramString.indexOf("x-oss-process=image");
            if(start >= 0)
            {
                paramString = paramString.substring(start);
                // Stops a second /format,webp from being added when the text after the marker
                // already has one.
                if(paramString.contains("/format,webp"))
                    return uri;
                return uri + "/format,webp";
            }
            else {
                // Avoids producing ?& or && when the URI already ends in a separator.
                if(uri.endsWith("?") || uri.endsWith("&"))
                    return uri + "x-oss-process=image/format,webp";
                return uri + "&x-oss-process=image/format,webp";
            }
        }

        return uri + "?x-oss-process=image/format,webp";
    }

    private static class CustomImageDownloader extends BaseImageDownloader
    {
        private NetworkClient networkClient;
        public CustomImageDownloader(Context context, NetworkClient networkClient)
        {
            super(context);
            this.networkClient = networkClient;
        }
        @Override
        protected InputStream getStreamFromNetwork(String imageUri, Object extra) {
            return networkClient.openStream(imageUri);
        }
    }

    /**
     * Holds one request's state across its retries. The task itself is the engine listener, and it
     * nulls the caller's listener after the final callback so no later callback reaches it.
     */
    private static class ImageLoadTask implements ImageLoadingListener {
        /**
         * Set by ProcessingWrapper when the engine displays the bitmap; it decides whether a
         * success is reported to the retry policy.
         */
        private boolean loadedFromCache = false;
        private String currentUri = null;
        /**
         * The caller's URI, which is handed back to the listener; currentUri holds the rewritten
         * URL of the latest attempt.
         */
        private String uri = null;
        private ImageLoader.LoadCompleteListener listener;
        /**
         * If non-null, submit uses displayImage; if null, submit uses loadImage with imageSize.
         */
        private ImageView imageView;
        private ImageSize imageSize;
        private HostSwitcher.HostRetryPolicy cacheEntry;
        private DisplayImageOptions.Builder options;
        private com.nostra13.universalimageloader.core.ImageLoader loader;
        private HostSwitcher cacheFactory;

        /**
         * Wraps the configured displayer only to record where the bitmap came from; the delegate
         * still does the drawing.
         */
        class ProcessingWrapper implements BitmapDisplayer {
            BitmapDisplayer delegate;

            public ProcessingWrapper(BitmapDisplayer delegate) {
                this.delegate = delegate;
            }

            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                // Memory-cache and disk-cache hits both count as cached.
                loadedFromCache = (loadedFrom != LoadedFrom.NETWORK);
                if (delegate != null) {
                    delegate.display(bitmap, imageAware, loadedFrom);
                }
            }
        }

        public ImageLoadTask(com.nostra13.universalimageloader.core.ImageLoader loader, HostSwitcher cacheFactory) {
            this.loader = loader;
            this.cacheFactory = cacheFactory;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (listener != null && listener instanceof ExtendedLoadListener)
                ((ExtendedLoadListener) listener).onLoadStart(imageUri);
        }

        /**
         * errorMsg stays empty when failReason is null. Otherwise it holds the failure type and
         * the cause's class name.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            String errorMsg = "";
            if (failReason != null) {
                errorMsg = " failReason: type =" + failReason.getType();
                if (failReason.getCause() != null) {
                    errorMsg += ("; Throwable = " + failReason.getCause().getClass());
                }
            }

            if (listener != null && listener instanceof ExtendedLoadListener)
                ((ExtendedLoadListener) listener).onLoadFailed(imageUri, errorMsg);

            // The policy is told about every failure first, so canRetry reflects this attempt.
            cacheEntry.onFailure(imageUri, failReason != null ? failReason.getCause() : null);

            // A retry leaves listener set, so the caller hears onLoadComplete only once, after the
            // last attempt.
            if (cacheEntry.canRetry()) {
                submit();
                return;
            }
            if (listener != null)
                listener.onLoadComplete(false, null, uri);

            listener = null;
        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (listener != null) {
                listener.onLoadComplete(true, loadedImage, uri);
            }
            // Cache hits are not reported. In the loadWithSize path, submit passes no options, so
            // the wrapper never runs and every success is reported.
            if (!loadedFromCache) {
                cacheEntry.onSuccess(imageUri);
            }
            listener = null;
        }

        /**
         * A cancel is never retried; plain listeners see it as a failed completion.
         */
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (listener != null && listener instanceof ExtendedLoadListener)
                ((ExtendedLoadListener) listener).onLoadCancelled(imageUri);
            else if (listener != null)
                listener.onLoadComplete(false, null, uri);
            listener = null;
        }

        /**
         * Setting imageView before startLoad makes submit use displayImage.
         */
        public void load(String uri, ImageView imageView, DisplayImageOptions displayOptions, ImageLoader.LoadCompleteListener listener) {
            this.imageView = imageView;
            startLoad(uri, displayOptions, listener);
        }

        /**
         * imageView stays null, so submit calls loadImage with this size and without the options
         * built in startLoad.
         */
        public void loadWithSize(String uri, ImageSize imageSize, ImageLoader.LoadCompleteListener listener) {
            this.imageSize = imageSize;
            startLoad(uri, null, listener);
        }

        private void startLoad(String uri, DisplayImageOptions displayOptions, ImageLoader.LoadCompleteListener listener) {
            this.listener = listener;
            this.uri = uri;

            // One policy is created per request from the caller's uri, and it supplies the URL for
            // each attempt.
            cacheEntry = cacheFactory.createRetryPolicy(this.uri);
            if (displayOptions == null) {
                options = defaultOptions();
                displayOptions = options.build();
            } else {
                // Copying into a new builder lets the wrapper replace the displayer without
                // touching the caller's options object.
                options = new DisplayImageOptions.Builder().cloneFrom(displayOptions);
            }
            // Read before the builder's displayer is replaced, so the wrapper delegates to the
            // caller's displayer or the default one.
            BitmapDisplayer processor = displayOptions.getDisplayer();
            options.displayer(new ProcessingWrapper(processor));
            submit();
        }

        private void submit() {
            // Every call, retries included, takes the policy's next URL and applies the webp
            // rewrite.
            currentUri = appendWebpFormat(cacheEntry.nextUrl());

            if (null != imageView) {
                loader.displayImage(currentUri, imageView, options.build(), this);
            } else {
                loader.loadImage(currentUri, imageSize, this);
            }
        }
    }

    @Override
    public void init(Context context)
    {
        // diskCache must be assigned before createConfigBuilder runs, because the downloader built
        // there captures it.
        engine = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        diskCache = NetworkClient.getInstance(context.getApplicationContext());
        ImageLoaderConfiguration config = createConfigBuilder(context).build();
        engine.init(config);
    }

    @Override
    public void displayResource(int resID, ImageView imgView)
    {
        displayResourceWithOptions(resID, imgView, null);
    }

    @Override
    public void displayResourceLarge(int resID, ImageView imgView)
    {
        // Decodes against a 480 dpi reference, which shrinks the drawable on lower-density
        // screens.
        DisplayImageOptions.Builder options = defaultOptions();
        applyDensityScaling(ActivityHelper.getContext(imgView), options);
        displayResourceWithOptions(resID, imgView, options);
    }

    @Override
    public void displayResourceSmall(int resID, ImageView imgView)
    {
        DisplayImageOptions.Builder options = defaultOptions();
        // A 640 dpi reference shrinks more than displayResourceLarge does, and it also applies on
        // 480 dpi screens, where the image comes out at 3/4 size.
        applyDensityScalingTo(ActivityHelper.getContext(imgView), options, 640);

        displayResourceWithOptions(resID, imgView, options);
    }

    @Override
    public Bitmap loadResourceBitmap(Context context, int resID)
    {
        DisplayImageOptions.Builder options = defaultOptions();
        applyDensityScaling(context, options);
        return loadBitmapWithOptions(resourceUri(resID), -2, -2, options);
    }

    @Override
    public Bitmap loadResourceBitmapLarge(Context context, int resID)
    {
        DisplayImageOptions.Builder options = defaultOptions();
        applyDensityScalingTo(context, options, 640);
        return loadBitmapWithOptions(resourceUri(resID), -2, -2, options);
    }

    @Override
    public Bitmap loadBitmapSized(int resID,int width, int height)
    {
        // No density scaling; the given width and height are the decode target.
        return loadBitmapWithOptions(resourceUri(resID), width, height, null);
    }

    @Override
    public void displayWithPlaceholder(String uri, ImageView imgView, int defaultImgID)
    {
        // Clearing first means that, with defaultImgID 0, the view is blank while loading instead
        // of keeping its earlier image.
        imgView.setImageDrawable(null);

        DisplayImageOptions.Builder options = defaultOptions();
        // 0 means no placeholder. Otherwise the same drawable covers loading, failure and an empty
        // URI.
        if (defaultImgID != 0) {
            options.showImageOnLoading(defaultImgID);
            options.showImageOnFail(defaultImgID);
            options.showImageForEmptyUri(defaultImgID);
        }
        startDisplay(uri, imgView, options.build(), null);
    }

    @Override
    public void displayLargeWithPlaceholder(String uri, ImageView imgView, int defaultImgID)
    {
        imgView.setImageDrawable(null);

        DisplayImageOptions.Builder options = defaultOptions();
        if (defaultImgID != 0) {
            options.showImageOnLoading(defaultImgID);
            options.showImageOnFail(defaultImgID);
            options.showImageForEmptyUri(defaultImgID);
        }

        applyDensityScaling(ActivityHelper.getContext(imgView), options);
        startDisplay(uri, imgView, options.build(), null);
    }

    @Override
    public void displayLarge(String uri, ImageView imgView)
    {
        displayLargeWithListener(uri, imgView, null);
    }

    @Override
    public void display(String uri, ImageView imgView)
    {
        displayWithListener(uri, imgView, null);
    }

    @Override
    public void displayWithListener(String uri, ImageView imgView, LoadCompleteListener listener)
    {
        imgView.setImageDrawable(null);
        startDisplay(uri, imgView, null, listener);
    }

    @Override
    public void displayWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener)
    {
        // defaultImgID becomes the corner radius in pixels, and no placeholder is set. Unlike most
        // display methods, the view isn't cleared first, and ARGB_8888 replaces the default
        // RGB_565.
        DisplayImageOptions.Builder options = defaultOptions();
        options.bitmapConfig(Bitmap.Config.ARGB_8888);
        options.imageScaleType(ImageScaleType.EXACTLY);
        options.displayer(new RoundedBitmapDisplayer(defaultImgID));
        startDisplay(uri, imgView, options.build(), listener);
    }

    public void displayLargeWithListener(String uri, ImageView imgView, LoadCompleteListener listener)
    {
        DisplayImageOptions.Builder options = defaultOptions();
        applyDensityScaling(ActivityHelper.getContext(imgView), options);

        imgView.setImageDrawable(null);
        DisplayImageOptions opt = options.build();
        startDisplay(uri, imgView, opt, listener);
    }

    @Override
    public void displayWithBorder(String uri, ImageView imgView, int defaultImgID, int strokeColor, int strokeWidth)
    {
        imgView.setImageDrawable(null);

        DisplayImageOptions.Builder options = defaultOptions();
        // CircleBitmapDisplayer draws the image in a circle with a stroke of this colour and
        // width.
        options.displayer(new CircleBitmapDisplayer(strokeColor, strokeWidth));
        if (defaultImgID != 0) {
            options.showImageOnLoading(defaultImgID);
            options.showImageOnFail(defaultImgID);
            options.showImageForEmptyUri(defaultImgID);
        }

        startDisplay(uri, imgView, options.build(), null);
    }

    @Override
    public void displaySmall(String uri, ImageView imgView, int defaultImgID)
    {
        // No border: 0 as its colour and width.
        displayWithBorder(uri, imgView, defaultImgID, 0, 0);
    }

    @Override
    public void displayRounded(String uri, ImageView imgView, int radius)
    {
        imgView.setImageDrawable(null);

        DisplayImageOptions.Builder options = defaultOptions();
        // CenterCropDisplayer crops to the view's aspect ratio before rounding with radius.
        options.displayer(new CenterCropDisplayer(radius));
        startDisplay(uri, imgView, options.build(), null);
    }

    @Override
    public void displayLargeWithPlaceholderListener(String uri, ImageView imgView, int defaultImgID, LoadCompleteListener listener)
    {
        imgView.setImageDrawable(null);

        DisplayImageOptions.Builder options = defaultOptions();
        // As in displayWithPlaceholderListener, defaultImgID becomes the corner radius. No
        // placeholder and no density scaling are applied.
        options.displayer(new CenterCropDisplayer(defaultImgID));

        startDisplay(uri, imgView, options.build(), listener);
    }

    private static int computeThreadCount()
    {
        // One thread fewer than the number of processors, but at least 3: 8 cores give 7, while 2
        // or 4 cores give 3.
        int ret = Runtime.getRuntime().availableProcessors() - 1;
        return ret > 3 ? ret : 3;
    }

    private ImageLoaderConfiguration.Builder createConfigBuilder(Context context)
    {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.defaultDisplayImageOptions(defaultOptions().build());
        builder.threadPoolSize(computeThreadCount());
        builder.imageDownloader(new CustomImageDownloader(context, diskCache));
        return builder;
    }

    private static DisplayImageOptions.Builder defaultOptions()
    {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        // RGB_565 uses 2 bytes per pixel instead of 4 but has no alpha. Each call returns a new
        // builder, so callers may change it freely.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.displayer(createBitmapDisplayer());
        options.considerExifParams(true);
        options.imageScaleType(ImageScaleType.EXACTLY);
        return options;
    }

    private static BitmapDisplayer createBitmapDisplayer()
    {
        return new SimpleBitmapDisplayer();
    }

    private void applyDensityScaling(Context context, DisplayImageOptions.Builder displayOptions)
    {
        applyDensityScalingTo(context, displayOptions, 480);
    }

    /**
     * Decodes with inDensity set to the reference and inTargetDensity set to the screen's dpi, so
     * bitmaps scale by screen/reference. At 320 dpi, a 480 reference gives 2/3 size and a 640
     * reference gives 1/2.
     */
    private void applyDensityScalingTo(Context context, DisplayImageOptions.Builder displayOptions, int targetDensity)
    {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inDensity = targetDensity;
        bitmapOptions.inScaled = true;
        if (context != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            bitmapOptions.inTargetDensity = metrics.densityDpi;
        }
        // The options are attached only when the reference exceeds the target, so images are only
        // shrunk. With a null context, inTargetDensity stays 0 and the options are still attached.
        if (bitmapOptions.inDensity > bitmapOptions.inTargetDensity)
        {
            displayOptions.decodingOptions(bitmapOptions);
        }
    }

    @Override
    public void loadBitmapAsync(String uri, LoadCompleteListener listener) {
        // There is no view and the size is null, so the task takes the loadImage path.
        startLoad(uri, null, listener);
    }

    @Override
    public Bitmap loadBitmap(String uri)
    {
        return loadBitmapWithOptions(uri, -2, -2, null);
    }

    @Override
    public String getCachedPath(String uri) {
        // Applies the same rewrite that submit applies before passing a URL to the engine, so the
        // lookup uses the rewritten form.
        uri = appendWebpFormat(uri);
        return engine.getDiskCache().get(uri).getPath();
    }
    @Override
    public Bitmap getBitmap(String uri, int width, int height)
    {
        return loadBitmapWithOptions(uri, width, height, null);
    }
    // end interface implementation

    private NetworkClient diskCache;

    private void displayResourceWithOptions(int resID, ImageView imgView, DisplayImageOptions.Builder options)
    {
        if (options == null)
        {
            options = defaultOptions();
        }
        // Resources are never written to the disk cache. These requests bypass ImageLoadTask, so
        // they get no retries and no listener.
        options.cacheOnDisk(false);
        engine.displayImage(resourceUri(resID), imgView, options.build());
    }

    private Bitmap loadBitmapWithOptions(String uri, int width, int height, DisplayImageOptions.Builder options)
    {
        if (options == null)
        {
            options = defaultOptions();
        }
        // Synchronous loads, whether URL or resource, skip the disk cache and block the calling
        // thread. They get neither the webp rewrite nor retries.
        options.cacheOnDisk(false);

        ImageSize imageSize = new ImageSize(width, height);
        return engine.loadImageSync(uri, imageSize, options.build());
    }

    private String resourceUri(int resID)
    {
        return "drawable://" + resID;
    }

    /**
     * A new task per call keeps each request's retry state separate, while the HostSwitcher
     * instance is shared.
     */
    private void startDisplay(String uri, ImageView imgView, DisplayImageOptions displayOptions, LoadCompleteListener listener)
    {
        // 使用定制的拓展Engine
        new ImageLoadTask(engine, HostSwitcher.getInstance()).load(uri,imgView, displayOptions, listener);
    }

    private void startLoad(String uri, ImageSize imageSize, LoadCompleteListener listener)
    {
        // 使用定制的拓展Engine
        new ImageLoadTask(engine, HostSwitcher.getInstance()).loadWithSize(uri, imageSize, listener);
    }

}
