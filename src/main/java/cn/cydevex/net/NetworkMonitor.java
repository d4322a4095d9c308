package cn.cydevex.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.cydevex.util.log.LogReporter2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity for the whole process. init (NetworkClient calls it) keeps the application
 * context and registers for connectivity broadcasts; listeners hear each change on the main thread.
 */
public class NetworkMonitor {
    public interface NetworkListener {
        /**
         * @param type    ConnectivityManager.TYPE_* of the active network, -1 when none
         * @param subType its subtype (TelephonyManager.NETWORK_TYPE_* on mobile), -1 when none
         */
        void onNetworkChange(boolean connected, int type, int subType);
    }

    private static volatile Context appContext;
    private static final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized void init(Context context) {
        if (null != appContext) {
            return;
        }
        appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo active = activeNetwork();
                boolean connected = null != active && active.isConnected();
                int type = null == active ? -1 : active.getType();
                int subType = null == active ? -1 : active.getSubtype();
                for (NetworkListener listener : listeners) {
                    listener.onNetworkChange(connected, type, subType);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addListener(NetworkListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void register(NetworkListener listener) {
        addListener(listener);
    }

    public static void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo active = activeNetwork();
        return null != active && active.isConnected();
    }

    /**
     * "wifi", the mobile generation ("lte", "hspa", ...), "unknown", or "unreachable" when offline:
     * the names the log reports use.
     */
    public static String getNetworkType() {
        return LogReporter2.getNetworkType(appContext);
    }

    /** The mobile operator's name. */
    public static String getCarrier() {
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getNetworkOperatorName();
    }
}
