/*
 * Adds the user-centre pages to the shared Router when run as a Callback2. One route object opens
 * a user's detail page by numeric id and serves the student, teacher, detail and general
 * "/user/:type/:id" patterns. Each other pattern has its own route that reads its parameters,
 * starts one activity and returns true. The detail route is the only one here that can refuse a
 * launch and the only one that records history. The general pattern is added last, after all the
 * more specific ones.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.util.Pair;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.my.account.ModifyNickNameActivity;

import com.alvevel.reading.classroom.ui.CreatedClassListActivity;
import com.alvevel.reading.productaudioplay.ui.ProductPlayListActivity;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserProductActivity;
import com.alvevel.reading.user.detailpage.RemarkUserActivity;
import com.alvevel.reading.user.followpage.ReadFollowListActivity;

/**
 * 个人中心路由
 */
public class UserRoutes implements Callback2 {

    @Override
    public void run() {
        // Registering the routes is this callback's only work.
        registerUserRoutes();
    }

    private void registerUserRoutes() {
        // Shared detail route; unlike the routes below, it is built without an activity class.
        Router.ActivityRoute route = new Router.ActivityRoute() {
            @Override
            public boolean launch(Activity activity, Params params) {
                long id = params.getLong("id");
                // An id that reads as 0 makes launch return false without opening anything or
                // recording history.
                if (id == 0) {
                    return false;
                }

                // Records the detail activity's class name with the route's tag before the
                // activity is started.
                Router.getInstance().addHistory(
                        new Pair<>(ReadUserDetailActivity.class.getName(),
                                params.getTag()));
                ReadUserDetailActivity.start(activity, id);
                return true;
            }
        };

        // The three patterns below take the same route, so each of them opens the same detail page
        // for the id in the path.
        Router.getInstance().addRoute("/user/student/:id", route);
        Router.getInstance().addRoute("/user/teacher/:id", route);
        Router.getInstance().addRoute("/user/detail/:id", route);

        // The editor gets "member_info" and "request_code" from the params rather than the path
        // id.
        Router.getInstance().addRoute("/user/modify/remark/:id",
                new Router.ActivityRoute(RemarkUserActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        RemarkUserActivity.startEditor(activity,
                                params.get("member_info"),
                                params.getInt("request_code"));
                        return true;
                    }
                });

        // Fans and follows use the same activity class and differ only in the start method called
        // with the id.
        Router.getInstance().addRoute("/user/fans/:id",
                new Router.ActivityRoute(ReadFollowListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        ReadFollowListActivity.startFansList(activity, params.getLong("id"));
                        return true;
                    }
                });

        Router.getInstance().addRoute("/user/follows/:id",
                new Router.ActivityRoute(ReadFollowListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        ReadFollowListActivity.startFollowList(activity, params.getLong("id"));
                        return true;
                    }
                });

        // The request code from the params is passed to the activity so the caller can match the
        // result.
        Router.getInstance().addRoute("/user/modify/username",
                new Router.ActivityRoute(ModifyNickNameActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        ModifyNickNameActivity.startModifyNickName(activity,
                                params.getInt("request_code"));
                        return true;
                    }
                });

        // Takes no parameters; the product list opens without an id.
        Router.getInstance().addRoute("/user/products",
                new Router.ActivityRoute(ReadUserProductActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        ReadUserProductActivity.start(activity);
                        return true;
                    }
                });

        // Also opens without parameters.
        Router.getInstance().addRoute("/user/collections",
                new Router.ActivityRoute(ProductPlayListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        ProductPlayListActivity.start(activity);
                        return true;
                    }
                });

        // Opens the group list for the user id in the path, without checking it for 0.
        Router.getInstance().addRoute("/user/groups/:id",
                new Router.ActivityRoute(CreatedClassListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        CreatedClassListActivity.start(activity, params.getLong("id"));
                        return true;
                    }
                });

        // Any type segment, such as "/user/parent/7", falls through to the detail route with id 7.
        Router.getInstance().addRoute("/user/:type/:id", route);
    }
}
