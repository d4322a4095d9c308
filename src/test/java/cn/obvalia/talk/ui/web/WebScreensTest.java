/*
 * Tests the in-app web view under Robolectric, reaching it through the Router. A page is opened
 * from a host activity by the /web route, with the page URL encoded as a query parameter. The
 * page's JavaScript calls are reproduced by finding the object registered as PalfishBridgeAndroid
 * on the shadow WebView and invoking its call method by reflection with a JSON string. Answers the
 * bridge sends back are read as the last JavaScript the shadow evaluated.
 */
package cn.obvalia.talk.ui.web;

import static cn.obvalia.talk.ui.Screens.logIn;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.alvevel.reading.app.TestApplication;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser opened by its route, and its JS bridge as a page of the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * An asset page; the tests check only its URL, as the shadow WebView records what was loaded.
     */
    private static final String PAGE = "file:///android_asset/web/class.html";

    @Rule
    public final Screens screens = new Screens();

    private WebViewActivity openPage() throws Exception {
        Activity banner = screens.host();
        // The URL is encoded so that its own colons and slashes stay inside the url parameter;
        // open returning false fails the test at once.
        assertTrue(Router.getInstance().open(banner, "/web?url=" + URLEncoder.encode(PAGE, "utf-8")));
        WebViewActivity web = screens.follow(banner, WebViewActivity.class);
        // The shadow records the last loaded URL, which shows that the route's url parameter was
        // decoded and loaded unchanged.
        assertEquals(PAGE, shadowOf((WebView) web.findViewById(R.id.wvWebPage)).getLastLoadedUrl());
        return web;
    }

    /** What the page's script does: PalfishBridgeAndroid.call(json). */
    private static void callBridge(WebViewActivity web, String json) throws Exception {
        // The bridge is whatever object the activity registered under that name, so it is handled
        // as a plain Object.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.wvWebPage)).getJavascriptInterface("PalfishBridgeAndroid");
        Method call = bridge.getClass().getMethod("call", String.class);
        // setAccessible lets invoke run even if the bridge's class is not public.
        call.setAccessible(true);
        call.invoke(bridge, json);
        // Screens.idle runs what the call posted, so a screen it starts can be followed straight
        // afterwards.
        Screens.idle();
    }

    @Test
    public void aPageOpensAnAppRouteThroughTheBridge() throws Exception {
        WebViewActivity web = openPage();
        // A navigator/open call with an app route; the group id in the path must reach the opened
        // screen as dialog_id.
        callBridge(web, "{\"callId\":\"1\",\"module\":\"navigator\",\"method\":\"open\","
                + "\"param\":{\"url\":\"/im/group/apply/5002\"}}");

        GroupApplyActivity page = screens.follow(web, GroupApplyActivity.class);
        // The default of 0 makes a missing extra fail the comparison instead of throwing.
        assertEquals(5002, page.getIntent().getLongExtra("dialog_id", 0));
    }

    @Test
    public void aMiniProgramSharedToTheAppsFriendsTakesThePagesCard() throws Exception {
        logIn("13800000001", "lily1234");
        WebViewActivity web = openPage();
        // The server's port is read at run time, so the image URL is built from it.
        String picture = "http://127.0.0.1:" + TestApplication.server().port() + "/res/b1cover.jpg";
        // The call carries a mini-program id, path and image, but the assertion below checks only
        // that the page title reached the card.
        callBridge(web, "{\"callId\":\"8\",\"module\":\"social\",\"method\":\"share\",\"param\":{\"prompt\":true,\"channel\":7,"
                + "\"title\":\"Class 1A\",\"url\":\"http://x\",\"miniprogram_id\":\"gh_123\","
                + "\"miniprogram_path\":\"pages/index\",\"miniprogram_image\":\"" + picture + "\"}}");

        PalFishShareActivity share = screens.follow(web, PalFishShareActivity.class);
        // The card is read from the share screen's launching intent under "object".
        ShareItem card = (ShareItem) share.getIntent().getSerializableExtra("object");
        assertTrue(card.getContent(), card.getContent().contains("Class 1A"));
    }

    @Test
    public void anOfflinePackageIsInstalledFromTheServerAndItsPageOpens() throws Exception {
        Activity banner = screens.host();
        // The route's return value is not checked; the test name says the package is installed
        // from the server before the page opens.
        Router.getInstance().open(banner, "/offline_web?file=homework");

        WebViewActivity web = screens.follow(banner, WebViewActivity.class);
        String page = shadowOf((WebView) web.findViewById(R.id.wvWebPage)).getLastLoadedUrl();
        // The loaded URL is a local file inside the installed package, not a server URL.
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/package/homework/index.html"));
        // Reading that file shows the package was unpacked with its content.
        assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(page))), "utf-8").contains("<h1>Homework</h1>"));
    }

    @Test
    public void aPagePostsToTheApiThroughTheBridgeAndGetsTheAnswer() throws Exception {
        logIn("13800000001", "lily1234");
        WebViewActivity web = openPage();
        // An http/post call, in which the page asks the app to post the inner param object to the
        // API path.
        callBridge(web, "{\"callId\":\"7\",\"module\":\"http\",\"method\":\"post\","
                + "\"param\":{\"url\":\"/account/userinfo\",\"param\":{\"owner\":1003}}}");

        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.wvWebPage));
        // The answer comes back later, so waitFor polls the last evaluated script until the
        // expected name appears in it.
        waitFor(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains("Ms. Wang"));
        // The answer goes back through PalfishBridgeWeb.response and carries the callId "7", which
        // lets the page match it to its call.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().startsWith("PalfishBridgeWeb.response("));
        assertTrue(page.getLastEvaluatedJavascript().contains("\"7\""));
    }
}
