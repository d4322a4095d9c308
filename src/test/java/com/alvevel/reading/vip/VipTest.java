/*
 * Exercises the VIP screens for a user who is not VIP. Payments start from the page's bottom
 * action through the pay sheet (the pay helper), and each attempt is checked against the server's
 * orders through ServerState. Whether a user is VIP is taken only from the page text or from the
 * self profile reloaded from the server, so marking an order paid on the server still leaves the
 * user not VIP. Exchange codes are checked both on the page and by the server, and a topic lists
 * its books with the offer to become VIP.
 */
package com.alvevel.reading.vip;

import static com.alvevel.reading.app.AppSession.shown;
import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.vip.ui.VipBookTopicListActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.vip.model.VipPageInfo;
import com.alvevel.reading.vip.pay.ui.QrPayDlg;
import com.alvevel.reading.vip.ui.VGVipPay;
import com.alvevel.reading.vip.ui.VipExchangeActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;

/** The VIP page: paying through the stand-ins never makes anyone VIP; exchange codes are checked; VIP topics. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void theVipBooksBarOpensTheCentreWithTheSeededEquitiesAndPrices() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity host = app.host();
        VipBookTopicListActivity.startTopicList(host);
        Activity topics = app.openNext(host);
        // The topic list's VIP bar must be visible before it is tapped to open the centre.
        waitFor(() -> topics.findViewById(R.id.vgVipAction).isShown());
        topics.findViewById(R.id.vgVipAction).performClick();
        Activity page = app.openNext(topics);

        // the equities' list scrolls inside the page: both are its rows, the first one shown
        ListView equities = page.findViewById(R.id.lvItems);
        // Both equity rows and the life card's ¥299 price must be present before the checks, as
        // signs that the page has loaded.
        waitFor(() -> equities.getCount() == 2 && shown(page, "¥299"));
        assertEquals("Smart correction", ((VipPageInfo) equities.getItemAtPosition(1)).getBigTitle());
        assertTrue(shown(page, "All picture books"));
        assertTrue(shown(page, "¥99"));
        // the year card picked: its price is the one paid, the life card keeps showing its own
        page.findViewById(R.id.vgYearPay).performClick();
        waitFor(() -> shown(page, page.getString(R.string.vip_desc_banner)));
        page.findViewById(R.id.vgYearPay).performClick();
        VGVipPay sheet = AppSession.find(page, VGVipPay.class);
        // The confirm label must equal the pay format filled with ¥ and the year price 99.
        assertEquals(page.getString(R.string.vip_pay_confirm, "¥", "99"),
                ((TextView) sheet.findViewById(R.id.tvPayConfirm)).getText().toString());
        // The life card still shows its own price.
        assertTrue(shown(page, "¥299"));
    }

    @Test
    public void anAlipayPaymentTheUserLeavesIsReportedFailedAndTheUserStaysNotVip() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        // lastOrder returns the id of the user's last order in the store, 0 for none; a changed
        // value after paying shows an order was made even though payment failed.
        long lastOrder = ServerState.lastOrder(lily);
        VipProfileActivity page = openVipPage();
        pay(page, R.id.vgAliPay);
        // Leaving Alipay ends in the pay error toast.
        waitFor(() -> page.getString(R.string.vip_pay_error).equals(ShadowToast.getTextOfLatestToast()));

        assertNotEquals(lastOrder, ServerState.lastOrder(lily));
        assertTrue(shown(page, page.getString(R.string.vip_is_not_vip)));
    }

    /** WeChat is not on the device: the order's code is shown to scan, and closing it finds it unpaid. */
    @Test
    public void aWeChatOrderPaidByItsCodeStaysUnpaidWhenTheCodeIsClosed() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        long lastOrder = ServerState.lastOrder(lily);
        VipProfileActivity page = openVipPage();
        pay(page, R.id.vgWxPay);
        // The code dialog appearing shows the order took the scan-to-pay path.
        waitFor(() -> AppSession.find(page, QrPayDlg.class) != null);
        assertNotEquals(lastOrder, ServerState.lastOrder(lily));

        AppSession.find(page, QrPayDlg.class).findViewById(R.id.img_close).performClick();
        // Closing the code dialog ends in the toast text compared here, and the page still says
        // not VIP.
        waitFor(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(page, page.getString(R.string.vip_is_not_vip)));
    }

    /** The paid branch: only the server's check counts, and the page then reloads what the server says. */
    @Test
    public void anOrderTheServerCallsPaidIsReportedAndThePageReloadsFromTheServer() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        VipProfileActivity page = openVipPage();
        pay(page, R.id.vgAliPay);
        // The Alipay attempt first fails as in the test above, leaving an order whose id can be
        // marked.
        waitFor(() -> page.getString(R.string.vip_pay_error).equals(ShadowToast.getTextOfLatestToast()));
        // markPaid only adds the id to the store's paid orders and changes no user, so the profile
        // reloaded below still reports not VIP.
        ServerState.markPaid(ServerState.lastOrder(lily));

        // The message handler is called directly on the page with type 5015 and an empty body; the
        // test then expects RESULT_OK and a reloaded self profile.
        page.onMessage(5015, new JSONObject());
        waitFor(() -> shadowOf(page).getResultCode() == Activity.RESULT_OK);
        waitFor(() -> SelfProfileManager.getInstance().getProfile() != null);
        assertFalse(SelfProfileManager.getInstance().isVip());
    }

    @Test
    public void anExchangeCodeIsCheckedByTheServerAndAnInvalidOneRefused() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity host = app.host();
        VipExchangeActivity.openExchangePage(host, 0);
        Activity exchange = app.openNext(host);

        exchange.findViewById(R.id.tvConfirm).performClick();
        // The empty-code toast is checked right after the tap, with no wait, so it comes from the
        // page before any request.
        assertEquals(exchange.getString(R.string.vip_code_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) exchange.findViewById(R.id.etCode)).setText("READ2024");
        exchange.findViewById(R.id.tvConfirm).performClick();
        // A non-empty code goes to the server, whose refusal shows as the error toast, and the
        // page stays open.
        waitFor(() -> exchange.getString(R.string.vip_exchange_code_err).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(exchange.isFinishing());
    }

    @Test
    public void aTopicListsItsBooksToAUserWhoIsNotVipWithTheOfferToBecomeOne() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity host = app.host();
        Router.getInstance().open(host, "/picturebook/vip/list/1");
        Activity topic = app.openNext(host);
        // The books sit in the GridView inside the QueryGridView.
        GridView grid = (GridView) ((QueryGridView) topic.findViewById(R.id.qvBooks)).getRefreshableView();
        waitFor(() -> shown(topic, "First books-Level 1") && !titles(grid).isEmpty());

        // Exactly these two titles, in this order.
        assertEquals(Arrays.asList("My Cat", "The Ball"), titles(grid));
        assertTrue(topic.findViewById(R.id.vgVipAction).isShown());
    }

    /**
     * Collects book titles from the grid's adapter in position order, skipping items that are not
     * BookInfo; a null adapter gives an empty list, which the topic test's wait treats as not
     * loaded yet.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof BookInfo) {
                titles.add(((BookInfo) grid.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private VipProfileActivity openVipPage() throws Exception {
        Activity host = app.host();
        // The centre is opened with the arguments 1 and 0.
        VipProfileActivity.openMembershipCenter(host, 1, 0);
        VipProfileActivity page = (VipProfileActivity) app.openNext(host);
        // Waits until the page shows it is not VIP and its bottom action can be tapped.
        waitFor(() -> shown(page, page.getString(R.string.vip_is_not_vip)) && page.findViewById(R.id.vgVipAction).isShown());
        return page;
    }

    /** The bottom "become VIP" action opens the pay sheet; the user picks a way to pay and confirms. */
    private static void pay(VipProfileActivity page, int payWay) {
        // Nothing here waits: the sheet must be present right after the action tap, and each
        // caller waits for the result of confirming.
        page.findViewById(R.id.vgVipAction).performClick();
        VGVipPay sheet = AppSession.find(page, VGVipPay.class);
        sheet.findViewById(payWay).performClick();
        sheet.findViewById(R.id.tvPayConfirm).performClick();
    }
}
