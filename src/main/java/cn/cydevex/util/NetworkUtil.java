package cn.cydevex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network type check and the tips shown before a large download.
 */
public class NetworkUtil {
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Tells the user the download is held back while on mobile data. */
    public static void showMobileTip(Context context) {
        ToastUtil.showLong(DisplayUtil.isChinese() ? "当前为移动网络，请连接Wi-Fi后再下载"
                : "You are on mobile data. Please connect to Wi-Fi to download.");
    }

    /** Tells the user the device is on Wi-Fi. */
    public static void showWifiTip(Context context) {
        ToastUtil.showLong(DisplayUtil.isChinese() ? "当前已连接Wi-Fi" : "You are connected to Wi-Fi.");
    }
}
