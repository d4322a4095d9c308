/*
 * When run as a callback, registers two creation routes with the shared Router. The video path
 * opens `PodcastCreateActivity` and the picture_text path opens `MomentCreateActivity`.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;

import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;

public class MomentCreateRouter implements Callback2 {
    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        // Each route ignores `params` and returns true, which reports the launch as handled.
        Router.getInstance().addRoute("/im/moment/create/video", new Router.ActivityRoute(PodcastCreateActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                PodcastCreateActivity.launch(activity);
                return true;
            }
        });

        Router.getInstance().addRoute("/im/moment/create/picture_text", new Router.ActivityRoute(MomentCreateActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                MomentCreateActivity.launch(activity);
                return true;
            }
        });
    }
}
