/*
 * When run, registers the "/share/palfish" route, which opens PalFishShareActivity with the
 * content taken from the route params.
 */
package cn.obvalia.talk.ui.utils.share;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;

/**
 * 注册分享的路由服务
 */
public class ShareRouteRegister implements Callback2 {

    @Override
    public void run() {
        registerRoute();
    }

    private void registerRoute() {
        //注册分享服务
        Router.getInstance().addRoute("/share/palfish", new Router.ActivityRoute
                (PalFishShareActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                Object content = params.get("content");
                // A "type" param of 1 sets closeBook, and any other value leaves it false.
                // Returning true marks the route as handled.
                boolean closeBook = params.getInt("type") == 1;
                PalFishShareActivity.start(activity, content, closeBook);
                return true;
            }
        });
    }

}
