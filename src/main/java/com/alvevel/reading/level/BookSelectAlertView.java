/*
 * Shows the book filter choices as a popup laid over the activity's whole window, with its box
 * placed under a given anchor view. show measures the anchor; the popup is then inflated into the
 * decor view, marks the current filter and fades in. Choosing an item reports the filter to the
 * listener and dismisses the popup, and touching anywhere else also dismisses it. Dismissal calls
 * onDismiss at once, fades out and then removes the view from its parent, guarded so it runs only
 * once.
 */
package com.alvevel.reading.level;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class BookSelectAlertView extends FrameLayout {

    private TextView tvTotal;
    private TextView tvUnread;
    private TextView tvUnrecorded;
    /**
     * Kept from the constructor for the getString calls that build the filter strings compared and
     * reported here.
     */
    private final Context context;
    private ViewGroup container;
    private BookSelectAlertView.OnBookSelectListener listener;
    private boolean dismissing = false;

    public static void show(Activity activity, String filter, BookSelectAlertView.OnBookSelectListener listener, View view) {
        int[] locations = new int[2];
        view.getLocationInWindow(locations);
        int x = locations[0];
        int y = locations[1];
        int centerX = x + view.getWidth() / 2;
        // The anchor is the horizontal centre of the view, 20 pixels above its bottom edge. For
        // example, a 200 × 80 view at (600, 100) gives the point (700, 160).
        int bottomY = y + view.getHeight() - 20;
        showAtPoint(activity, filter, listener, new Point(centerX, bottomY));
    }

    private static void showAtPoint(Activity activity, String filter, BookSelectAlertView.OnBookSelectListener listener, Point point) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor is passed only for layout params and the view is not attached here, so the
        // addView below attaches it once.
        BookSelectAlertView view = (BookSelectAlertView) inflater.inflate(R.layout.view_alert_book_select, decor, false);

        // The selection is set before the fade-in, so the popup never appears with a stale mark.
        view.updateSelection(filter);
        view.setListener(listener);
        view.setAlpha(0.0f);
        // Relies on container, which onFinishInflate has already found during inflation.
        view.setTrianglePosition(point);
        decor.addView(view);
        view.animate().alpha(1.0f).setDuration(400).start();
    }

    public BookSelectAlertView(Context context) {
        super(context);
        this.context = context;
    }

    public BookSelectAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BookSelectAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @TargetApi(21)
    public BookSelectAlertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvTotal = (TextView) findViewById(R.id.tv_total);
        tvUnread = (TextView) findViewById(R.id.tv_unread);
        tvUnrecorded = (TextView) findViewById(R.id.tv_unrecorded);
        container = (ViewGroup) findViewById(R.id.vgContainer);

        bindClickListeners();
    }

    private void bindClickListeners() {
        tvTotal.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    // The listener hears the choice before dismiss runs, so onFilterSelected comes
                    // ahead of onDismiss.
                    listener.onFilterSelected(context.getString(R.string.all));
                }
                dismiss();
            }
        });

        tvUnread.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onFilterSelected(context.getString(R.string.read_unread));
                }
                dismiss();
            }
        });

        tvUnrecorded.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onFilterSelected(context.getString(R.string.read_unrecorded));
                }
                dismiss();
            }
        });
    }

    private void updateSelection(String filter) {
        // A null filter leaves the marks unchanged; a string matching none of the three clears all
        // three marks.
        if (filter != null) {
            tvTotal.setSelected(false);
            tvUnread.setSelected(false);
            tvUnrecorded.setSelected(false);
            if (filter.equals(context.getString(R.string.all))) {
                tvTotal.setSelected(true);
            } else if (filter.equals(context.getString(R.string.read_unread))) {
                tvUnread.setSelected(true);
            } else if (filter.equals(context.getString(R.string.read_unrecorded))) {
                tvUnrecorded.setSelected(true);
            }
        }
    }

    private void setTrianglePosition(Point point) {
        Context context = getContext();
        Drawable icon = getResources().getDrawable(R.drawable.icon_triangle_top_white);
        int iconCenter = icon.getIntrinsicWidth() / 2;
        // The right margin is taken from the anchor x, half the arrow icon's width and a 25 dp
        // inset. For example, a 1080 window, point.x 700, a 30-pixel icon and 25 dp = 75 pixels
        // give 1080 - 700 - 15 - 75 = 290.
        int right = DisplayUtil.getWindowWidth(context) - point.x - iconCenter - DisplayUtil.dpToPx(25.0F, context);
        int top = point.y;
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        params.rightMargin = right;
        params.topMargin = top;
        container.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by the items reach the root and dismiss the popup; returning true
        // keeps them from reaching the views underneath.
        dismiss();
        return true;
    }

    private void dismiss() {
        // dismissing is never reset, because the view is removed after the fade and each show
        // builds a new one.
        if (dismissing) {
            return;
        }
        dismissing = true;
        if (listener != null) {
            // onDismiss runs at the start of the 300 ms fade, not after removal.
            listener.onDismiss();
        }
        animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup parent = (ViewGroup) getParent();
                // The parent check covers a view that has already been detached.
                if (parent != null) {
                    parent.removeView(BookSelectAlertView.this);
                }
            }
        }).start();
    }

    private void setListener(BookSelectAlertView.OnBookSelectListener listener) {
        this.listener = listener;
    }

    public interface OnBookSelectListener {
        void onFilterSelected(String filter);
        void onDismiss();
    }
}
