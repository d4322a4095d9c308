/*
 * Wraps one shared Tencent SDK instance, created on first use with the QQ app id and app context,
 * for QQ and Qzone web and image sharing and for QQ login. Each share or login call stores its
 * IUiListener so that onActivityResult, which the hosting activity must forward, can hand the
 * result to it. The stored listener is dropped after one result.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cydevex.util.Logger;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TencentShareManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static TencentShareManager instance = null;

    private final Tencent tencent;

    /**
     * Listener of the most recently started call, kept until onActivityResult consumes it; a newer
     * call replaces an older pending one.
     */
    private IUiListener listener;

    private TencentShareManager() {
        tencent = Tencent.createInstance(ShareConfig.getQqAppId(),
                ShareConfig.getAppContext());
    }

    public static TencentShareManager getInstance() {
        if (instance == null) {
            instance = new TencentShareManager();
        }

        return instance;
    }

    /**
     * Builds the web-share bundle and sends it to Qzone or QQ. For example, title "" with summary
     * "Fox story" shares "Fox story" as the title with the fixed default summary.
     */
    public void shareWeb(Activity activity,
                         boolean bShareToQzone,
                         String title,
                         String summary,
                         String url,
                         String thumbUrl,
                         IUiListener iUiListener) {
        Bundle params = new Bundle();

        // Without a title the summary is shown as title and a default summary is used
        String wordTitle;
        String wordSummary;
        if (TextUtils.isEmpty(title)) {
            wordTitle = summary;
            wordSummary = "分享自云朵绘本";
        } else {
            wordTitle = title;
            wordSummary = summary;
        }

        params.putString("title", wordTitle);
        params.putString("targetUrl", url);
        params.putString("summary", wordSummary);

        listener = iUiListener;
        // Qzone takes the thumbnail as a one-element list under imageUrl, while QQ below takes the
        // same key as a plain string.
        if (bShareToQzone) {
            ArrayList<String> arrays = new ArrayList<>();
            arrays.add(thumbUrl);
            params.putStringArrayList("imageUrl",
                    arrays);
            params.putInt("req_type",
                    1);
            tencent.shareToQzone(activity, params, iUiListener);
        } else {
            params.putString("imageUrl", thumbUrl);
            params.putInt("req_type",
                    1);

            tencent.shareToQQ(activity, params, iUiListener);
        }
    }

    /**
     * Shares a local image file. cflag is 1 for Qzone and 0 otherwise, and both cases go through
     * shareToQQ.
     */
    public void shareImage(Activity activity, boolean bShareToQzone,
                           String imagePath,
                           IUiListener iUiListener) {
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", imagePath);
        params.putInt("req_type", 5);
        params.putInt("cflag", bShareToQzone ? 1 : 0);
        listener = iUiListener;
        tencent.shareToQQ(activity, params, iUiListener);
    }

    public void login(Activity activity, IUiListener iUiListener) {
        // The listener is stored after login starts, so its result is routed through
        // onActivityResult.
        tencent.login(activity, "get_simple_userinfo", iUiListener);
        listener = iUiListener;
    }

    /**
     * Results that arrive with no stored listener are ignored. An SDK exception is only logged,
     * and the listener is cleared either way.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) {
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener);
            } catch (Exception e) {
                Logger.error("on activity Result exception:" + e.getMessage());
            }
            listener = null;
        }
    }
}
