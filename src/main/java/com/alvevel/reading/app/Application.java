/*
 * Application class that sets the app mode and static instance before the shared TalkApplication
 * setup runs, installs MultiDex, and supplies the launcher icon for app, share and thumbnail use.
 */
package com.alvevel.reading.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.stat.page.ActivityLifecycleTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.channel.ChannelFeatures;

public class Application extends TalkApplication {

    @Override
    public void onCreate() {
        // Logging, appMode and instance are set before super.onCreate() so the base initialisation
        // already sees them.
        Logger.setEnabled(false);
        appMode = 4;
        instance = this;
        super.onCreate();
        ActivityLifecycleTracker.getInstance(this);
    }

    @Override
    public ChannelFeatures getAppConfig() {
        return new ChannelFeatures();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, ahead of onCreate, so secondary dex classes can load
        // before application code uses them.
        MultiDex.install(this);
    }

    @Override
    public int getAppIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getBuildType() {
        return 0;
    }

    @Override
    public int getShareIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getShareThumb() {
        return R.mipmap.ic_launcher;
    }
}
