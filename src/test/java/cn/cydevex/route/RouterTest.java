/*
 * Checks Router's path matching and the app-wide route table. The first test registers a recording
 * route on a new Router and inspects the Params it receives. The second opens a comment URL on the
 * shared Router.getInstance() and reads the Intent that Robolectric records from the host
 * activity.
 */
package cn.cydevex.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.cydevex.data.Params;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    /**
     * Keeps the Params instead of starting a screen. Returning true reports the URL as handled.
     */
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

        // A null activity works here because Recorder never uses it. ":id" binds the segment 42,
        // read back as a long. The query pair joins the same Params, and the tag keeps the whole
        // URL as opened.
        assertTrue(router.open(null, "/user/detail/42?refer=share"));
        assertEquals(42L, route.params.getLong("id"));
        assertEquals("share", route.params.getString("refer"));
        assertEquals("/user/detail/42?refer=share", route.params.getTag());
        // Without the id segment the pattern does not match, so open returns false.
        assertFalse(router.open(null, "/user/detail"));
    }

    @Test
    public void commentDetailRedirectsToProductDetail() {
        // The app's start registered every route, the comment redirect among them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(Router.getInstance().open(activity, "/generalcomment/detail?commenttype=1&bussid=7"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("product_id", 0));
        // With commenttype 2 the redirect does not apply, and open reports that nothing handled
        // the URL.
        assertFalse(Router.getInstance().open(activity, "/generalcomment/detail?commenttype=2&bussid=7"));
    }
}
