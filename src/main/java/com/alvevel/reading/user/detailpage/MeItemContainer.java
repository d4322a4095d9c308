/*
 * Lays out item views in a fixed-width grid: onMeasure measures every child, records the tallest
 * child of each row in rowHeights and sums those heights plus row gaps into the container height,
 * then onLayout places each child from that stored state. Columns are spread so the first and last
 * sit at the edges, with equal free space between them. addItem and clearItems keep the items list
 * and the child views in step, and setNumColumns asks for a fresh measure and layout pass.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.MeItemData;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

import java.util.ArrayList;

public class MeItemContainer extends ViewGroup {

    /**
     * Fixed cell width in pixels, worked out once from the application context's density; addItem
     * forces it onto every child, and onLayout spreads the columns with it.
     */
    private static final int ITEM_WIDTH = DisplayUtil.dpToPx(110, TalkApplication.getInstance());
    private static final int ROW_SPACING = DisplayUtil.dpToPx(28, TalkApplication.getInstance());

    private int columnCount = 3;
    private ArrayList<MeItemData> items = new ArrayList<>();

    /**
     * One entry per row, holding the tallest child in that row; onMeasure rebuilds it and onLayout
     * reads it through getRowTop.
     */
    private ArrayList<Integer> rowHeights = new ArrayList<>();

    public MeItemContainer(Context context) {
        super(context);
    }

    public MeItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeItemContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Step between column starts: the leftover width is split over the gaps, and one item
        // width is added; e.g. width 1080, ITEM_WIDTH 330, 3 columns gives (1080-990)/2+330 = 375.
        int spacing = (getMeasuredWidth() - columnCount * ITEM_WIDTH) / (columnCount - 1) + ITEM_WIDTH;

        for (int i = 0; i < getChildCount(); i++) {
            // Index 4 with 3 columns sits in column 1, so x = 375 in the example above.
            int x = i % columnCount * spacing;
            int y = getRowTop(i);

            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /**
     * Adds up the heights of every row above the given index, plus one ROW_SPACING after each;
     * e.g. index 7 with 3 columns is row 2, so its top is
     * rowHeights[0]+rowHeights[1]+2*ROW_SPACING, which relies on onMeasure having filled
     * rowHeights.
     */
    private int getRowTop(int index) {
        int row = index / columnCount;
        int rowTop = 0;
        for (int i = 0; i < row; i++) {
            rowTop += rowHeights.get(i) + ROW_SPACING;
        }
        return rowTop;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Rebuilt from scratch on each pass, so a change in child count or columnCount leaves
            // no stale rows behind.
            rowHeights.clear();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int row = i / columnCount;
                // The first child of a new row adds a zero entry, which the max check then raises.
                if (rowHeights.size() <= row) {
                    rowHeights.add(0);
                }

                int curHeight = rowHeights.get(row);
                int childHeight = child.getMeasuredHeight();
                if (childHeight > curHeight) {
                    rowHeights.set(row, childHeight);
                }
            }


            // Gaps fall only between rows, so 5 children in 3 columns make 2 rows and one
            // ROW_SPACING; the width is always taken as the spec size.
            int totalHeight = (rowHeights.size() - 1) * ROW_SPACING;
            for (int i = 0; i < rowHeights.size(); i++) {
                totalHeight += rowHeights.get(i);
            }

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
        }
    }

    /**
     * Takes effect on the next measure and layout pass, which requestLayout schedules.
     */
    public void setNumColumns(int count) {
        columnCount = count;
        requestLayout();
    }

    /**
     * Clears the data list and the child views together, so items stays index-aligned with the
     * children.
     */
    public void clearItems() {
        items.clear();
        removeAllViews();
    }

    public MeItemView addItem(MeItemData data) {
        items.add(data);
        // Inflating with this as parent but not attached gives the view layout params from this
        // container, so the width can be set before addView; the layout root must be a MeItemView
        // or the cast fails.
        MeItemView view = (MeItemView) LayoutInflater.from(getContext()).
                inflate(R.layout.me_item_view, this, false);
        view.getLayoutParams().width = ITEM_WIDTH;
        view.setData(data);
        addView(view);
        return view;
    }
}
