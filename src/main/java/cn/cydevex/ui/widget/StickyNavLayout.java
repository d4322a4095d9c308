package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import cn.cydevex.resource.R2;

/**
 * A vertical layout of a top view, a navigation bar (the indicator) and the content (usually a
 * ViewPager). Scrolling up first slides the top view out until the navigation bar sticks at the
 * top; only then does the content's inner scroll view (id id_stickynavlayout_innerscrollview)
 * scroll. Scrolling down brings the top view back once the inner view is at its top.
 */
public class StickyNavLayout extends LinearLayout {

    public interface ScrollChangeListener {
        void onScrollChange(int l, int t, int oldl, int oldt);
    }

    private View topView;
    private View navView;
    private View contentView;
    private int topViewHeight;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;
    private boolean dragging;

    private ScrollChangeListener scrollChangeListener;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = findViewById(R2.Id.id_stickynavlayout_topview);
        navView = findViewById(R2.Id.id_stickynavlayout_indicator);
        contentView = findViewById(R2.Id.id_stickynavlayout_viewpager);
    }

    public void setScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    /**
     * Measures again after the top view's content changed; the scroll is kept within the new
     * top view height.
     */
    public void refreshLayout() {
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, getScrollY());
            }
        });
    }

    public void refresh() {
        refreshLayout();
    }

    /**
     * Shows the top view fully again and measures anew.
     */
    public void reset() {
        scroller.forceFinished(true);
        scrollTo(0, 0);
        refreshLayout();
    }

    /**
     * The content gets the whole height below the navigation bar, so once the top view is out of
     * sight, navigation bar and content fill this layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentView == null) {
            return;
        }
        int navHeight = navView == null ? 0 : navView.getMeasuredHeight();
        int contentHeight = Math.max(0, getMeasuredHeight() - navHeight);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (params.height != contentHeight) {
            params.height = contentHeight;
            contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        topViewHeight = topView == null ? 0 : topView.getMeasuredHeight();
    }

    private boolean isTopHidden() {
        return getScrollY() >= topViewHeight;
    }

    /**
     * The inner scroll view of the page shown, or of the content when it is not a pager.
     */
    private View findInnerScrollView() {
        if (contentView instanceof ViewPager) {
            ViewPager pager = (ViewPager) contentView;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getLeft() == pager.getScrollX()) {
                    return page.findViewById(R2.Id.id_stickynavlayout_innerscrollview);
                }
            }
            return null;
        }
        return contentView == null ? null : contentView.findViewById(R2.Id.id_stickynavlayout_innerscrollview);
    }

    private boolean isInnerAtTop() {
        View inner = findInnerScrollView();
        return inner == null || !inner.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - lastY;
                if (Math.abs(dy) > touchSlop) {
                    // Up while the top view still shows, or down while it is hidden and the inner
                    // view cannot scroll further up: this layout scrolls, not the content.
                    boolean upWithTop = dy < 0 && !isTopHidden();
                    boolean downToTop = dy > 0 && getScrollY() > 0 && isInnerAtTop();
                    if (upWithTop || downToTop) {
                        dragging = true;
                        lastY = y;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = y - lastY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollBy(0, (int) -dy);
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        scroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, topViewHeight);
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Scrolls only between showing the whole top view (0) and hiding it (its height).
     */
    @Override
    public void scrollTo(int x, int y) {
        y = Math.max(0, Math.min(y, topViewHeight));
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(l, t, oldl, oldt);
        }
    }
}
