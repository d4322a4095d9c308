/*
 * Registers the /picturebook/main route when run as a callback; launching it hands the route's
 * action parameter to MainActivity.
 */
package com.alvevel.reading.app;

import android.app.Activity;

import cn.cydevex.event.Callback2;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;

public class PictureBookRouteRegistrar implements Callback2 {

    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/picturebook/main",
                new Router.ActivityRoute(MainActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        String action = params.getString("action");
                        MainActivity.launcher.openWithAction(activity, action);
                        // Always returns true, so the router treats the launch as handled.
                        return true;
                    }
                });
    }
}
