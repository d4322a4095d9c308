/*
 * Shows book search results as rows with a rounded cover, a title with the search keyword
 * highlighted, and a level number. Tapping a row leads to that book's detail page. Rows are
 * recycled through a view holder stored as the view's tag, so every bind rewrites each child view
 * and the click listener for the current book. The keyword is shared state: setKeyword stores it
 * and each bind reads it. On a tap, ReadingStateManager.bindBook runs first, and the detail page
 * opens only from its onComplete callback.
 */
package com.alvevel.reading.book.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TextHighlighter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;

class BookSearchResultAdapter extends DataSourceAdapter<BookInfo> {
    /**
     * Read on every bind and null until setKeyword is called. Changing it does not redraw rows
     * already on screen; only rows bound afterwards use the new value.
     */
    private String keyword;

    public BookSearchResultAdapter(Context context, DataSource<? extends BookInfo> data) {
        super(context, data);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        View view = null;
        BookViewHolder holder;

        // A null convertView means a new row. It is inflated once and its cover, name and level
        // views are kept in a holder stored as the tag, so later reuse skips the findViewById
        // lookups.
        if (null == convertView) {
            holder = new BookViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_search_book_result, null);
            holder.cover = (ImageView)view.findViewById(R.id.ivCover);
            holder.nameText = (TextView)view.findViewById(R.id.tvName);
            holder.levelText = (TextView)view.findViewById(R.id.tvLevel);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BookViewHolder)view.getTag();
        }

        final BookInfo book = (BookInfo)getItem(position);

        String coverUrl = book.getTinyCoverUrl();
        // Corner radius of 4dp, converted to pixels for the current screen density.
        int radius = DisplayUtil.dpToPx(4.0F, context);
        AppComponents.getImageLoader().displayRounded(coverUrl, holder.cover, radius);
        holder.nameText.setText(TextHighlighter.highlight(context.getResources().getColor(R.color.main_blue), book.getTitle(), keyword));
        // The empty-string branch matters because rows are reused. Without it, a book with no
        // level info would keep the level of whatever book the row showed before.
        if (null != book.getLevelInfo()) {
            holder.levelText.setText(String.valueOf(book.getLevelInfo().getLevel()));
        } else {
            holder.levelText.setText("");
        }

        // Set again on every bind so the listener captures the book shown now, not the one the
        // recycled row held earlier.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadingStateManager.getInstance().bindBook(context, 16, book, new ReadingStateManager.NoOpCallback() {
                    @Override
                    public void onComplete() {
                        ShareReport.reportEvent(context, "Main_Page", "搜索结果-点击绘本");
                        PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
                    }
                });
            }
        });

        return view;
    }

    private class BookViewHolder {
        private ImageView cover;
        private TextView nameText;
        private TextView levelText;
    }
}
