/*
 * Registers achievement, membership and topic-list screens with the shared Router when run is
 * called, which simply delegates to registerRoutes. Each route's launch reads what it needs from
 * Params or from app-wide components and starts the screen, and every launch returns true. The
 * last route is built without a target class and hands off to MainActivity.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.content.Context;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.moments.honor.MomentsActivity;

import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.book.vip.ui.VipBookTopicListActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;

public class AchievementRoutes implements Callback2 {

  @Override
  public void run() {
    registerRoutes();
  }

  private void registerRoutes() {

    Router.getInstance().addRoute("/honor/list",
        new Router.ActivityRoute(MomentsActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {
            MomentsActivity.launch((Context) activity);
            return true;
          }
        });

    Router.getInstance().addRoute("/picturebook/achievement",
            new Router.ActivityRoute(CommodityTopicListActivity.class) {
              @Override
              public boolean launch(Activity activity, Params params) {
                // The user id comes from the account manager at launch time, not from params, so
                // the list is always opened for the current user.
                CommodityTopicListActivity.start(activity, AppComponents.getAccountManager().getUserId());
                return true;
              }
            });

    Router.getInstance().addRoute("/picturebook/membercenter",
            new Router.ActivityRoute(VipProfileActivity.class) {
              @Override
              public boolean launch(Activity activity, Params params) {

                // channel is optional: if reading it throws, the exception is swallowed and 0 is
                // passed, while request_code is read without such a guard.
                int lectureId = 0;
                try {
                  lectureId = params.getInt("channel");
                } catch (Exception e) {
                  // do nothing
                }

                VipProfileActivity.launchWithChannel(activity,
                                                     lectureId,
                                                     params.getInt("request_code"));
                return true;
              }
            });


    Router.getInstance().addRoute("/picturebook/vip/topic/list",
            new Router.ActivityRoute(VipBookTopicListActivity.class) {
              @Override
              public boolean launch(Activity activity, Params params) {
                VipBookTopicListActivity.startTopicList((Context) activity);
                return true;
              }
            });
      Router.getInstance().addRoute("/achievement/main",
              new Router.ActivityRoute() {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // The 3 is handed to MainActivity's launcher unchanged; the /im/group/main
                      // route in GroupRoutes opens the same screen with 1.
                      MainActivity.launcher.start(activity, 3);
                      return true;
                  }
              });
  }
}
