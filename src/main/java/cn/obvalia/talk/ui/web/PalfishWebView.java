/*
 * WebView subclass that records whether destroy has been called, so that WebBridge.hasDestroy can
 * skip running JavaScript on a view that has been torn down.
 */
package cn.obvalia.talk.ui.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PalfishWebView extends WebView {
    private boolean hasDestory = false;

    public PalfishWebView(Context context) {
        super(context);
    }

    public PalfishWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PalfishWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PalfishWebView(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean hasDestroy() {
        return hasDestory;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Set only after super.destroy returns; if that call throws, the flag stays false.
        hasDestory = true;
    }
}
