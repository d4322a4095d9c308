package cn.weldalor.push.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class CompatAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * {@link AsyncTask} default serial execute, it's not good, Change to parallel.
     */

    @SuppressLint("NewApi")
    public CompatAsyncTask executeCompat() {  
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.execute();
        }
        else { //sdk level 11(Android 3.0/HONEYCOMB) and after
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return this;  
    }

}
