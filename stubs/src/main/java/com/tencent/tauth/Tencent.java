/*
 * Stand-in for the QQ open SDK (com.tencent.tauth.Tencent, not on a public registry). Sharing hands
 * the link or picture to the installed QQ app through a plain ACTION_SEND intent, and reports
 * onError when QQ is not installed; the outcome comes back through onActivityResultData. Login is a
 * sign-in service this stand-in does not reach: it always answers as a user who cancelled.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;

public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final int ERROR_NOT_INSTALLED = -6;
    static final int ERROR_PARAM = -5;

    private final Context context;

    /** The app id is only needed by the real SDK's servers, which this stand-in does not reach. */
    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    /**
     * Answers at once as a user who cancelled the QQ sign-in. Returns the request code used.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
        return 0;
    }

    /**
     * A share returns RESULT_OK when QQ reports it sent; any other result is a cancel. Returns
     * false for request codes that are not a QQ share.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener != null) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onComplete(new JSONObject());
            } else {
                listener.onCancel();
            }
        }
        return true;
    }

    private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
        if (context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE) == null) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        String localImage = params.getString("imageLocalUrl");
        if (!TextUtils.isEmpty(localImage)) {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File(localImage));
            } catch (IllegalArgumentException e) {
                if (listener != null) {
                    listener.onError(new UiError(ERROR_PARAM, "image not shareable", e.getMessage()));
                }
                return;
            }
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            StringBuilder text = new StringBuilder();
            appendLine(text, params.getString("title"));
            appendLine(text, params.getString("summary"));
            appendLine(text, params.getString("targetUrl"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ cannot receive the share", e.getMessage()));
            }
        }
    }

    private static void appendLine(StringBuilder text, String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }
}
