/*
 * Connects JavaScript in a WebView to native handlers keyed by module and method. The page calls
 * PalfishBridgeAndroid.call with a JSON string. The call moves to the main thread, is checked
 * against the page URL, is parsed into a Call, and goes to the matching Handler with a
 * CallbackImpl bound to its callId. Handlers answer through that callback, which evaluates
 * PalfishBridgeWeb.response in the page with the callId and either data or an error. The WebView
 * is held weakly, and the core handlers info, showDebugPanel and log are registered at
 * construction.
 */
package cn.obvalia.talk.ui.web;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.cydevex.data.Params;
import cn.obvalia.talk.common.track.ApiHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

    private static final String TAG = "WebBridge";
    private static final String MODULE_CORE = "core";
    private static final String BRIDGE_NAME = "PalfishBridgeAndroid";
    private static final String BRIDGE_NAME_WEB = "PalfishBridgeWeb";

    /**
     * JavascriptInterface methods run on a background thread; posting through this handler runs
     * parsing, dispatch and every handler on the main thread.
     */
    private final android.os.Handler mMainThreadHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Keys are module + "." + method, and registering a key again replaces the earlier handler.
     */
    private final Map<String, Handler> mHandlers = new HashMap<>();

    /**
     * Weak, so the bridge does not keep the view alive; each use checks for null.
     */
    private final WeakReference<WebView> mWebViewRef;
    private DebugPanel mDebugPanel;

    public WebBridge(WebView webView) {
        mWebViewRef = new WeakReference<>(webView);
        // The interface object, not the bridge, is exposed to JavaScript, so the page can reach
        // only its @JavascriptInterface method call.
        webView.addJavascriptInterface(new JavascriptInterfaceImpl(this), BRIDGE_NAME);
        registerCoreHandlers();
    }

    /**
     * For example, module "core" with method "info" gives the key "core.info".
     */
    public void registerHandler(String module, String method, Handler handler) {
        String key = module + "." + method;
        mHandlers.put(key, handler);
    }

    public void unregisterHandler(String module, String method) {
        String key = module + "." + method;
        mHandlers.remove(key);
    }

    /**
     * Skips a null or destroyed PalfishWebView. On the main thread the script runs at once.
     * Otherwise it is posted to the view and the destroyed check runs again there, because the
     * view can be destroyed before the post runs. On KitKat and later evaluateJavascript is used,
     * with a javascript: URL as the fallback when it throws IllegalStateException.
     */
    public static void executeJsOnWebView(final WebView webView, final String js) {
        if (hasDestroy(webView)) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (IllegalStateException e) {
                    webView.loadUrl("javascript:" + js);
                }
            } else {
                webView.loadUrl("javascript:" + js);
            }
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (hasDestroy(webView)) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            webView.evaluateJavascript(js, null);
                        } catch (IllegalStateException e) {
                            webView.loadUrl("javascript:" + js);
                        }
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                }
            });
        }
    }

    /**
     * Treats null as destroyed; a plain WebView cannot report destruction, so it always counts as
     * alive.
     */
    private static boolean hasDestroy(WebView webView) {
        if (webView == null) {
            return true;
        }

        if (!(webView instanceof PalfishWebView)) {
            return false;
        }

        if (((PalfishWebView) webView).hasDestroy()) {
            return true;
        }
        return false;
    }
    private void registerCoreHandlers() {
        registerHandler(MODULE_CORE, "info", new Handler() {
            @Override
            public boolean handle(Params params, Callback callback) {
                JSONObject response = new JSONObject();
                // The common params from ApiHelper are written first, so the response carries them
                // alongside methods.
                ApiHelper.fillCommonParams(response);
                try {
                    // Lists every registered key in HashMap order, e.g. "core.info",
                    // "core.showDebugPanel" and "core.log", plus any handlers added later.
                    response.put("methods", Arrays.asList(mHandlers.keySet().toArray()));
                } catch (JSONException e) {
                    throw new RuntimeException();
                }
                Params res = Params.fromJson(response);
                callback.success(res);
                return true;
            }
        });

        registerHandler(MODULE_CORE, "showDebugPanel", new Handler() {
            @Override
            public boolean handle(Params params, Callback callback) {
                // params should contain a Boolean "show". A missing value is treated as false.
                boolean show = Boolean.TRUE.equals(params.get("show"));
                // The panel is created on first use and then reused; if the WebView is gone,
                // returning false makes dispatch reply with the unsupported error.
                if (mDebugPanel == null) {
                    WebView webView = mWebViewRef.get();
                    if (webView == null) {
                        return false;
                    }
                    mDebugPanel = DebugPanel.installFullScreen(webView.getContext());
                }
                // show=false hides the panel without removing it, so a later show=true brings back
                // the same log list.
                mDebugPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                callback.success(null);
                return true;
            }
        });
        registerHandler(MODULE_CORE, "log", new Handler() {
            @Override
            public boolean handle(Params params, Callback callback) {
                String msg = (String) params.get("msg");

                Log.d(TAG, msg);
                // The message always goes to logcat, but without a panel the handler returns
                // false, so the page gets the unsupported error; lines reach the panel only after
                // showDebugPanel has created it.
                if (mDebugPanel != null) {
                    mDebugPanel.appendLog(msg);
                } else {
                    return false;
                }

                callback.success(null);
                return true;
            }
        });
    }

    /**
     * Builds an envelope holding the callId, plus data when it is not null, and evaluates
     * PalfishBridgeWeb.response with the JSON text placed directly in the script as an object
     * literal.
     */
    private void notifySuccess(String callId, Params data) {
        Params params = new Params();
        params.put("callId", callId);
        if (data != null) {
            params.put("data", data);
        }
        String resultString = params.toJson().toString();
        String msg = BRIDGE_NAME_WEB + ".response(" + resultString + ")";
        WebView webView = mWebViewRef.get();
        if (webView != null) {
            WebBridge.executeJsOnWebView(webView, msg);
        }
    }

    /**
     * Uses the same envelope as notifySuccess, with an error object from Error.toJson holding
     * domain, code, msg and detail.
     */
    private void notifyFailure(String callId, Error error) {
        Params params = new Params();
        params.put("callId", callId);

        JSONObject errorObj = error.toJson();
        params.put("error", errorObj);
        String resultString = params.toJson().toString();
        String msg = BRIDGE_NAME_WEB + ".response(" + resultString + ")";
        WebView webView = mWebViewRef.get();
        if (webView != null) {
            WebBridge.executeJsOnWebView(webView, msg);
        }
    }

    private static class JavascriptInterfaceImpl {
        private final WebBridge mBridge;
        public JavascriptInterfaceImpl(WebBridge bridge) {
            this.mBridge = bridge;
        }
        @JavascriptInterface
        public void call(final String string) {
            mBridge.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The URL check runs at dispatch time on the main thread, where getUrl may be
                    // called, so a page that has since navigated is judged by its new URL.
                    if (!allowCall()) return;

                    Call call;
                    try {
                        JSONObject json = new JSONObject(string);
                        // fromJson wraps a missing field in a RuntimeException, which is caught
                        // below along with JSONException; in either case the call is dropped and
                        // the page gets no reply.
                        call = Call.fromJson(json);
                    } catch (JSONException e) {
                        Log.w(TAG, "Dropping malformed bridge call", e);
                        return;
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Dropping malformed bridge call", e);
                        return;
                    }
                    CallbackImpl callback = new CallbackImpl(mBridge, call.mCallId);
                    String key = call.mModule + "." + call.mMethod;
                    Handler handler = mBridge.mHandlers.get(key);
                    // An unknown key and a handler that returns false both get the unsupported
                    // error; a handler that returns true is responsible for replying through the
                    // callback.
                    if (handler == null) {
                        callback.unsupport();
                    } else {
                        if (!handler.handle(call.mParams, callback)) {
                            callback.unsupport();
                        }
                    }
                }
            });
        }

        // Only local files and pages of the app's own domain may call the bridge
        private boolean allowCall() {
            WebView webView = mBridge.mWebViewRef.get();
            if (webView == null) {
                return false;
            }

            String url = webView.getUrl();
            if (url == null) {
                return false;
            }

            if (url.startsWith("file:///")) {
                return true;
            }

            Uri uri = Uri.parse(url);
            if (uri == null || uri.getHost() == null) {
                return false;
            }

            String host = uri.getHost();
            // Accepts the bare domain or any subdomain; the leading dot stops a host such as
            // "xtutorapp.example", which only ends with the same letters, from matching.
            return host.endsWith(".tutorapp.example") || host.equals("tutorapp.example");
        }
    }

    private static class Call {
        private String mCallId;
        private String mModule;
        private String mMethod;
        private Params mParams;
        /**
         * All four fields are required and param must be a JSON object, e.g.
         * {"callId":"1","module":"core","method":"info","param":{}}.
         */
        public static Call fromJson(JSONObject json) {
            try {
                Call call = new Call();
                call.mCallId = json.getString("callId");
                call.mModule = json.getString("module");
                call.mMethod = json.getString("method");
                call.mParams = Params.fromJson(json.getJSONObject("param"));
                return call;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class CallbackImpl implements Callback {
        private final String mCallId;
        private final WebBridge mBridge;
        public CallbackImpl(WebBridge bridge, String callId) {
            mBridge = bridge;
            mCallId = callId;
        }
        @Override
        public void success(Params res) {
            mBridge.notifySuccess(mCallId, res);
        }

        @Override
        public void failure(Error error) {
            mBridge.notifyFailure(mCallId, error);
        }

        @Override
        public void unsupport() {
            // Replies with Error.unsupportError, which is code 1 in the core domain with the
            // message "not support".
            failure(Error.unsupportError());
        }
    }

    public static class Error {
        private static final int ERROR_CODE_UNSUPPORT = 1;
        private final String mMsg;
        private final String mDomain;
        private final int mCode;
        private final JSONObject mDetail;
        public Error(String domain, String msg, int code) {
            // Defaults detail to an empty JSON object, so errors built this way always carry a
            // detail field.
            this(domain, msg, new JSONObject(), code);
        }
        public Error(String domain, String msg, JSONObject detail, int code) {
            super();
            mDomain = domain;
            mMsg = msg;
            mCode = code;
            mDetail = detail;
        }
        static Error unsupportError() {
            return new Error(MODULE_CORE, "not support", ERROR_CODE_UNSUPPORT);
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("domain", mDomain);
                json.put("code", mCode);
                json.put("msg", mMsg);
                json.put("detail", mDetail);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return json;
        }
    }

    public interface Callback {
        void success(Params res);
        void failure(Error error);
        void unsupport();
    }
    /**
     * Returning false makes dispatch send the unsupported error; returning true means the handler
     * replies through the callback itself.
     */
    public interface Handler {
        boolean handle(Params params, Callback callback);
    }
}
