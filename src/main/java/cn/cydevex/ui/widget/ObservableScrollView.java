/*
 * The ScrollView's own onScrollChanged hook is overridden to forward each position change to the
 * one listener field. Implementers of ScrollViewListener write only onScrollChanged; its default
 * onScrolled routes the report there.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position changes to one listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    /**
     * The same report under the name onScrollChanged.
     */
    public interface ScrollViewListener extends ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        @Override
        default void onScrolled(int l, int t, int oldl, int oldt) {
            onScrollChanged(l, t, oldl, oldt);
        }
    }

    private ScrollListener listener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the listener; null stops the reports.
     */
    public void setScrollViewListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the change first; the listener then gets the new left and top
        // with the old ones, all in pixels of scroll offset.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrolled(l, t, oldl, oldt);
        }
    }
}
