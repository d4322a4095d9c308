/*
 * Binds BookInfo items to recycled grid cells, each holding a book cover plus read and listen
 * buttons. Cells are sized from a BookGridMetrics that setMetrics can replace. Every click reports
 * to ClickTracker and tells the optional item listener. Except when a visitor taps read, a click
 * asks ReadingStateManager to bind the book, and the detail, reading or listening screen opens
 * from that bind's onComplete. Views are remembered as they are bound, so clearCoverBitmaps can
 * drop all their cover bitmaps in one pass.
 */
package com.alvevel.reading.level;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * 级别书籍列表适配器
 */
class LevelBookAdapter extends DataSourceAdapter<BookInfo> {
    /**
     * Every view ever bound is kept here so clearCoverBitmaps can reach it. The set ignores
     * duplicates, and nothing in this class removes entries.
     */
    private final Set<View> boundViews = new HashSet<>();
    private OnItemClickListener listener;
    /**
     * Read on every createView; replaced through setMetrics.
     */
    private BookGridMetrics metrics;
    // The click handlers below name the context so.
    private final Context mContext;

    public LevelBookAdapter(Context context, DataSource<? extends BookInfo> dataSource, BookGridMetrics metrics, OnItemClickListener listener) {
        super(context, dataSource);
        this.mContext = context;
        this.metrics = metrics;
        this.listener = listener;
    }

    // 清空所有已绑定视图的封面位图
    public void clearCoverBitmaps() {
        // Only views still carrying a ViewHolder tag are touched; a null bitmap clears the shown
        // cover.
        for (View boundView : boundViews) {
            ViewHolder vh = (ViewHolder) boundView.getTag();
            if (vh != null) {
                vh.bookView.setBookCoverBitmap(null);
            }
        }
    }

    public void setMetrics(BookGridMetrics metrics) {
        this.metrics = metrics;
        // Rebinds the visible cells so createView applies the new itemWidth to each BookView.
        super.notifyDataSetChanged();
    }

    @Override
    protected View createView(int i, View view, final ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        ViewHolder holder;
        // A null view means there is nothing to recycle: the layout is inflated and its three
        // child views are found once and kept in the tag. Recycled views reuse that holder.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_level_books, viewGroup, false);
            holder = new ViewHolder();
            holder.listenButton = (ImageView) view.findViewById(R.id.imvListen);
            holder.readButton = (ImageView) view.findViewById(R.id.imvRead);
            holder.bookView = (BookView) view.findViewById(R.id.bookView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Resizes only when the BookView's current width differs from itemWidth. A view not yet
        // laid out reports width 0, so it is sized unless itemWidth is also 0.
        if (metrics.itemWidth != holder.bookView.getWidth()) {
            holder.bookView.setBookSize(metrics.itemWidth);
        }

        // Recorded so clearCoverBitmaps can later clear this view's cover.
        boundViews.add(view);

        final BookInfo book = (BookInfo) getItem(i);
        // The read button's selected state follows whether the book is published, and the listen
        // button's whether it is read.
        holder.readButton.setSelected(book.isPublished());
        holder.listenButton.setSelected(book.isRead());
        if (book.isVip()) {
            holder.bookView.showVipHint();
        } else {
            holder.bookView.hideVipHint();
        }

        // Listeners are set again on each bind so they capture this position's book; a recycled
        // view's earlier listeners are replaced.
        holder.bookView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadingStateManager.getInstance().bindBook(LevelBookAdapter.this.mContext, 5, book, new
                        ReadingStateManager.NoOpCallback() {
                            @Override
                            public void onComplete() {
                                PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
                                ShareReport.reportEvent(LevelBookAdapter.this.mContext,"Piclist_Page","VIP书籍点击");

                            }
                        });
                // The listener runs right after bindBook is called, not from onComplete, so it
                // does not wait for the bind to finish.
                if (listener != null) {
                    listener.onItemClicked();
                }
            }
        });
        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (listener != null) {
                    listener.onItemClicked();
                }
                if (AppComponents.getAccountManager().isVisitor())
                    ShareReport.reportEvent(LevelBookAdapter.this.mContext, "Visitor_Version", "绘本列表页点击录绘本");
                else {
                    ShareReport.reportEvent(context, "Piclist_Page", "点击读绘本");

                }
                // Visitors are sent to registration and the book is not bound; everyone else gets
                // vertical reading once binding completes.
                if (AppComponents.getAccountManager().isVisitor()) {
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                } else {
                    ReadingStateManager.getInstance().bindBook(LevelBookAdapter.this.mContext, 5, book, new
                            ReadingStateManager.NoOpCallback() {
                        @Override
                        public void onComplete() {
                            ReadingPagesBaseActivity.openVerticalReading(context, book.getBookId(), book.getScreen());
                            ShareReport.reportEvent(LevelBookAdapter.this.mContext,"Piclist_Page","VIP书籍点击");

                        }
                    });
                }
            }
        });
        holder.listenButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (listener != null) {
                    listener.onItemClicked();
                }
                if (AppComponents.getAccountManager().isVisitor())
                    ShareReport.reportEvent(LevelBookAdapter.this.mContext, "Visitor_Version", "绘本列表页点击听绘本");
                else {
                    ShareReport.reportEvent(context, "Piclist_Page", "点击听绘本");

                }
                    // There is no visitor check here: the book is bound and listening pages open
                    // for every user.
                    ReadingStateManager.getInstance().bindBook(LevelBookAdapter.this.mContext, 5, book, new
                            ReadingStateManager.NoOpCallback() {
                        @Override
                        public void onComplete() {
                            ReadingPagesBaseActivity.openListeningPages(context, book.getBookId(), book.getScreen());
                            ShareReport.reportEvent(LevelBookAdapter.this.mContext,"Piclist_Page","VIP书籍点击");

                        }
                    });

            }
        });
        // Clears the recycled view's previous cover before the new URL is set, so an earlier
        // book's image is not left showing.
        holder.bookView.setBookCoverBitmap(null);
        holder.bookView.setBookCover(book.getTinyCoverUrl());
        return view;
    }

    /**
     * Stored in the view's tag by createView. clearCoverBitmaps reads it back from there.
     */
    private static class ViewHolder {
        private ImageView readButton;
        private ImageView listenButton;
        private BookView bookView;
    }

    /**
     * Implemented by the owner of the adapter. It is called once per click on a cover, read or
     * listen view; when it is null, clicks still work.
     */
    public interface OnItemClickListener {
        void onItemClicked();
    }
}
