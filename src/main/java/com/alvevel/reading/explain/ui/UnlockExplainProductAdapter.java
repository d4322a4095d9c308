/*
 * Binds each explain product in a grid to its book cover, sized so that a fixed number of columns
 * fit across the screen. Tapping a cell opens the book's reading pages. Unlike the locked variant,
 * it shows no lock state. The data source must still be an ExplainListModel, because each bind
 * casts it to look the book up by id.
 */
package com.alvevel.reading.explain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.explain.model.ExplainListModel;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

public class UnlockExplainProductAdapter extends DataSourceAdapter<ProductInfo> {
    private int columnCount;
    private int spacing;

    public UnlockExplainProductAdapter(Context context, DataSource<? extends ProductInfo> dataSource,
                                       int columnCount, int spacing) {
        super(context, dataSource);
        this.columnCount = columnCount;
        this.spacing = spacing;
    }

    @Override
    protected View createView(int i, View view, final ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_unlock_explain_product, viewGroup, false);
            holder = new ViewHolder();
            holder.cover = view.findViewById(R.id.vgCover);
            holder.bookView = (BookView) view.findViewById(R.id.bookView);
            view.setTag(holder);
            // The size is computed once, at inflation; recycled views keep it.
            sizeBookView(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ProductInfo product = (ProductInfo) getItem(i);
        final BookInfo book = ((ExplainListModel) dataSource).getBook(product.getBookId());
        if (book != null) {
            holder.bookView.setVisibility(View.VISIBLE);
            holder.bookView.setBookCover(book.getTinyCoverUrl());
        } else {
            // INVISIBLE keeps the cell's space, so the grid stays aligned when the book is
            // missing.
            holder.bookView.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on every bind and replaces a recycled view's old one, so it always
        // captures the current product and book. When there is no book, the tap is only reported.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (book != null) {
                    ReadingPagesBaseActivity.openReadingPagesAt(viewGroup.getContext(), product.getProductId(),
                            book.getScreen(), 2);
                }
            }
        });

        return view;
    }

    // Fits columnCount books per row, with spacing on both sides of every column.
    private void sizeBookView(ViewHolder holder) {
        int screenWidth = DisplayUtil.getScreenWidth(holder.bookView.getContext());
        // For example, a 720-pixel screen with spacing 20 and 2 columns makes each book (720 - 20
        // × 3) / 2 = 330 pixels wide.
        float width = ((screenWidth - spacing * (columnCount + 1)) / (float) columnCount);
        holder.bookView.setBookSize((int) width);
    }

    private static class ViewHolder {
        View cover;
        BookView bookView;
    }
}
