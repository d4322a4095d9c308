package cn.cydevex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one shared-preferences file named "common" and reaches it only through the application
 * context, so an instance can outlive the Activity it was built from.
 */
public class AppPreferences {
    private Context context;
    private SharedPreferences preferences;

    /**
     * The context must be non-null, or this throws NullPointerException. Only its application
     * context is kept, so passing an Activity does not hold that Activity in memory.
     */
    public AppPreferences(Context context){
        this.context = context.getApplicationContext();
    }

    public SharedPreferences getPreferences(){
        // The file is opened lazily on first call and cached. This check is not synchronized, so
        // two threads may both open it. They still get the same object, because the platform
        // returns one instance per file name in a process.
        if(preferences == null){
            // Any other code that opens "common" in private mode reads and writes these same keys.
            preferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public Context getContext(){
        return context;
    }

    /** The same file as getPreferences(), under the name some callers use. */
    public SharedPreferences getSharedPreferences(){
        return getPreferences();
    }

    /** This install's device id (see AppInfo.getDeviceId). */
    public String getDeviceId(){
        return cn.cydevex.util.AppInfo.getDeviceId(context);
    }

    /**
     * The distribution channel the package was built for: the application's UMENG_CHANNEL
     * meta-data in the manifest, or null when it has none.
     */
    public String getChannel(){
        try {
            android.content.pm.ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
