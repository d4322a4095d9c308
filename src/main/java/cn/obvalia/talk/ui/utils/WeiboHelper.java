package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.cydevex.util.Logger;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;

/**
 * Weibo: whether the app is installed, opening it, handing a share to it, and passing its answer
 * (delivered to SinaEntryActivity) to a handler.
 */
public class WeiboHelper {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    private static WeiboHelper instance;

    private WeiboHelper() {
    }

    public static WeiboHelper getInstance() {
        if (instance == null) {
            instance = new WeiboHelper();
        }
        return instance;
    }

    public static boolean isWeiboInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(WEIBO_PACKAGE) != null;
    }

    /**
     * False when Weibo is not installed or its launcher cannot be started.
     */
    public static boolean openWeibo(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(WEIBO_PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error("open weibo failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Hands the text (with the link appended) and, when given, a local picture to Weibo's share
     * screen. False when Weibo is not installed or the share cannot be started.
     */
    public boolean share(Activity activity, String text, String link, String localImagePath) {
        if (!isWeiboInstalled(activity)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WEIBO_PACKAGE);
        String content = text == null ? "" : text;
        if (!TextUtils.isEmpty(link)) {
            content = TextUtils.isEmpty(content) ? link : content + " " + link;
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(localImagePath)) {
            try {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File(localImagePath));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                Logger.error("weibo share image: " + e.getMessage());
            }
        }

        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error("weibo share failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Passes Weibo's answer carried by the intent to the handler; an intent without one is
     * ignored.
     */
    public void handleResponse(Intent intent, IWeiboHandler.Response handler) {
        BaseResponse response = BaseResponse.fromIntent(intent);
        if (response != null && handler != null) {
            handler.onResponse(response);
        }
    }
}
