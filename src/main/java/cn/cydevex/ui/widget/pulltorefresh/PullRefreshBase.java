/*
 * Follows one gesture at a time: onInterceptTouchEvent and onTouchEvent record the down position,
 * startDragIfPulled decides when a pull begins, and pullEvent then scrolls this layout by the
 * pulled distance over FRICTION and moves the state between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. setState is the one place that updates the labels, starts animated scrolls
 * and calls the refresh listener. currentMode decides whether the header or the footer takes part.
 * onMeasure sets negative padding so both sit outside the bounds at scroll 0, and their measured
 * sizes give the scroll offsets used while refreshing.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.cydevex.resource.R2;
import cn.cydevex.ui.widget.refresh.RefreshBase;

/**
 * A layout holding a scrollable view T between a header and a footer that sit just outside the
 * visible area. Dragging past the start (or end) of T scrolls the layout to reveal the header (or
 * footer); releasing it once it is fully shown enters the refreshing state and calls the listener,
 * and onRefreshComplete scrolls it back out of sight.
 */
public abstract class PullRefreshBase<T extends View> extends LinearLayout
        implements PullRefreshView, RefreshBase, cn.cydevex.ui.widget.pullrefresh.PullRefreshView {

    /**
     * The refresh callbacks named by where the pull started.
     */
    public interface OnRefreshListener<V extends View> {
        /**
         * Only one listener, of this kind or OnRefreshListener2, is kept at a time; the one called
         * depends on currentMode when the refresh starts.
         */
        void onPullFromStart(PullRefreshBase<V> refreshView);

        void onPullFromEnd(PullRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** Pulled distance per distance shown: the header follows the finger at half speed. */
    static final float FRICTION = 2.0f;
    /**
     * Duration of every animated scroll, back to 0 or to the refreshing position.
     */
    private static final int SMOOTH_SCROLL_MS = 200;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;

    /**
     * Which pulls are allowed; currentMode below records which one is actually in use.
     */
    private Mode mode = Mode.PULL_FROM_START;
    /** The direction of the pull or refresh under way. */
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;

    private final int touchSlop;
    /**
     * lastMotion and initialMotion are along the pull axis, initialMotionOther across it; all
     * three are set at each down.
     */
    private float lastMotion, initialMotion, initialMotionOther;
    private boolean beingDragged;
    /**
     * Kept so that a new animated scroll cancels the one still running.
     */
    private ValueAnimator scrollAnimator;

    private OnRefreshListener<T> refreshListener;
    private OnRefreshListener2<? super PullRefreshBase<T>> refreshListener2;

    public PullRefreshBase(Context context) {
        this(context, null);
    }

    public PullRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollDirection direction = getPullToRefreshScrollDirection();
        // The direction sets both the orientation and which side of each child is sized in the
        // layout params below.
        setOrientation(direction == ScrollDirection.VERTICAL ? VERTICAL : HORIZONTAL);
        // Minimum movement, in pixels, before a move can start a pull.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerLayout = new LoadingLayout(context, false, direction);
        footerLayout = new LoadingLayout(context, true, direction);

        TypedArray a = context.obtainStyledAttributes(attrs, R2.Styleable.PullToRefresh);
        if (a.hasValue(R2.Styleable.PullToRefresh_ptrMode)) {
            mode = Mode.mapIntToValue(a.getInteger(R2.Styleable.PullToRefresh_ptrMode, 0));
        }
        if (a.hasValue(R2.Styleable.PullToRefresh_ptrHeaderBackground)) {
            headerLayout.setBackground(a.getDrawable(R2.Styleable.PullToRefresh_ptrHeaderBackground));
            footerLayout.setBackground(a.getDrawable(R2.Styleable.PullToRefresh_ptrHeaderBackground));
        }
        if (a.hasValue(R2.Styleable.PullToRefresh_ptrHeaderTextColor)) {
            ColorStateList color = a.getColorStateList(R2.Styleable.PullToRefresh_ptrHeaderTextColor);
            headerLayout.setTextColor(color);
            footerLayout.setTextColor(color);
        }
        a.recycle();
        // Any mode other than PULL_FROM_END starts pointing at the header.
        currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;

        // Called while this constructor runs, so a subclass's own field initializers have not yet
        // run when it is called.
        refreshableView = createRefreshableView(context, attrs);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        boolean vertical = direction == ScrollDirection.VERTICAL;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        addView(headerLayout, vertical ? new LayoutParams(match, wrap) : new LayoutParams(wrap, match));
        // Width or height 0 with weight 1 gives the wrapper all space left after header and
        // footer; with the negative padding from onMeasure that is this view's whole size, e.g. a
        // 1600 px view with a 120 px header and footer.
        addView(wrapper, vertical ? new LayoutParams(match, 0, 1f) : new LayoutParams(0, match, 1f));
        addView(footerLayout, vertical ? new LayoutParams(match, wrap) : new LayoutParams(wrap, match));
    }

    /**
     * Makes the view that scrolls inside, from the attributes this view was inflated with.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when T is scrolled to its start, so a further pull reveals the header.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * True when T is scrolled to its end, so a further pull reveals the footer.
     */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        // During a refresh currentMode is left alone, so the layout shown and the offset scrolled
        // back from still match the refresh under way.
        if (!isRefreshing()) {
            currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        }
    }

    /**
     * Replaces any listener set before, of either kind.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
        refreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<? super PullRefreshBase<T>> listener) {
        refreshListener2 = listener;
        refreshListener = null;
    }

    @Override
    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    @Override
    public void setRefreshing() {
        // A second call while refreshing neither restarts the scroll nor calls the listener again.
        if (isRefreshing()) {
            return;
        }
        // A refresh started from code always uses the header and the start callback.
        currentMode = Mode.PULL_FROM_START;
        setState(State.REFRESHING);
    }

    @Override
    public void onRefreshComplete() {
        if (isRefreshing()) {
            // Ignored when no refresh is under way, so a late or repeated call does not scroll.
            setState(State.RESET);
        }
    }

    private boolean isVertical() {
        return getPullToRefreshScrollDirection() == ScrollDirection.VERTICAL;
    }

    private LoadingLayout currentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                // Clearing the drag flag here also drops a gesture still in progress.
                beingDragged = false;
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING:
                currentLayout().refreshing();
                // The header is revealed by negative scroll and the footer by positive, so this
                // parks the layout fully open; the listener is called right after the animation
                // starts, not when it ends.
                smoothScrollTo(currentMode == Mode.PULL_FROM_END ? footerSize() : -headerSize());
                callRefreshListener();
                break;
        }
    }

    private void callRefreshListener() {
        boolean fromEnd = currentMode == Mode.PULL_FROM_END;
        if (refreshListener != null) {
            if (fromEnd) {
                refreshListener.onPullFromEnd(this);
            } else {
                refreshListener.onPullFromStart(this);
            }
        } else if (refreshListener2 != null) {
            if (fromEnd) {
                refreshListener2.onPullUpToRefresh(this);
            } else {
                refreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    private int headerSize() {
        // Measured sizes are 0 until the first measure pass, so a refresh started before that
        // scrolls nowhere.
        return isVertical() ? headerLayout.getMeasuredHeight() : headerLayout.getMeasuredWidth();
    }

    private int footerSize() {
        return isVertical() ? footerLayout.getMeasuredHeight() : footerLayout.getMeasuredWidth();
    }

    /**
     * Pads the header and footer out of sight, so that at scroll 0 only T shows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED along the pull axis lets header and footer take their natural size, which
        // becomes the padding and later the release point.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (isVertical()) {
            headerLayout.measure(widthMeasureSpec, unspecified);
            footerLayout.measure(widthMeasureSpec, unspecified);
            int top = -headerLayout.getMeasuredHeight();
            int bottom = -footerLayout.getMeasuredHeight();
            // Padding is set only when it differs, e.g. a 120 px header gives top padding -120 on
            // every pass but only one change.
            if (getPaddingTop() != top || getPaddingBottom() != bottom) {
                setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
            }
        } else {
            headerLayout.measure(unspecified, heightMeasureSpec);
            footerLayout.measure(unspecified, heightMeasureSpec);
            int left = -headerLayout.getMeasuredWidth();
            int right = -footerLayout.getMeasuredWidth();
            if (getPaddingLeft() != left || getPaddingRight() != right) {
                setPadding(left, getPaddingTop(), right, getPaddingBottom());
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean isPullEnabled() {
        return mode.permitsPullFromStart() || mode.permitsPullFromEnd();
    }

    private float motion(MotionEvent event) {
        return isVertical() ? event.getY() : event.getX();
    }

    private float motionOther(MotionEvent event) {
        return isVertical() ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing no touch is taken, so T scrolls normally.
        if (!isPullEnabled() || isRefreshing()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            beingDragged = false;
            return false;
        }
        // Once a drag has started, every later event is intercepted and goes to onTouchEvent.
        if (action != MotionEvent.ACTION_DOWN && beingDragged) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            startDragIfPulled(event);
        }
        return beingDragged;
    }

    private void onDown(MotionEvent event) {
        lastMotion = initialMotion = motion(event);
        initialMotionOther = motionOther(event);
        beingDragged = false;
    }

    /**
     * A move beyond the touch slop, mostly along the pull direction, towards the start while T is
     * at its start (or towards the end while T is at its end) starts a pull.
     */
    private void startDragIfPulled(MotionEvent event) {
        // diff is measured from lastMotion, which is still the down position until a drag starts;
        // otherDiff is measured from the down position.
        float diff = motion(event) - lastMotion;
        float otherDiff = Math.abs(motionOther(event) - initialMotionOther);
        if (Math.abs(diff) > touchSlop && Math.abs(diff) > otherDiff) {
            // A positive diff means the finger moved down or right, towards the start.
            if (diff >= 1f && mode.permitsPullFromStart() && isReadyForPullStart()) {
                // Only lastMotion moves here; initialMotion stays at the down point, so pullEvent
                // counts the slop distance too: down at y 100, slop 16, drag starting at 120 gives
                // scroll (100 - 120) / 2 = -10.
                lastMotion = motion(event);
                beingDragged = true;
                currentMode = Mode.PULL_FROM_START;
            } else if (diff <= -1f && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                lastMotion = motion(event);
                beingDragged = true;
                currentMode = Mode.PULL_FROM_END;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled() || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when T does not take the touch (e.g. it is empty): the pull is then
                // followed here from the start.
                onDown(event);
                // Returning true at down makes the later events of this gesture come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    startDragIfPulled(event);
                }
                if (beingDragged) {
                    lastMotion = motion(event);
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    beingDragged = false;
                    // Only a release past the full header (footer) size starts a refresh; a
                    // shorter pull, or a cancel before that point, scrolls back.
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Follows the finger at 1/FRICTION and switches between the pull and release labels at the
     * header's (footer's) full size.
     */
    private void pullEvent() {
        int newScroll;
        int itemSize;
        if (currentMode == Mode.PULL_FROM_END) {
            // Pulling from the end counts only movement towards the end; moving back past the down
            // point clamps to 0 instead of revealing the header.
            newScroll = Math.round(Math.max(initialMotion - lastMotion, 0) / FRICTION);
            itemSize = footerSize();
        } else {
            newScroll = Math.round(Math.min(initialMotion - lastMotion, 0) / FRICTION);
            itemSize = headerSize();
        }
        setHeaderScroll(newScroll);
        // A zero scroll or a header not yet measured leaves the arrow and state untouched.
        if (newScroll != 0 && itemSize > 0) {
            currentLayout().onPull(Math.abs(newScroll) / (float) itemSize);
            // Up to the full size is PULL_TO_REFRESH, beyond it RELEASE_TO_REFRESH: with a 120 px
            // header, a 250 px finger move gives scroll -125 and so release.
            if (itemSize >= Math.abs(newScroll)) {
                // The state checks keep labels from being reset on every move.
                if (state != State.PULL_TO_REFRESH) {
                    setState(State.PULL_TO_REFRESH);
                }
            } else if (state != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    /**
     * Negative values reveal the header, positive ones the footer; at most half the view's size.
     */
    private void setHeaderScroll(int value) {
        // The limit is this view's size over FRICTION, e.g. 800 for a 1600 px tall view; both drag
        // and animation go through this clamp.
        int max = Math.round((isVertical() ? getHeight() : getWidth()) / FRICTION);
        value = Math.max(-max, Math.min(max, value));
        if (isVertical()) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    private void smoothScrollTo(int value) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        int from = isVertical() ? getScrollY() : getScrollX();
        // A scroll already at the target starts no animation, which also covers the 0 reached
        // before the first measure.
        if (from == value) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(from, value);
        scrollAnimator.setDuration(SMOOTH_SCROLL_MS);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderScroll((Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }
}
