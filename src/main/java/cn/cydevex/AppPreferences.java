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
}
