package cn.cydevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.UUID;

import cn.cydevex.AppPreferences;

/**
 * Facts about the installed app and the device it runs on.
 */
public class AppInfo {
    /** Quiet hours: notifications make no sound or vibration from 22:00 until 08:00. */
    private static final int QUIET_FROM_HOUR = 22;
    private static final int QUIET_UNTIL_HOUR = 8;
    /** The id many old devices share, so it identifies nothing. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";
    private static final String KEY_DEVICE_ID = "app_info_device_id";

    /**
     * The running application, taken from the framework, for helpers that are called without a
     * context (toasts, storage paths).
     */
    public static Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (Exception e) {
            Logger.error("currentApplication: " + e);
        }
        throw new IllegalStateException("no application yet");
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The versionName of the manifest, or "" when the package cannot be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The versionCode of the manifest, or 0 when the package cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * ANDROID_ID when the device has a usable one; otherwise a random id made once and kept in
     * the "common" preferences, so it stays the same for this install.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId) && !SHARED_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = new AppPreferences(context).getPreferences();
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** Whether the local time is within the quiet hours (22:00 to 08:00). */
    public static boolean isQuietMode() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= QUIET_FROM_HOUR || hour < QUIET_UNTIL_HOUR;
    }
}
