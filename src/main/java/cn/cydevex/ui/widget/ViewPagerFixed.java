package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that ignores the "pointerIndex out of range" errors multi-touch gestures on zoomable
 * pages can raise, and whose page-change scroll duration can be set.
 */
public class ViewPagerFixed extends ViewPager {

    private double scrollDurationFactor = 1;
    private int customScrollDuration;
    private boolean scrollerInstalled;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Multiplies the duration of every page-change scroll, e.g. 2 makes them twice as slow.
     */
    public void setScrollDurationFactor(double factor) {
        scrollDurationFactor = factor;
        installScroller();
    }

    /**
     * A fixed duration in ms for every page-change scroll; it takes precedence over the factor.
     * 0 or less goes back to the factor.
     */
    public void setCustomizeScrollDuration(int durationMs) {
        customScrollDuration = durationMs;
        installScroller();
    }

    /**
     * ViewPager keeps its Scroller in a private field; it is replaced once by one that rescales
     * the durations ViewPager asks for.
     */
    private void installScroller() {
        if (scrollerInstalled) {
            return;
        }
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new DurationScroller(getContext()));
            scrollerInstalled = true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private class DurationScroller extends Scroller {
        DurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            int scaled = customScrollDuration > 0 ? customScrollDuration : (int) (duration * scrollDurationFactor);
            super.startScroll(startX, startY, dx, dy, scaled);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
