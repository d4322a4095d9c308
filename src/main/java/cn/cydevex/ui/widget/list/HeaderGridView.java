/*
 * Keeps the header containers in a list and, when at least one header exists and an adapter is
 * set, wraps the caller's adapter in HeaderAdapter, which reports the header cells first and
 * shifts every later position back by their number. The caller's adapter is remembered, so a
 * header added after setAdapter triggers the wrapping; once the adapter is wrapped, more headers
 * only notify its observers. FullWidthLayout widens each header's container to the grid's content
 * width, and header rows are told apart from item rows purely by position.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView that takes header views spanning the whole width above the items. Each header fills
 * one row: its first cell holds the header, stretched to the grid's width, and the other cells of
 * the row hold invisible placeholders of the same height.
 */
public class HeaderGridView extends GridView implements SelectableListView {

    /**
     * Holds the FullWidthLayout containers, not the views passed in; HeaderAdapter reads this list
     * on every call, so a header added later changes its counts at once.
     */
    private final ArrayList<View> headerViews = new ArrayList<>();
    /**
     * The adapter exactly as the caller gave it; getAdapter returns the HeaderAdapter instead
     * whenever one was made.
     */
    private ListAdapter originalAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Headers can be added before or after setAdapter; they show in the order added.
     */
    public void addHeaderView(View view) {
        // The container is what the grid places in the header cell; the caller's view is its only
        // child.
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        headerViews.add(container);
        ListAdapter adapter = getAdapter();
        // Already wrapped: the live header list has changed the counts, so observers only need
        // telling. Otherwise re-setting the remembered adapter wraps it now that a header exists;
        // with no adapter yet, the wrapping waits for setAdapter.
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).notifyHeadersChanged();
        } else if (originalAdapter != null) {
            setAdapter(originalAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        // With no headers, or a null adapter, the grid gets the adapter unwrapped and behaves as a
        // plain GridView.
        if (!headerViews.isEmpty() && adapter != null) {
            super.setAdapter(new HeaderAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private int columns() {
        // A count of zero or less falls back to 1, so the header arithmetic never divides by zero
        // and each header still takes at least one cell.
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /**
     * Measured as wide as the grid's content area, whatever the cell width.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's last measured width minus its horizontal padding, e.g. 1080 wide with 16
            // px each side gives 1048; before the grid has a measured width this is 0 or less and
            // the width spec passed in is kept.
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                // Only the size is replaced; the measure mode the grid passed stays.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Puts the header rows before the wrapped adapter's items.
     */
    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        /**
         * Notifies of header changes only; the wrapped adapter's own changes reach observers
         * through its own registration.
         */
        private final DataSetObservable observable = new DataSetObservable();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyHeadersChanged() {
            observable.notifyChanged();
        }

        private int headerCells() {
            // Each header fills a whole row, e.g. 2 headers in a 3-column grid take positions 0 to
            // 5, and the wrapped adapter's item 0 sits at position 6.
            return headerViews.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int adjusted = position - headerCells();
            // Positions in header rows have no item: null here, -1 from getItemId and false from
            // isEnabled.
            return adjusted >= 0 ? adapter.getItem(adjusted) : null;
        }

        @Override
        public long getItemId(int position) {
            int adjusted = position - headerCells();
            return adjusted >= 0 ? adapter.getItemId(adjusted) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = headerCells();
            if (position < headerCells) {
                // position / columns picks the header's row; e.g. with 3 columns position 4 gives
                // header 1, and 4 % 3 = 1 is not the row's first cell, so a placeholder comes
                // back.
                View header = headerViews.get(position / columns());
                if (position % columns() == 0) {
                    return header;
                }
                // The rest of a header row: empty cells as tall as the header.
                View placeholder = convertView != null ? convertView : new View(parent.getContext());
                placeholder.setVisibility(View.INVISIBLE);
                // getHeight is 0 until the header has been laid out, so a placeholder made before
                // then has no minimum height.
                placeholder.setMinimumHeight(header.getHeight());
                return placeholder;
            }
            return adapter.getView(position - headerCells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = headerCells();
            if (position < headerCells) {
                // The header cell uses ITEM_VIEW_TYPE_HEADER_OR_FOOTER, a type the list's recycler
                // does not reuse, so the same container is returned each time; placeholders get
                // the one extra type past the wrapped adapter's own, so any convertView offered
                // for them is an earlier placeholder.
                return position % columns() == 0
                        ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getViewTypeCount();
            }
            return adapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            // One more than the wrapped adapter's types, for the placeholders; the header type is
            // negative and not counted.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEmpty() {
            // Counts header cells, so a grid with headers but no items is not reported empty.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, so the grid asks isEnabled for each position and header
            // cells stay unclickable.
            return headerViews.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int adjusted = position - headerCells();
            return adjusted >= 0 && adapter.isEnabled(adjusted);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registered with both sources, so the grid hears notifyHeadersChanged as well as
            // changes the wrapped adapter reports.
            observable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
