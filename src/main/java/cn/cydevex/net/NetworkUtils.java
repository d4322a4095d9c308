/*
 * Answers connectivity questions for whatever context the caller passes, each by asking
 * ConnectivityManager for the active network at the moment of the call. Nothing is registered or
 * kept between calls, unlike NetworkMonitor.
 */
package cn.cydevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks against a given context.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** Any network is connected. */
    public static boolean isConnected(Context context) {
        // No active network (null) counts as disconnected.
        NetworkInfo active = activeNetwork(context);
        return null != active && active.isConnected();
    }

    /**
     * Same answer as isConnected; kept as a second name.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo active = activeNetwork(context);
        // Only the active network is checked, so this is true only when Wi-Fi is the network in
        // use and connected.
        return null != active && active.isConnected() && ConnectivityManager.TYPE_WIFI == active.getType();
    }
}
