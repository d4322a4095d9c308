/*
 * Inflates the vertical or horizontal header layout into itself and fixes, once in the
 * constructor, the three label strings for a start or an end position. PullRefreshBase drives it
 * through one call per step: onPull turns the arrow while the pull grows, pullToRefresh and
 * releaseToRefresh swap the label, refreshing swaps the arrow for the spinner, and reset restores
 * the starting look.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.resource.R2;

/**
 * The header (or footer) revealed while pulling: an arrow that turns with the pull, a progress
 * spinner while refreshing, and the label for the current state.
 */
class LoadingLayout extends FrameLayout {

    private final ImageView image;
    private final View progress;
    private final TextView label;
    /**
     * String resource ids, not text; the label is set from them with setText(int).
     */
    private final int pullLabel;
    private final int releaseLabel;
    private final int refreshingLabel;

    LoadingLayout(Context context, boolean atEnd, PullToRefreshView.ScrollDirection direction) {
        super(context);
        LayoutInflater.from(context).inflate(direction == PullToRefreshView.ScrollDirection.VERTICAL
                ? R2.Layout2.pull_to_refresh_header_vertical
                : R2.Layout2.pull_to_refresh_header_horizontal, this);
        image = (ImageView) findViewById(R2.Id.pull_to_refresh_image);
        progress = findViewById(R2.Id.pull_to_refresh_progress);
        label = (TextView) findViewById(R2.Id.pull_to_refresh_text);
        // atEnd picks the from_bottom strings, used for the footer.
        pullLabel = atEnd ? R2.String.pull_to_refresh_from_bottom_pull_label : R2.String.pull_to_refresh_pull_label;
        releaseLabel = atEnd ? R2.String.pull_to_refresh_from_bottom_release_label : R2.String.pull_to_refresh_release_label;
        refreshingLabel = atEnd ? R2.String.pull_to_refresh_from_bottom_refreshing_label : R2.String.pull_to_refresh_refreshing_label;
        // Starts in the reset look: pull label, arrow unturned and visible, spinner gone.
        reset();
    }

    void setTextColor(ColorStateList color) {
        label.setTextColor(color);
    }

    /**
     * scale is the pulled distance over the header's size: 1 is the release point.
     */
    void onPull(float scale) {
        // Capped at 1, so the arrow stops after half a turn: scale 0.5 gives 90 degrees, 1.7 gives
        // 180.
        image.setRotation(Math.min(scale, 1f) * 180f);
    }

    void pullToRefresh() {
        label.setText(pullLabel);
    }

    void releaseToRefresh() {
        label.setText(releaseLabel);
    }

    void refreshing() {
        label.setText(refreshingLabel);
        // INVISIBLE rather than GONE keeps the arrow's space in the layout.
        image.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    void reset() {
        label.setText(pullLabel);
        // onPull may have left the arrow turned, so the rotation goes back to 0 here.
        image.setRotation(0f);
        image.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }
}
