/*
 * A single Runnable moves the page and then posts itself again, so one timer loop runs per view.
 * schedule always removes a pending post before posting, which keeps that loop single when
 * attaching, changing the interval and lifting a finger all call it. The touching flag, set from
 * dispatchTouchEvent, only skips the page move; the loop keeps ticking.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that moves to the next page every interval while it is attached, going back to the
 * first after the last. A finger on it holds the pages until it is lifted.
 */
public class AutoScrollViewPager extends ViewPagerFixed {

    private int intervalMs = 3000;
    private boolean touching;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1 && !touching) {
                // Wraps by the page count: with 4 pages, page 3 gives (3+1)%4 = 0, and that jump
                // back to the first page is not animated while the others are.
                int next = (getCurrentItem() + 1) % adapter.getCount();
                setCurrentItem(next, next != 0);
            }
            schedule();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntervalMillSeconds(int ms) {
        intervalMs = ms;
        schedule();
    }

    private void schedule() {
        removeCallbacks(nextPage);
        // With no window token nothing is posted and onAttachedToWindow starts the loop later; an
        // interval of zero or less stops it.
        if (getWindowToken() != null && intervalMs > 0) {
            postDelayed(nextPage, intervalMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            schedule();
        }
        return super.dispatchTouchEvent(ev);
    }
}
