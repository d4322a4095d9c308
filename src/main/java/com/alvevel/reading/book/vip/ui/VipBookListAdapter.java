/*
 * Binds VIP picture-book items from a data source into grid cells, each with a cover plus listen
 * and record buttons. Cell width comes from a BookGridMetrics held by the adapter; swapping it
 * through setMetrics forces a rebind. The data source must also be a VipTopicBookListRequest,
 * because button states are read from it by book id. Every click reports the tap and an event,
 * then binds the book through ReadingStateManager, and the page opens only from that call's
 * onComplete callback.
 */
package com.alvevel.reading.book.vip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.book.vip.topic.VipTopicBookListRequest;
import com.alvevel.reading.level.BookGridMetrics;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

public class VipBookListAdapter extends DataSourceAdapter<BookInfo> {
    /**
     * Source of itemWidth, read on every bind, so replacing it affects each row once that row is
     * rebound.
     */
    private BookGridMetrics sizeConfig;

    public VipBookListAdapter(Context context,
                              DataSource<? extends BookInfo> dataSource, BookGridMetrics sizeConfig) {
        super(context, dataSource);
        this.sizeConfig = sizeConfig;
    }

    /**
     * Replaces the metrics and calls notifyDataSetChanged so visible rows go through createView
     * again and pick up the new item width.
     */
    public void setMetrics(BookGridMetrics metrics) {
        this.sizeConfig = metrics;
        notifyDataSetChanged();
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        // Holder setup and the VIP hint run only when a fresh row is inflated; recycled rows keep
        // both and are only rebound below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.vip_book_item, parent, false);
            BookItemHolder holder = new BookItemHolder();
            holder.bookView = (BookView) convertView.findViewById(R.id.bookView);
            holder.listenButton = (ImageView) convertView.findViewById(R.id.imvListen);
            holder.readButton = (ImageView) convertView.findViewById(R.id.imvRead);
            convertView.setTag(holder);

            holder.bookView.showVipHint();
        }
        final BookInfo book = (BookInfo) getItem(position);
        BookItemHolder holder = (BookItemHolder) convertView.getTag();
        // Resizing is skipped when the view already has the target width; a freshly inflated view
        // reports width 0 before layout, so its first bind resizes unless itemWidth is 0.
        if (holder.bookView.getWidth() != sizeConfig.itemWidth) {
            holder.bookView.setBookSize(sizeConfig.itemWidth);
        }
        // Clears any bitmap left from the book previously bound to this recycled view before the
        // new cover URL is applied.
        holder.bookView.setBookCoverBitmap(null);
        holder.bookView.setBookCover(book.getTinyCoverUrl());
        // Both casts throw ClassCastException unless the adapter was built with a
        // VipTopicBookListRequest; listen is selected by isRead and record by isPublished for this
        // book id.
        holder.listenButton
                .setSelected(((VipTopicBookListRequest) this.dataSource).isRead(book.getBookId()));
        holder.readButton
                .setSelected(((VipTopicBookListRequest) this.dataSource).isPublished(book.getBookId()));

        // Listeners are replaced on every bind and capture the final book, so a recycled row
        // always acts on the book at its current position.
        holder.listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "VIP_Pic", "点击听绘本按钮");

                // Navigation waits for bindBook to call onComplete; if that never happens, no page
                // opens.
                ReadingStateManager.getInstance().bindBook(
                        context,
                        20,
                        book,
                        new ReadingStateManager.NoOpCallback() {
                            @Override
                            public void onComplete() {
                                ReadingPagesBaseActivity.openListeningPages(
                                        context, book.getBookId(), book.getScreen());
                            }
                        }
                );
            }
        });

        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "VIP_Pic", "点击录绘本按钮");

                // Same flow as listening, but completion opens the vertical reading page.
                ReadingStateManager.getInstance().bindBook(
                        context,
                        20,
                        book,
                        new ReadingStateManager.NoOpCallback() {
                            @Override
                            public void onComplete() {
                                ReadingPagesBaseActivity.openVerticalReading(
                                        context, book.getBookId(), book.getScreen());
                            }
                        }
                );
            }
        });

        holder.bookView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "VIP_Pic", "点击绘本封面");
                // Cover taps follow the same bind-then-open flow and end on the book detail page.
                ReadingStateManager.getInstance().bindBook(
                        context,
                        20,
                        book,
                        new ReadingStateManager.NoOpCallback() {
                            @Override
                            public void onComplete() {
                                PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
                            }
                        }
                );
            }
        });

        return convertView;
    }

    /**
     * Cached child views attached to each row through setTag, so recycled rows skip findViewById.
     */
    private class BookItemHolder {
        public BookView bookView;
        public ImageView listenButton;
        public ImageView readButton;
    }
}
