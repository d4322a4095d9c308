/*
 * Registers, when run as a Callback2, one router path that reads a commodity id from its params
 * and opens CommodityBuyListActivity for that id.
 */
package com.alvevel.reading.achievement;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;

import com.alvevel.reading.achievement.ui.CommodityBuyListActivity;

public class CommodityBoughtRouteRegistrar implements Callback2 {
    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/commodity/bought/list/:commodity_id", new Router.ActivityRoute(CommodityBuyListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // The param name matches the :commodity_id placeholder in the registered path.
                long commodityId = params.getLong("commodity_id");
                CommodityBuyListActivity.Companion.open(activity, commodityId);
                // Always true: once open has been called, the launch is reported as handled,
                // whatever the id.
                return true;
            }
        });
    }
}
