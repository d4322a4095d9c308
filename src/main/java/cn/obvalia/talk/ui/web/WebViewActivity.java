/*
 * Hosts a web page in a WebView and lets its script call into the app in two ways: through a
 * WebBridge, on which handlers are registered by module and method name, and through a JavaScript
 * object named "palfish" that carries share data. The static open helpers pack the URL, title,
 * flags, optional corner-button data and card into an Intent. initData reads them back and takes
 * display flags from the URL query. initViews then configures the WebView using the views found in
 * getViews, registers every handler and loads the URL. Several handlers only store their Callback
 * in a field, which later lifecycle, back-key, push or recording events fire. mHasJsSetShare and
 * mCard decide which right-hand buttons the navigation bar shows.
 */
package cn.obvalia.talk.ui.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.image.ImageLoader.LoadCompleteListener;
import cn.cydevex.module.account.ModifyPhoneTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.ProgressTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.cydevex.util.permission.PermissionHelper;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.audio.AudioUploader;
import cn.weldalor.chat.MessageType;
import cn.weldalor.push.message.PushMessageHandler;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.HomeCard;
import cn.obvalia.talk.notify.ShareLink;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.common.track.StatReporter;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.MediaFileScanner;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.WeiboHelper;
import cn.obvalia.talk.ui.utils.WechatBindManager;
import cn.obvalia.talk.ui.utils.share.MiniProgramShareFactory;
import cn.obvalia.talk.ui.utils.share.ShareDlg;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.voice.VoiceRecorder;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.util.ActivityUtils;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements View.OnLongClickListener,
        PushMessageHandler.MessageListener, AchievementManager.DeltaListener {
    /**
     * Global name under which PalFishJavaScriptInterface is exposed to page script; the script
     * strings run in doShare and onPageFinished call "palfish.*", so they must match this value.
     */
    private static final String JS_INTERFACE_NAME = "palfish";
    /**
     * Request code for both file-chooser paths; onActivityResult only answers the pending upload
     * callbacks when the result carries this code.
     */
    private static final int FILECHOOSER_RESULTCODE = 10000;

    /**
     * Query-parameter key read in initData; its value goes through Color.parseColor and becomes
     * the WebView background, and an unparseable value leaves the default.
     */
    private static final String kWebViewBackGround = "bg_color";
    /**
     * Query key whose trimmed value "h" makes onResume request sensor landscape; any other value
     * keeps the current orientation.
     */
    private static final String kPalFishOrientation = "palfish_orientation";
    /**
     * Query key whose trimmed value "1" hides the navigation bar on each onResume.
     */
    private static final String kPalFishFullScreen = "palfish_fullscreen";
    /**
     * Query key that can turn off side padding: any value other than "true" keeps padding on, but
     * only for offline pages.
     */
    private static final String kPalfishOrientationCompatitable = "orientation_compatitable";
    private static final String kObjectTitle = "title";
    private static final String kObjectUrl = "url";
    /**
     * Appended to the loaded URL when bMarkInpalfish is set; doOpenInBrowser swaps it for
     * kPalfishLinkTagOut so a browser gets the "0" form.
     */
    private static final String kPalfishLinkTagIn = "inpalfish=1";
    private static final String kPalfishLinkTagOut = "inpalfish=0";
    /**
     * Intent extra backing bMarkInpalfish; initData treats a missing extra as true.
     */
    private static final String kMarkInPalfhs = "in_palfish";
    private static final String kObjectRightData = "right_data";
    private static final String kObjectCard = "card";
    private static final String kIsOffLine = "is_offline";
    /**
     * Created in initViews after the WebView is configured; each register* method dereferences it,
     * so they must run after it is assigned.
     */
    private WebBridge mBridge;
    /**
     * Card passed in the Intent; when non-null, hasShare is true and doShare shares this card
     * unless the page has supplied its own share data.
     */
    private HomeCard mCard;
    /**
     * Stored by navigator.onBackground and fired on each onPause; cleared when a new page starts
     * loading.
     */
    private WebBridge.Callback mOnBackgroundCallBack;
    private WebBridge.Callback mOnForegroundCallBack;
    /**
     * Stored by audio.registerRecordTimeout; the listener set by startRecord uploads to it when a
     * recording succeeds before stopRecord replaces that listener, for example when the recorder
     * stops itself at its maximum duration.
     */
    private WebBridge.Callback mAudioRecordTimeoutCallback;
    /**
     * One-shot handler from navigator.onBackPressed: onBackPressed fires it once and clears it, so
     * the next press falls back to web history or closing. resetCallbacks does not clear it.
     */
    private WebBridge.Callback mOnBackPressed;
    private RightTopCornerClickData mData;
    private ImageView imvClose;
    /**
     * Set by navigator.enableBack; while false, onBackPressed does nothing and onKeyDown consumes
     * the Back key. Each page start sets it back to true.
     */
    private boolean bCanGoBack = true;
    /**
     * Parameters taken from audio.startRecord and passed to the upload in uploadAudio; a later
     * startRecord overwrites them.
     */
    private String mOptionalParam;
    private String mAudioRecordBussType;
    /**
     * Created in getViews with a 180 s limit and auto-stop, and cancelled on navigation and in
     * onDestroy.
     */
    private VoiceRecorder mVoiceRecorder;
    /**
     * Maps a push message type to the page callback from push.listen. There is one callback per
     * type, so a later listen for the same type replaces the earlier one; entries are never
     * removed and may fire many times.
     */
    private final SparseArray<WebBridge.Callback> mPushHandler = new SparseArray<>();

    /**
     * Set true by social.share and by configShareData with real data, and set false by
     * configShareData when the page has no share object.
     */
    private boolean mHasJsSetShare = false;
    /**
     * Whether handleScreenChange pads the sides; initData sets it from the URL path, the
     * compatibility key and the offline flag.
     */
    private boolean mNeedPadding = false;
    private boolean mIsOffline = false;

    private boolean bMarkInpalfish;
    /**
     * URL of the last long-pressed image. The save callback reads this field rather than a local
     * copy, so a second long press before the sheet choice replaces it.
     */
    private String saveImgUrl = "";
    private boolean bIsFullScreen = false;
    private boolean bIsOrientationLandspace = false;
    /**
     * initData starts it at -1, which as an ARGB int is 0xFFFFFFFF (opaque white), and only
     * changes it when the query holds a colour Color.parseColor accepts.
     */
    private int mBackGroundColor;

    /**
     * Icon resource and URL for the right-hand navigation button; it is Serializable so it can
     * travel as an Intent extra and be read back with getSerializableExtra.
     */
    public static class RightTopCornerClickData implements Serializable {
        private final int resId;
        private final String url;

        public RightTopCornerClickData(int resId, String url) {
            this.resId = resId;
            this.url = url;
        }

        public int getResId() {
            return resId;
        }

        public String getUrl() {
            return url;
        }
    }


    /**
     * Opens an offline page with an empty title and the in-app tag on. Unlike open, it adds no
     * Router history entry and always uses startActivity.
     */
    public static void openOfflineByRoute(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(kObjectTitle, "");
        intent.putExtra(kObjectUrl, url);
        intent.putExtra(kMarkInPalfhs, true);
        intent.putExtra(kIsOffLine, true);
        activity.startActivity(intent);
    }

    /**
     * Shortcut with no corner button; the chain ends in the seven-argument open with the in-app
     * tag on, no card and request code 0.
     */
    public static void open(Context context, String url) {
        open(context, url, null);
    }

    public static void open(Context context, String url, RightTopCornerClickData data) {
        open(context, url, "", true, data, null, 0);
    }

    /**
     * Starts the page for a result; requestCode must be above 0, since openTruly falls back to
     * plain startActivity for 0 or less.
     */
    public static void openWithResult(Activity activity, String url, int requestCode) {
        open(activity, url, "", true, null, null, requestCode);
    }


    /**
     * Card variant: the in-app tag is off, so initData leaves the URL as given.
     */
    public static void open(Context context, String url, String title, HomeCard card) {
        open(context, url, title, false, null, card, 0);
    }

    public static void open(Context context, String url, String title, boolean inPalfish,
                            RightTopCornerClickData data, HomeCard card, int requestCode) {
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }
        String showUrl;
        try {
            showUrl = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            showUrl = url;
        }
        Router.getInstance().addHistory(new Pair<String, String>(
                WebViewActivity.class.getName(), showUrl));
        openTruly(activity, url, title, inPalfish, data, card, requestCode);
    }

    /**
     * Builds the Intent. data and card are typed Object and are only attached when they are a
     * RightTopCornerClickData and a HomeCard; any other object is dropped without notice. A
     * positive code starts for result, otherwise a plain start.
     */
    public static void openTruly(Activity activity, String url, String title, boolean inPalfish,
                                 Object data,
                                 Object card, int resultCode) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(kObjectTitle, title);
        intent.putExtra(kObjectUrl, url);
        intent.putExtra(kMarkInPalfhs, inPalfish);
        intent.putExtra(kIsOffLine, false);
        if (data != null && data instanceof RightTopCornerClickData) {
            intent.putExtra(kObjectRightData, (RightTopCornerClickData) data);
        }
        if (card != null && card instanceof HomeCard) {
            intent.putExtra(kObjectCard, (HomeCard) card);
        }
        if (resultCode > 0) {
            activity.startActivityForResult(intent, resultCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Reads the Intent. It returns false when the URL is empty, before any flags or the card are
     * read. Reading mIsOffline first matters, because the padding rule in the query parsing
     * depends on it.
     */
    @Override
    protected boolean initData() {
        mBackGroundColor = -1;
        bMarkInpalfish = getIntent().getBooleanExtra(kMarkInPalfhs, true);
        mTitle = getIntent().getStringExtra(kObjectTitle);
        mUrl = getIntent().getStringExtra(kObjectUrl);
        mIsOffline = getIntent().getBooleanExtra(kIsOffLine, false);
        mData = (RightTopCornerClickData) getIntent()
                .getSerializableExtra(kObjectRightData);
        if (TextUtils.isEmpty(mUrl)) {
            return false;
        }

        // This path match only survives when the URL has no query or parsing throws early, because
        // a parsed query reassigns mNeedPadding below.
        if (mUrl.contains("punch/detail")) {
            mNeedPadding = true;
        }

        // Only the text after the first '?' is parsed, so a trailing "#fragment" stays part of the
        // last value.
        if (mUrl.contains("?")) {
            try {
                Map<String, String> map = splitQuery(mUrl.substring(
                        mUrl.indexOf('?') + 1));
                if (map.containsKey(kPalFishFullScreen)) {
                    // URLDecoder turns "+" into a space, so "palfish_fullscreen=+1" still trims to
                    // "1" and enables full screen.
                    bIsFullScreen = map.get(kPalFishFullScreen).trim().equals("1");
                }
                if (map.containsKey(kPalFishOrientation)) {
                    bIsOrientationLandspace = map.get(kPalFishOrientation).trim().equals("h");
                }
                if (map.containsKey(kWebViewBackGround)) {
                    try {
                        // Color.parseColor throws on names or formats it does not know; the
                        // exception is logged and the background stays at the default.
                        mBackGroundColor = Color.parseColor(map.get(kWebViewBackGround));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }


                if (map.containsKey(kPalfishOrientationCompatitable)) {
                    // Trace: for an offline URL with orientation_compatitable=false the result is
                    // true; with =true, or for any online page, it is false.
                    mNeedPadding = !map.get(kPalfishOrientationCompatitable).trim().equals("true");
                    mNeedPadding = mNeedPadding && mIsOffline;
                } else {
                    mNeedPadding = mIsOffline;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (bMarkInpalfish) {
            if (!isAssetHtml(mUrl)) {
                if (mUrl.contains("?")) {
                    mUrl = mUrl + "&" + kPalfishLinkTagIn;
                } else {
                    mUrl = mUrl + "?" + kPalfishLinkTagIn;
                }
            }
        }
        mCard = (HomeCard) getIntent().getSerializableExtra(kObjectCard);
        return true;
    }

    /**
     * Splits a query into decoded key/value pairs, keeping first-insertion order. A repeated key
     * keeps its last value, and a segment without '=' maps to "1". For example, "a=1&b&a=2" gives
     * {a=2, b=1}.
     */
    private Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        if (null == query) {
            return query_pairs;
        }

        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx >= 0) {
                // Splitting at the first '=' lets values themselves contain '=', as in "k=x=y"
                // giving k → "x=y".
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } else {
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "1");
            }

        }
        return query_pairs;
    }

    private LinearLayout vgWebViewContainer;
    private PalfishWebView wvWebPage;
    private ProgressBar pBar;

    private String mTitle;
    private String mUrl;
    private ShareBuilder mViewShare;

    /**
     * Looks up the views initViews relies on. The ShareBuilder is created here so back-key checks
     * and sharing always have an instance. The recorder limit is given in milliseconds.
     */
    @Override
    protected void getViews() {
        mViewShare = new ShareBuilder(this);
        mNavBar.setLeftText(mTitle);
        wvWebPage = (PalfishWebView) findViewById(R.id.wvWebPage);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        vgWebViewContainer = findViewById(R.id.vgWebViewContainer);

        imvClose = (ImageView) findViewById(R.id.imvClose);
        mVoiceRecorder = new VoiceRecorder(this);
        mVoiceRecorder.setMaxDuration(180 * 1000);
        mVoiceRecorder.setAutoStop(true);

    }

    /**
     * The order of steps matters. The chrome client must be built before it is installed, or a
     * null client would be set. The bridge and all handlers must exist before loadUrl so the first
     * page can call them. The background colour from the query is applied after loading starts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        if (mData != null) {
            mNavBar.setRightImageResource(mData.getResId());
        }
        handleScreenChange();
        WebSettings wSet = wvWebPage.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setDefaultTextEncodingName("UTF-8");
        wSet.setDomStorageEnabled(true);
        wSet.setDatabaseEnabled(true);

        //在API 19以下的机器上,要启用数据库就需要为WebView指定一个数据库路径。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String dbPath = getDir("database", Context.MODE_PRIVATE).getPath();
            wSet.setDatabasePath(dbPath);
        }

        //文件权限
        wSet.setAllowFileAccess(true);

        // 开启Application Cache功能
        wSet.setAppCacheEnabled(true);

        // 设置Application Caches缓存目录
        String appCachePath = getCacheDir().getAbsolutePath() + "/webcache/";
        // The application cache directory is created if absent; the result of mkdirs is not
        // checked.
        File file = new File(appCachePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        wSet.setAppCachePath(appCachePath);

        // 设置 Application Caches 缓存模式
        wSet.setCacheMode(WebSettings.LOAD_DEFAULT);

        wSet.setUseWideViewPort(true);
        wSet.setLoadWithOverviewMode(true);

        // A fixed 100% text zoom keeps page text at the size the page sets, whatever the system
        // font scale is.
        wSet.setTextZoom(100);

        initWebChromeClient();

        // This setting exists from API 17, hence the version check; turning it off lets page media
        // start playing without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wSet.setMediaPlaybackRequiresUserGesture(false);
        }

        wvWebPage.setOnLongClickListener(this);
        wvWebPage.setWebChromeClient(mWebChromeClient);
        wvWebPage.setWebViewClient(new MyWebViewClient());
        wvWebPage.setDownloadListener(new MyWebViewDownLoadListener());
        // Exposes the share methods to every page loaded in this WebView under the "palfish" name.
        wvWebPage.addJavascriptInterface(
                new PalFishJavaScriptInterface(this, wvWebPage), JS_INTERFACE_NAME);

        setupNavigationBar();
        mBridge = new WebBridge(wvWebPage);
        registerNavigationHandlers();
        registerSocialHandlers();
        registerAudioRecordHandlers();
        registerAccountHandler();
        registerHttpHandlers();
        registerAnalyzeHandler();
        registerPushHandler();
        registerAchieveHandler();
        registerEnvHandler();
        registerLogHander();
        registerWeixinHandler();
        registerBusinessBuyHandler();

        wvWebPage.loadUrl(mUrl);
        wvWebPage.setBackgroundColor(mBackGroundColor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleScreenChange();
    }

    /**
     * Pads the root view so the content keeps a fixed width-to-height ratio, except on tablets.
     * Trace for a 1920x1080 screen: 1080*375/620 = 653.2, 1920-653.2 = 1266.8, truncated to 1266,
     * halved to 633 px on each side. The cast applies before the integer division. The else branch
     * clears padding left over from an earlier orientation.
     */
    private void handleScreenChange() {
        if (mRootView == null) {
            return;
        }

        if (mNeedPadding && !DisplayUtil.isPad(this)) {
            int screenW = DisplayUtil.getScreenWidth(this);
            int screenH = DisplayUtil.getScreenHeight(this);
            float fExpactedX = (float) screenH * 375f / 620f;
            int padding = (int) (screenW - fExpactedX) / 2;
            mRootView.setPadding(padding, 0, padding, 0);
        } else {
            mRootView.setPadding(0, 0, 0, 0);
        }

    }

    private boolean isAssetHtml(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("file:///");
    }

    //设置导航栏的右上角按钮
    private void setupNavigationBar() {
        ImageView imvRight = (ImageView) findViewById(R.id.ivRight);
        ImageView imvRight2 = (ImageView) findViewById(R.id.ivRight2);
        if (hasShare() && (mData != null)) {
            // The bar's own right-view listener is dropped here, leaving the two image views below
            // to handle taps.
            mNavBar.getRightView().setOnClickListener(null);
            mNavBar.setRightImages(R.drawable.icon_share_right, mData.getResId());
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    doShare();
                }
            });

            imvRight2.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // Opens the corner URL in a new page through the plain open, so that page gets
                    // no corner button of its own.
                    open(WebViewActivity.this, mData.getUrl());
                }
            });
        } else if (!hasShare() && (mData != null)) {
            mNavBar.setRightImages(mData.getResId(), 0);
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    open(WebViewActivity.this, mData.getUrl());
                }
            });
        } else if (hasShare()) {
            mNavBar.setRightImages(R.drawable.icon_share_right, 0);
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    doShare();
                }
            });
        }
    }

    @Override
    public boolean onLongClick(View v) {
        WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
        if (hitTestResult == null) {
            return false;
        }

        int type = hitTestResult.getType();
        if (type == WebView.HitTestResult.IMAGE_TYPE) {
            saveImgUrl = hitTestResult.getExtra();
            ArrayList<XCEditSheet.EditItem> items = new ArrayList<>();
            items.add(new XCEditSheet.EditItem(0, getString(R.string.save_picture)));
            XCEditSheet.show(this, null, items, new XCEditSheet.OnEditItemSelectedListener() {
                @Override
                public void onEditItemSelected(int tag) {
                    if (tag == 0) {
                        AppComponents.getImageLoader().loadBitmapAsync(saveImgUrl, new LoadCompleteListener() {
                            @Override
                            public void onLoadComplete(boolean succ, Bitmap bmp, String url) {
                                if (succ) {
                                    if (bmp != null) {
                                        File file = new File(
                                                AppComponents.getPathManager()
                                                        .getDownloadDir() +
                                                        System.currentTimeMillis() + ".jpg");
                                        StreamFiles.saveBitmap(bmp, file);

                                        new MediaFileScanner(WebViewActivity.this, file);
                                        ToastUtil.show(
                                                WebViewActivity.this.getString(R.string.save_to,
                                                        file.getAbsolutePath()));
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }


    private void registerNavigationHandlers() {
        mBridge.registerHandler("navigator", "open", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                Activity context = WebViewActivity.this;
                String uri = params.getString("url");
                String fallback = params.getString("fallback");
                boolean ret = Router.getInstance().open(context, uri);
                if (!ret && fallback != null) {
                    if (fallback.startsWith("http:") || fallback.startsWith("https:")) {
                        try {
                            fallback = "/web?url=" + URLEncoder.encode(fallback, "utf-8");
                        } catch (UnsupportedEncodingException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    return Router.getInstance().open(context, fallback);
                }
                return ret;
            }
        });

        mBridge.registerHandler("navigator", "close", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                // The page is answered before finish() so its callback is sent while the WebView
                // still exists.
                callback.success(null);
                WebViewActivity.this.finish();

                return true;
            }
        });

        mBridge.registerHandler("navigator", "enableBack", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                WebViewActivity.this.bCanGoBack = params.getBoolean("enable");

                return true;
            }
        });

        // This handler and the next two only store the callback; onPause, onResume and
        // onBackPressed fire it later.
        mBridge.registerHandler("navigator", "onBackground", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                WebViewActivity.this.mOnBackgroundCallBack = callback;

                return true;
            }
        });

        mBridge.registerHandler("navigator", "onForeground", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                WebViewActivity.this.mOnForegroundCallBack = callback;

                return true;
            }
        });

        mBridge.registerHandler("navigator", "onBackPressed", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                WebViewActivity.this.mOnBackPressed = callback;

                return true;
            }
        });

        // Runs the same path as the system Back button, including a stored page back handler, the
        // web history and finishing.
        mBridge.registerHandler("navigator", "back", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                WebViewActivity.this.onBackPressed();
                return true;
            }
        });

    }

    private void registerSocialHandlers() {
        // Any share call marks the page as having share data. With "prompt" the share is shown at
        // once for the requested channel, which defaults to all platforms, and the chosen
        // channel's value is returned on success. Without "prompt", the navigation bar is rebuilt
        // so the share icon appears, and the page is answered immediately.
        mBridge.registerHandler("social", "share", new WebBridge.Handler() {
            @Override
            public boolean handle(final Params params, final WebBridge.Callback callback) {
                mHasJsSetShare = true;
                if (params.getBoolean("prompt")) {
                    ShareHelper.ShareListener listener = new ShareHelper.ShareListener() {
                        @Override
                        public void onShareReturn(boolean succ, ShareConfig.SharePlatform type) {
                            if (succ) {
                                Params result = new Params();
                                result.put("channel", type.getValue());
                                callback.success(result);
                            } else {
                                callback.failure(new WebBridge.Error("social", "share failure", 1));
                            }
                        }

                        @Override
                        public void onShareClick(ShareConfig.SharePlatform sharePlatform) {

                        }
                    };
                    ShareConfig.SharePlatform platform = ShareConfig.SharePlatform
                            .fromValue(params.getInt("channel",
                                    ShareConfig.SharePlatform.kAll.getValue()));
                    shareWithConfig(params, listener, platform);
                } else {
                    setupNavigationBar();
                    callback.success(null);
                }
                return true;
            }
        });
    }

    private void registerAudioRecordHandlers() {
        // Stores the callback that receives uploads from recordings that end before stopRecord is
        // called.
        mBridge.registerHandler("audio", "registerRecordTimeout", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                mAudioRecordTimeoutCallback = callback;
                return true;
            }
        });

        // A non-null RecordResult means the start failed, and its message and code go straight
        // back to the page. On success the page is answered at once while recording goes on; the
        // result of the recording arrives later through uploadAudio.
        mBridge.registerHandler("audio", "startRecord", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                mAudioRecordBussType = params.getString("busstype");
                mOptionalParam = params.getString("bussparam");
                VoiceRecorder.RecordResult result = mVoiceRecorder.startRecording();
                if (result != null) {
                    WebBridge.Error error =
                            new WebBridge.Error("audio", result.getMessage(), result.getCode());
                    callback.failure(error);
                    return true;
                }

                mVoiceRecorder.setStatusListener(new VoiceRecorder.RecordStatusListener() {
                    @Override
                    public void onRecordStatusChange(VoiceRecorder.RecordState state) {
                        if (state == VoiceRecorder.RecordState.kRecordSucc) {
                            uploadAudio(mAudioRecordTimeoutCallback);
                        }
                    }
                });

                callback.success(new Params());
                return true;
            }
        });

        mBridge.registerHandler("audio", "stopRecord", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                // The listener is replaced before stopping, so a success caused by this stop
                // uploads to this call's callback instead of the timeout callback. When the stop
                // succeeds, no reply is sent until the upload finishes.
                mVoiceRecorder.setStatusListener(new VoiceRecorder.RecordStatusListener() {
                    @Override
                    public void onRecordStatusChange(VoiceRecorder.RecordState state) {
                        if (state == VoiceRecorder.RecordState.kRecordSucc) {
                            uploadAudio(callback);
                        }
                    }
                });

                VoiceRecorder.RecordResult result = mVoiceRecorder.stopRecording();
                if (result != null) {
                    WebBridge.Error error =
                            new WebBridge.Error("audio", result.getMessage(), result.getCode());
                    callback.failure(error);
                }
                return true;
            }
        });

        mBridge.registerHandler("audio", "cancelRecord", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                mVoiceRecorder.cancelRecording();
                callback.success(null);
                return true;
            }
        });

        // Answers success when the permission check passes. Otherwise it optionally shows an
        // explanation prompt, and always fails with code 5 without requesting the permission
        // itself.
        mBridge.registerHandler("audio", "checkPermission", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                boolean prompt = params.getBoolean("prompt");
                if (PermissionHelper.getInstance().checkPermission(
                        WebViewActivity.this)) {
                    callback.success(null);
                } else {
                    if (prompt) {
                        PermissionHelper.showPrompt(WebViewActivity.this,
                                getString(R.string.permission_grant_audio_prompt));
                    }
                    WebBridge.Error error = new WebBridge.Error("audio", getString(R.string
                            .permission_require), 5);

                    callback.failure(error);
                }
                return true;
            }
        });
    }

    private void registerAccountHandler() {
        // Forwards the page fields to modifyPhone in the order area, phone, pw, code; a failure
        // returns the API's message with code 2.
        mBridge.registerHandler("account", "updatePhone", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                String number = params.getString("phone");
                String countryCode = params.getString("area");
                String varifyCode = params.getString("code");
                String pwd = params.getString("pw");
                AppComponents.getAccountApi().modifyPhone(
                        countryCode, number, pwd, varifyCode, new ModifyPhoneTask.PhoneCallback() {
                            @Override
                            public void OnPhoneNumberModified(boolean succ, String errMsg) {
                                if (succ) {
                                    callback.success(null);
                                } else {
                                    callback.failure(new WebBridge.Error("account", errMsg, 2));
                                }
                            }
                        });
                return true;
            }
        });
    }

    private void registerHttpHandlers() {
        // Posts to the given URI with the "param" map converted to JSON, or with an empty object
        // when it is absent. On success the response data is returned as Params. On failure the
        // server code is wrapped in a JSON object and sent with error code 2.
        mBridge.registerHandler("http", "post", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                String uri = params.getString("url");
                Map<String, Object> map = (Map<String, Object>) params.get("param");
                JSONObject param = map == null ? new JSONObject() : Params.toJsonObject(map);
                ApiHelper.sendRequest(uri, param, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.response.success) {
                            if (callback != null) {
                                callback.success(Params.fromJson(task.response.data));
                            }
                        } else {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("code", task.response.code);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (callback != null) {
                                callback.failure(new WebBridge.Error("http", task.response.getMessage(),
                                        object, 2));
                            }
                        }
                    }
                });
                return true;
            }
        });
    }

    private void registerAnalyzeHandler() {
        // Forwards "event" and "tag" to ShareReport and answers the page at once.
        mBridge.registerHandler("analyze", "event", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {

                String event = params.getString("event");
                String tag = params.getString("tag");
                ShareReport.reportEvent(WebViewActivity.this, event, tag);
                callback.success(null);
                return true;
            }
        });
    }

    private void registerPushHandler() {
        // Registers a callback per message type; onMessage fires it for every matching push until
        // a later listen for that type replaces it.
        mBridge.registerHandler("push", "listen", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                int type = params.getInt("msgtype");

                mPushHandler.put(type, callback);
                return true;
            }
        });
    }

    private void registerAchieveHandler() {
        // Starts an experience fetch for the given location, defaulting to 0, and replies
        // immediately without waiting. Rewards are shown later through onDelta.
        mBridge.registerHandler("achievement", "check", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                int location = params.getInt("location", 0);
                AchievementManager.getInstance().fetchExp(WebViewActivity.this, location);
                callback.success(null);
                return true;
            }
        });
    }

    private void registerEnvHandler() {
        // Reports "installed" for the "weixin" and "weibo" keys; any other app name is reported as
        // not installed.
        mBridge.registerHandler("env", "checkAppInstall", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                Params backParams = new Params();
                String app = params.getString("app");
                switch (app) {
                    case "weixin":
                        backParams.put("installed", WeChatHelper.isWeChatInstalled(WebViewActivity.this));
                        break;
                    case "weibo":
                        backParams.put("installed", WeiboHelper.isWeiboInstalled(WebViewActivity.this));
                        break;
                    default:
                        backParams.put("installed", false);
                }
                callback.success(backParams);
                return true;
            }
        });

        mBridge.registerHandler("env", "openApp", new WebBridge.Handler() {
            // Launches the named app. A failed launch gives code 1 and an unknown name gives code
            // 2.
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                String app = params.getString("app");
                switch (app) {
                    case "weixin":
                        if (WeChatHelper.launchWeChat(WebViewActivity.this)) {
                            callback.success(null);
                        } else {
                            callback.failure(new WebBridge.Error("env", "open app fail", 1));
                        }
                        break;
                    case "weibo":
                        if (WeiboHelper.openWeibo(WebViewActivity.this)) {
                            callback.success(null);
                        } else {
                            callback.failure(new WebBridge.Error("env", "open app fail", 1));
                        }
                        break;
                    default:
                        callback.failure(new WebBridge.Error("env", "unsupport app", 2));
                }
                return true;
            }
        });
    }

    private void registerBusinessBuyHandler() {
        // With null or empty params the handler returns false and sends no reply. Otherwise it
        // starts a payment; a failure with show set maps to code 2, and without it to code 1.
        mBridge.registerHandler("business", "buy", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, final WebBridge.Callback callback) {
                if (params != null && !params.getValues().isEmpty()) {
                    int paytype = params.getInt("paytype");
                    int amount = params.getInt("amount");
                    int paymethod = params.getInt("paymethod");
                    int channel = params.getInt("channel");
                    String context = params.getString("paycontext");

                    PayHelper payHelper = new PayHelper(WebViewActivity.this);
                    payHelper.setPayListener(new PayHelper.PayListener() {
                        @Override
                        public void onPaySucc() {
                            if (callback != null) {
                                callback.success(null);
                            }
                        }

                        @Override
                        public void onPayFail(boolean show, String msg) {
                            if (callback != null) {
                                int type = show ? 2 : 1;
                                callback.failure(new WebBridge.Error("business", msg, type));
                            }
                        }
                    });
                    payHelper.pay(paymethod, channel, paytype, amount, context);
                    return true;
                }
                return false;
            }
        });
    }

    private void registerLogHander() {
        // "debug" and "error" go to two different StatReporter methods; both answer the page at
        // once.
        mBridge.registerHandler("log", "debug", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                StatReporter.reportModuleLog(params.getString("module"), params.getString("msg"));
                callback.success(null);
                return true;
            }
        });
        mBridge.registerHandler("log", "error", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {
                StatReporter.reportModuleLogAlt(params.getString("module"), params.getString("msg"));
                callback.success(null);
                return true;
            }
        });
    }

    private void registerWeixinHandler() {
        // The three outcomes map to success, code 2 for a failed authorisation, and code 3 for a
        // failed bind carrying its message.
        mBridge.registerHandler("weixin", "bind", new WebBridge.Handler() {
            @Override
            public boolean handle(Params params, WebBridge.Callback callback) {

                WechatBindManager.getInstance().bindWechat(new WechatBindManager.BindCallback() {
                    @Override
                    public void onBindSucc() {
                        callback.success(null);
                    }

                    @Override
                    public void onAuthFail() {
                        callback.failure(new WebBridge.Error("weixin", "auth fail", 2));
                    }

                    @Override
                    public void onBindFail(String message) {
                        callback.failure(new WebBridge.Error("weixin", message, 3));
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void onMessage(int msgType, JSONObject message) {
        WebBridge.Callback callback = mPushHandler.get(msgType);
        if (callback != null) {
            Params params = new Params();
            params.put("msgtype", msgType);
            params.put("data", message);
            callback.success(params);
        }
    }

    /**
     * Uploads the finished recording and answers the callback. A null callback skips the upload
     * and leaves the file on disk. The duration is rounded up, so 12.3 s is reported as 13. The
     * local file is deleted only after a successful upload, and failures are returned with code 6.
     */
    private void uploadAudio(final WebBridge.Callback callback) {
        if (callback == null) {
            return;
        }

        final String recordFile = mVoiceRecorder.getFinalPath();
        double recordTime = mVoiceRecorder.getElapsedSeconds();
        final double duration = recordTime;

        AudioInfo audioInfo = new AudioInfo(recordFile, (int) Math.ceil(recordTime));
        AudioUploader.uploadOnceAudio(mOptionalParam, mAudioRecordBussType,
                audioInfo.toJson().toString(), new AudioUploader.AudioUploadListener() {
                    @Override
                    public void onAudioUploadSuccess(String jsonResult) {
                        //上传完成后删除本地录制的文件
                        File file = new File(recordFile);
                        file.delete();
                        AudioInfo info = new AudioInfo().parseJson(jsonResult);
                        Params result = new Params();
                        result.put("url", info.getUrl());
                        result.put("duration", (int) Math.ceil(duration));
                        callback.success(result);
                    }

                    @Override
                    public void onAudioUploadFailed(String msg) {
                        WebBridge.Error error = new WebBridge.Error("audio",
                                msg, 6);
                        callback.failure(error);
                    }
                });
    }

    /**
     * Sharing is offered when the page supplied share data or a card came with the Intent.
     */
    private boolean hasShare() {
        return mHasJsSetShare || (mCard != null);
    }

    @Override
    protected void registerListeners() {
        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                finish();
            }
        });
        PushMessageHandler.register(this, this);
    }

    @Override
    public void onBackPressed() {
        if (mViewShare != null && mViewShare.isSheetShown(this)) {
            return;
        }

        if (bCanGoBack) {
            if (mOnBackPressed != null) {
                mOnBackPressed.success(null);
                mOnBackPressed = null;
            } else {
                if (wvWebPage.canGoBack()) {
                    wvWebPage.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mViewShare != null && mViewShare.isSheetShown(this)) {
                return true;
            }

            if (bCanGoBack) {
                if (mOnBackPressed == null && wvWebPage.canGoBack()) {
                    wvWebPage.goBack();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A single fixed file name, so each card share overwrites the previous downloaded image.
     */
    private String getSharedPictureTempPath() {
        return AppComponents.getPathManager().getTempDir() + "web_shared_bitmap.png";
    }

    private void doShare() {
        // Page share data takes priority: the page script is asked to pass document.shareObject
        // back through palfish.sharePalFish. For a card, the sheet is shown first; after a choice
        // the share image is downloaded to the temp path and decoded as the thumbnail, then the
        // choice is passed on. A failed download closes the loading dialog and shares nothing.
        if (mHasJsSetShare) {
            WebBridge.executeJsOnWebView(wvWebPage, "palfish.sharePalFish(JSON.stringify(document.shareObject))");
        } else if (mCard != null) {
            mViewShare.setShareInfoFull(mCard.getShareTitle(), mCard.getShareDescription(),
                    mCard.getUrl(), null, mCard.getShareImage(), true);
            mViewShare.setShareObject(new ShareItem(MessageType.kPalFishCard, mCard.toJson().toString()));
            mViewShare.showShareSheet(getString(R.string.share), true, new ShareDlg.OnItemSelectedListener() {
                @Override
                public void onEditItemSelected(final int tag) {
                    NetworkClient client = AppComponents.getNetworkClient();
                    LoadingDialog.show(WebViewActivity.this);
                    mDownloadTask = new ProgressTask(
                            mCard.getShareImage(),
                            client,
                            getSharedPictureTempPath(),
                            null,
                            false,
                            false, new HttpTask.OnTaskFinishListener() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(WebViewActivity.this);
                            if (task.response.success) {
                                mViewShare.setThumbnail(BitmapFactory.decodeFile(getSharedPictureTempPath()));
                                mViewShare.onEditItemSelected(tag);
                            }
                        }
                    });
                    mDownloadTask.execute();
                }
            });
        }
    }

    private ProgressTask mDownloadTask;

    private void doOpenInBrowser() {
        String strURL = mUrl;
        if (bMarkInpalfish) {
            strURL = strURL.replace(kPalfishLinkTagIn, kPalfishLinkTagOut);
        }

        DisplayUtil.openInBrowser(this, strURL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its container before stopLoading and destroy, and the field
        // is nulled so nothing later touches the destroyed view.
        if (wvWebPage != null) {
            vgWebViewContainer.removeView(wvWebPage);

            wvWebPage.stopLoading();
            wvWebPage.removeAllViews();
            wvWebPage.destroy();
            wvWebPage = null;
        }

        if (mVoiceRecorder != null) {
            mVoiceRecorder.cancelRecording();
        }
        PushMessageHandler.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        wvWebPage.onPause();
        wvWebPage.pauseTimers();

        if (mOnBackgroundCallBack != null) {
            mOnBackgroundCallBack.success(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOnForegroundCallBack != null) {
            mOnForegroundCallBack.success(null);
        }

        if (bIsOrientationLandspace) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (bIsFullScreen) {
            mNavBar.setVisibility(View.GONE);
            if (isAssetHtml(mUrl)) {
                imvClose.setVisibility(View.GONE);
            } else {
                imvClose.setVisibility(View.VISIBLE);
            }
        } else {
            mNavBar.setVisibility(View.VISIBLE);
            imvClose.setVisibility(View.GONE);
        }

        wvWebPage.resumeTimers();
        wvWebPage.onResume();
    }

    /**
     * Runs on every page start so callbacks stored by the previous page are not fired for the new
     * one; mOnBackPressed and the push callbacks are kept.
     */
    private void resetCallbacks() {
        mOnBackgroundCallBack = null;
        mOnForegroundCallBack = null;
        mAudioRecordTimeoutCallback = null;
        bCanGoBack = true;
    }

    /**
     * Pending file-chooser callbacks, held until onActivityResult answers them and sets them back
     * to null.
     */
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    private ValueCallback<Uri[]> mUploadCallbackAboveFive;//5.0以上表单的数据信息
    private WebChromeClient mWebChromeClient;

    /*
    注送webview中的一些事件相应
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mVoiceRecorder.cancelRecording();
            if (url.startsWith("palfish-link://?json=")) {
                try {
                    String jsonStr = url.substring(
                            url.indexOf("json=") + 5);
                    jsonStr = URLDecoder.decode(jsonStr, "utf-8");
                    ShareLink shareLink = new ShareLink().parseJson(new JSONObject(jsonStr));
                    ShareLink.handleShare(WebViewActivity.this, shareLink);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("weldalor://weldalor.com/applinks?")) {
                ShareLink.handleUri(WebViewActivity.this, Uri.parse(url));
                return true;
            } else if (url.startsWith("palfish-read://weldalor.com/applinks?")) {
                ShareLink.handleUri(WebViewActivity.this, Uri.parse(url));
                return true;
            } else if (isAssetHtml(url)) {
                return false;
            } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            resetCallbacks();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebBridge.executeJsOnWebView(view, "palfish.configShareData(JSON.stringify(document.shareObject))");
        }
    }

    /*
    储存web文件时，弹出下载架，不主动下载
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        /**
         * Downloads are never saved by the WebView; the URL is handed to whatever app handles
         * ACTION_VIEW for it.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private class PalFishJavaScriptInterface {

        public static final String Tag = "PalFishJavaScriptInterface";

        private final Context mContext;
        private final WebView mWebView;

        public PalFishJavaScriptInterface(Context context, WebView webView) {
            mContext = context;
            mWebView = webView;

        }

        /*
        前端可以将要分享的数据传递给 app, 显示自定义的分享界面
         */
        @JavascriptInterface
        public void sharePalFish(final String shareData) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Null, empty or "undefined" data means the page had no share object, and
                    // nothing is shown.
                    if (shareData == null ||
                            shareData.length() <= 0
                            || shareData.equals("undefined")) {
                        return;
                    }

                    try {
                        // The same event name is reported for both roles; only the tag differs.
                        if (TalkApplication.isTeacher()) {
                            ShareReport.reportEvent(mContext, "ranking_list_teacher",
                                    "分享按钮点击");

                        } else {
                            ShareReport.reportEvent(mContext, "ranking_list_teacher",
                                    "ranking_list_student");
                        }
                        JSONObject jsonShare = new JSONObject(shareData);
                        Params params = Params.fromJson(jsonShare);

                        // The optional "callback" names a page function, called as name(true) or
                        // name(false) with the share result.
                        String callBack = jsonShare.optString("callback");

                        // Page-initiated shares always offer every platform in the share sheet.
                        shareWithConfig(params, new ShareHelper.ShareListener() {
                            @Override
                            public void onShareReturn(boolean succ, ShareConfig.SharePlatform type) {
                                if (!TextUtils.isEmpty(callBack)) {
                                    String js = callBack + "(" + succ + ")";
                                    WebBridge.executeJsOnWebView(wvWebPage, js);
                                }
                            }

                            @Override
                            public void onShareClick(ShareConfig.SharePlatform sharePlatform) {

                            }
                        }, ShareConfig.SharePlatform.kAll);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void configShareData(final String shareData) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (shareData == null ||
                            shareData.length() <= 0
                            || shareData.equals("undefined")) {
                        mHasJsSetShare = false;
                    } else {
                        mHasJsSetShare = true;
                    }
                    setupNavigationBar();
                }
            });
        }
    }

    private void initWebChromeClient() {
        // Drives the progress bar and title. It also provides file choosing: the openFileChooser
        // overloads are not overrides but methods older WebView versions call by name, which is
        // why they are marked unused, and onShowFileChooser serves API 21 and later.
        mWebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (100 == newProgress) {
                    pBar.setVisibility(View.GONE);
                } else {
                    pBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title replaces the title passed in the Intent.
                mNavBar.setLeftText(title);
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openFileChooser(valueCallback, "", "");
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooser(valueCallback, acceptType, "");
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // All three overloads end here. The callback is stored, and a missing accept type
                // opens the chooser for any file type.
                mUploadMessage = valueCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);

                if (TextUtils.isEmpty(acceptType)) {
                    i.setType("*/*");
                } else {
                    i.setType(acceptType);//设置文件类型
                }

                //设置标题
                startActivityForResult(Intent.createChooser(i,
                        getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only the first accept type is used. Returning true tells the WebView this
                // activity will answer the callback in onActivityResult.
                mUploadCallbackAboveFive = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String[] mimeTypes = fileChooserParams.getAcceptTypes();
                if (mimeTypes == null || mimeTypes.length == 0 || TextUtils.isEmpty(mimeTypes[0])) {
                    intent.setType("*/*");
                } else {
                    intent.setType(fileChooserParams.getAcceptTypes()[0]);
                }
                startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
                return true;
            }
        };
    }

    /**
     * Fills share fields with fallbacks. A missing title uses the page title, a missing url the
     * page URL, and a missing description the title. Image and avatar fill each other, so
     * image_url "i.png" with no avatar gives both "i.png". It builds a card, loads the avatar,
     * then optionally the mini-program image, and finally shows the sheet for all platforms or
     * shares to the requested one.
     */
    private void shareWithConfig(Params params, final ShareHelper.ShareListener listener, final ShareConfig.SharePlatform type) {
        String tmpTitle = params.getString("title", "");
        final String title = tmpTitle.length() == 0 ? wvWebPage.getTitle() : tmpTitle;
        String tmpUrl = params.getString("url", "");
        final String url = tmpUrl.length() == 0 ? wvWebPage.getUrl() : tmpUrl;

        String tmpDescription = params.getString("description", "");
        final String description = tmpDescription.length() == 0 ? title : tmpDescription;

        String tmpImage = params.getString("image_url", "");
        String tmpAvatar = params.getString("avatar", "");
        if (tmpAvatar.length() == 0 && tmpImage.length() > 0) {
            tmpAvatar = tmpImage;
        }

        final String shareAvatar = tmpAvatar;

        if (tmpImage.length() == 0 && tmpAvatar.length() > 0) {
            tmpImage = tmpAvatar;
        }
        final String shareImage = tmpImage;

        String action = params.getString("action");
        // Defaults to the large card style when the page gives no "show_type".
        int showType = params.getInt("show_type", HomeCard.CardType.kLargeCard.getValue());
        String route = params.getString("route");

        // media_type 1 shares as an image; any other value, or none, shares a web page.
        if (params.getInt("media_type", 0) == 1) {
            mViewShare.setShareType(ShareBuilder.ShareType.kImage);
        } else {
            mViewShare.setShareType(ShareBuilder.ShareType.kWebPage);
        }

        final boolean showPalfish = params.getBoolean("palfish_share_enable", true);
        final WXMiniProgramObject miniProgramObject = MiniProgramShareFactory.buildMiniProgram(params);

        final String minImageUrl = params.getString("miniprogram_image");
        final HomeCard card = new HomeCard(title, title, shareImage, url, title, route,
                description, shareAvatar);

        // A malformed "action" JSON is logged and the card is shared without an action.
        try {
            if (!TextUtils.isEmpty(action)) {
                card.setAction(new ShareLink().parseJson(new JSONObject(action)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        card.setShowType(HomeCard.CardType.fromValue(showType));
        LoadCompleteListener loadImageListener = new LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String strUrl) {
                // This runs whether or not the avatar loaded, so the share proceeds with whatever
                // bitmap the loader returned.
                mViewShare.setShareInfo(title, description, url, bitmap, shareAvatar);
                mViewShare.setShareObject(new ShareItem(MessageType.kPalFishCard, card.toJson().toString()));
                mViewShare.setCallback(listener);
                if (!TextUtils.isEmpty(minImageUrl)) {
                    // The sheet or direct share waits for this second image, so the mini-program
                    // data is set before anything is shown.
                    AppComponents.getImageLoader().loadBitmapAsync(minImageUrl, new LoadCompleteListener() {
                        @Override
                        public void onLoadComplete(boolean b, Bitmap bitmap, String s) {
                            mViewShare.setMiniProgram(miniProgramObject, bitmap);
                            if (type == ShareConfig.SharePlatform.kAll) {
                                mViewShare.show(mTitle, showPalfish);
                            } else {
                                mViewShare.share(type);
                            }
                        }
                    });
                } else if (type == ShareConfig.SharePlatform.kAll) {
                    mViewShare.show(mTitle, showPalfish);
                } else {
                    mViewShare.share(type);
                }

            }
        };
        AppComponents.getImageLoader().loadBitmapAsync(shareAvatar, loadImageListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and later the array callback is answered; earlier versions use the single-URI
        // callback. Each is answered once and cleared. A cancel or missing data sends null.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == mUploadCallbackAboveFive) {
                    return;
                }
                Uri[] results = null;
                //Check if response is positive
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        ClipData clipData = intent.getClipData();
                        // Multiple picks arrive as clip items, so two files give an array of two.
                        // A single data URI, when present, replaces that array with one element.
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mUploadCallbackAboveFive.onReceiveValue(results);
                mUploadCallbackAboveFive = null;
            } else {
                if (null == mUploadMessage) {
                    return;
                }
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }

                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @Override
    public void onDelta(int delta) {
        AchievementManager.getInstance().showPendingRewards(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_webview;
    }
}
