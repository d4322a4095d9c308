package cn.cydevex.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.obvalia.talk.route.GeneralCommentRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouterTest {

    private static class Recorder extends Router.ActivityRoute {
        Params params;

        @Override
        public boolean launch(Activity activity, Params params) {
            this.params = params;
            return true;
        }
    }

    @Test
    public void pathAndQueryParamsReachTheRoute() {
        Router router = new Router();
        Recorder route = new Recorder();
        router.addRoute("/user/detail/:id", route);

        assertTrue(router.open(null, "/user/detail/42?refer=share"));
        assertEquals(42L, route.params.getLong("id"));
        assertEquals("share", route.params.getString("refer"));
        assertEquals("/user/detail/42?refer=share", route.params.getTag());
        assertFalse(router.open(null, "/user/detail"));
    }

    @Test
    public void commentDetailRedirectsToProductDetail() {
        Recorder product = new Recorder();
        Router.getInstance().addRoute("/picturebook/product/detail/:id", product);
        new GeneralCommentRoutes().run();

        assertTrue(Router.getInstance().open(null, "/generalcomment/detail?commenttype=1&bussid=7"));
        assertEquals(7L, product.params.getLong("id"));
        assertFalse(Router.getInstance().open(null, "/generalcomment/detail?commenttype=2&bussid=7"));
    }
}
