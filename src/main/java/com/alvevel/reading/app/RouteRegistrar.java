/*
 * Registers four app-wide routes with the Router singleton when run as a callback: settings, local
 * picture selection, discovery and video playback. Each route's launch copies its named parameters
 * into the target activity's own start method and always returns true.
 */
package com.alvevel.reading.app;

import android.app.Activity;

import cn.cydevex.event.Callback2;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;

import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.discovery.ui.DiscoveryActivity;

public class RouteRegistrar implements Callback2 {
    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/app/setting",
                new Router.ActivityRoute(SettingsActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        // Passes the code parameter through to the settings screen.
                        SettingsActivity.start(activity, params.getString("code"));
                        return true;
                    }
                });

        Router.getInstance().addRoute("/app/util/select_picture",
                new Router.ActivityRoute(SelectLocalPicturesActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        // Started for result under the given request_code, so the chosen pictures
                        // come back to the launching activity; option is passed on as an untyped
                        // value.
                        SelectLocalPicturesActivity.launchForResult(activity,
                                params.get("option"),
                                params.getInt("request_code"));
                        return true;
                    }
                });

        Router.getInstance().addRoute("/app/discovery",
                new Router.ActivityRoute(DiscoveryActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        // Ignores all parameters.
                        DiscoveryActivity.LAUNCHER.open(activity);
                        return true;
                    }
                });

        Router.getInstance().addRoute("/app/play/video",
                new Router.ActivityRoute(VideoPlayActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        // The path parameter names what VideoPlayActivity plays.
                        VideoPlayActivity.launch(activity, params.getString("path"));
                        return true;
                    }
                });
    }
}
