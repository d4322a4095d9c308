/*
 * Drives a PullRefreshListView inside an activity, laid out at 480 by 800 pixels, and counts
 * start-pull and end-pull callbacks in fromStart and fromEnd. drag fakes a finger gesture at x
 * 100: a down, ten even moves and an up. The tests cover manual refresh, the pull distance needed
 * to trigger a refresh, which directions each Mode accepts, the RefreshBase listener accepted by
 * the same setter, and the last-item-visible callback.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.cydevex.ui.widget.refresh.RefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshTest {

    private PullRefreshListView view;
    private int fromStart;
    private int fromEnd;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullRefreshListView(activity);
        activity.setContentView(view);
        // An explicit measure and layout give the list and its header real sizes, which pull
        // distances are judged against.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.setOnRefreshListener(new PullRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullFromStart(PullRefreshBase<ListView> refreshView) {
                fromStart++;
            }

            @Override
            public void onPullFromEnd(PullRefreshBase<ListView> refreshView) {
                fromEnd++;
            }
        });
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Ten equal steps; from 100 to 700, for example, each move advances 60 pixels.
        float step = (toY - fromY) / 10;
        for (int i = 1; i <= 10; i++) {
            // Event times rise by 1 ms per move after the shared down time.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + step * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void manualRefreshCallsTheStartListenerOnceUntilCompleted() {
        view.setMode(PullToRefreshView.Mode.PULL_FROM_END);
        // Even in PULL_FROM_END mode, a manual refresh is reported as a start pull. The second
        // call, made while already refreshing, fires nothing more.
        view.setRefreshing();
        view.setRefreshing();
        assertTrue(view.isRefreshing());
        assertEquals(1, fromStart);
        assertEquals(0, fromEnd);

        view.onRefreshComplete();
        assertFalse(view.isRefreshing());

        final int[] down = new int[1];
        // After the listener is replaced with the RefreshBase interface, the next manual refresh
        // reaches onPullDownToRefresh, and the first listener no longer hears it.
        view.setOnRefreshListener(new RefreshBase.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh(RefreshBase refreshView) {
                down[0]++;
            }

            @Override
            public void onPullUpToRefresh(RefreshBase refreshView) {
            }
        });
        view.setRefreshing();
        assertEquals(1, down[0]);
        assertEquals(1, fromStart);
    }

    @Test
    public void pullPastTheHeaderRefreshesAndShortOrDisallowedPullsDoNot() {
        // A 30-pixel drag falls short of a refresh, while the 600-pixel drag below goes past it.
        drag(100, 130);
        assertFalse(view.isRefreshing());
        assertEquals(0, fromStart);

        drag(100, 700);
        assertTrue(view.isRefreshing());
        assertEquals(1, fromStart);
        view.onRefreshComplete();

        // The mode left by setUp does not accept pulls from the end, so this upward drag counts
        // only after switching to BOTH.
        drag(700, 100);
        assertEquals(0, fromEnd);
        view.setMode(PullToRefreshView.Mode.BOTH);
        drag(700, 100);
        assertEquals(1, fromEnd);
        view.onRefreshComplete();

        // In MANUAL_REFRESH_ONLY a long downward drag starts no refresh, and fromStart stays at 1.
        view.setMode(PullToRefreshView.Mode.MANUAL_REFRESH_ONLY);
        drag(100, 700);
        assertFalse(view.isRefreshing());
        assertEquals(1, fromStart);
    }

    @Test
    public void lastItemListenerFiresWhenScrollingStopsAtTheEnd() {
        final int[] calls = new int[1];
        view.setOnLastItemVisibleListener(new PullRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                calls[0]++;
            }
        });
        ListView list = view.getRefreshableView();
        // First visible 0 with 5 visible out of 20 ends at index 4, far from the end, so going
        // idle fires nothing.
        view.onScroll(list, 0, 5, 20);
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, calls[0]);

        // 15 plus 5 visible reaches the total of 20, so the last item is on screen and the idle
        // state fires the callback once.
        view.onScroll(list, 15, 5, 20);
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, calls[0]);
    }
}
