/*
 * Registers two router paths for the talent-show screens, the enrolled list and the enroll page,
 * on the shared Router instance. Each route opens its activity for a result using the
 * "request_code" param. Nothing is registered until run() is invoked.
 */
package com.alvevel.reading.talentshow;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;

import com.alvevel.reading.talentshow.ui.EnrollTalentShowActivity;
import com.alvevel.reading.talentshow.ui.TalentShowEnrollActivity;

/**
 * 才艺舞台路由
 */
public class TalentShowRouter implements Callback2 {

    /**
     * Running this callback is the only trigger for registration; the paths cannot resolve before
     * it runs.
     */
    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        // The caller has to pass "request_code" in params, because the activity opens for a result
        // with that code; the route reports the launch as handled by returning true.
        Router.getInstance().addRoute("/talentshow/enrolled/list",
                new Router.ActivityRoute(TalentShowEnrollActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        TalentShowEnrollActivity.openForResult(activity, params.getInt("request_code"));
                        return true;
                    }
                });

        // Same pattern as the list route: the enroll page also returns its result to the launching
        // activity under the caller's request code.
        Router.getInstance().addRoute("/talentshow/enroll",
                new Router.ActivityRoute(EnrollTalentShowActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        EnrollTalentShowActivity.openForResult(activity, params.getInt("request_code"));
                        return true;
                    }
                });
    }

}
