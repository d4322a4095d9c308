/*
 * Exercises SDAlertDlg, XCEditSheet and LoadingDialog, which draw into the activity's own content
 * container. Each test gets a new activity. alertShown looks for the alert's root view under
 * android.R.id.content to tell whether the alert is still attached. The shared recorder appends
 * each SDAlertDlg outcome to results, so their order shows which action produced each value.
 */
package cn.cydevex.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cydevex.resource.R2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InWindowDialogsTest {

    private Activity activity;
    /**
     * Holds true for confirm and false for cancel or a back press, in the order received.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final SDAlertDlg.OnResultListener recorder = new SDAlertDlg.OnResultListener() {
        @Override
        public void onResult(boolean confirm) {
            results.add(confirm);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private boolean alertShown() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Returns false once the alert has taken its view out of the content container.
        return content.findViewById(R2.Id.view_alert_dlg) != null;
    }

    @Test
    public void alertReportsConfirmAndCancelAndCloses() {
        SDAlertDlg dlg = SDAlertDlg.show("Delete?", activity, recorder);
        assertNotNull(dlg);
        // Confirm reports true and also removes the alert.
        dlg.findViewById(R2.Id.bnConfirm).performClick();
        assertFalse(alertShown());

        // The overload with two texts adds a title. Cancel reports false and closes the alert just
        // the same.
        SDAlertDlg.show("Title", "Delete?", activity, recorder).findViewById(R2.Id.bnCancel).performClick();
        assertEquals(Arrays.asList(true, false), results);
        assertFalse(alertShown());
    }

    @Test
    public void backPressCancelsUnlessNotCancelable() {
        // With no alert shown, the back press is left for the activity.
        assertFalse(SDAlertDlg.onBackPressed(activity));

        SDAlertDlg.show("Leave?", activity, recorder);
        // A cancelable alert consumes the back press, reports false and closes.
        assertTrue(SDAlertDlg.onBackPressed(activity));
        assertEquals(Arrays.asList(false), results);
        assertFalse(alertShown());

        SDAlertDlg dlg = SDAlertDlg.show("Failed", activity, recorder);
        dlg.setCancelable(false);
        dlg.setMode(SDAlertDlg.MODE_CONFIRM_ONLY);
        // Confirm-only mode hides the cancel button.
        assertEquals(View.GONE, dlg.findViewById(R2.Id.bnCancel).getVisibility());
        // A non-cancelable alert still consumes back, so the activity would not handle it. The
        // alert stays shown and adds no result, so results keeps its single entry.
        assertTrue(SDAlertDlg.onBackPressed(activity));
        assertTrue(alertShown());
        assertEquals(1, results.size());
    }

    @Test
    public void aliasListenersReceiveTheResult() {
        final boolean[] clicked = new boolean[1];
        // show also accepts OnAlertDlgClicked in place of OnResultListener, and it receives the
        // same confirm flag.
        SDAlertDlg.show("Delete?", activity, new SDAlertDlg.OnAlertDlgClicked() {
            @Override
            public void onAlertDlgClicked(boolean confirm) {
                clicked[0] = confirm;
            }
        }).findViewById(R2.Id.bnConfirm).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void editSheetHandsOverThePickedIdAndCloses() {
        final int[] picked = {-1};
        List<XCEditSheet.EditItem> items = Arrays.asList(
                new XCEditSheet.EditItem(2, "Pin"), new XCEditSheet.EditItem(1, "Delete"));
        XCEditSheet sheet = XCEditSheet.show(activity, null, items, new XCEditSheet.OnItemSelectedListener() {
            @Override
            public void onEditItemSelected(int id) {
                picked[0] = id;
            }
        });
        assertTrue(XCEditSheet.isShowing(activity));
        ViewGroup container = (ViewGroup) sheet.findViewById(R2.Id.vgActionContainer);
        container.getChildAt(1).performClick();
        assertEquals(1, picked[0]);
        assertFalse(XCEditSheet.isShowing(activity));
        // Once the sheet has closed, it no longer consumes the back press.
        assertFalse(XCEditSheet.onBackPressed(activity));
    }

    @Test
    public void loadingDialogShowsOnceAndDismisses() {
        LoadingDialog.show(activity);
        // A second show while one is up adds no view, so the otherwise empty content holds exactly
        // one child.
        LoadingDialog.show(activity, "Uploading");
        assertTrue(LoadingDialog.isShowing(activity));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        LoadingDialog.dismiss(activity);
        assertFalse(LoadingDialog.isShowing(activity));
    }
}
