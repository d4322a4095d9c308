/*
 * Binds each explain product in a grid to its book cover, sized to fit a fixed number of columns.
 * Each cover is marked with a sign-in or share lock icon, according to the lock status the
 * ExplainListModel holds for that book. The data source must be an ExplainListModel, because every
 * bind casts it to fetch the book and its lock status. Tapping an unlocked book opens its reading
 * pages. Tapping one with any other known status shows the unlock alert, and a successful unlock
 * is passed to the ProductSelectListener.
 */
package com.alvevel.reading.explain.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.book.ui.PictureBookUnLockAlert;
import com.alvevel.reading.explain.model.ExplainListModel;
import com.alvevel.reading.explain.model.LockStatus;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

public class ExplainProductAdapter extends DataSourceAdapter<ProductInfo> {
    private int columnCount;
    private int spacing;
    /**
     * Null is allowed; it is checked before the only call made on it.
     */
    private final ProductSelectListener productSelectListener;

    public ExplainProductAdapter(Context context,
                                 DataSource<? extends ProductInfo> dataSource,
                                 ProductSelectListener productSelectListener,
                                 int columnCount, int spacing) {
        super(context, dataSource);
        this.productSelectListener = productSelectListener;
        this.columnCount = columnCount;
        this.spacing = spacing;
    }

    @Override
    protected View createView(int i, View view, final ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_explain_product, viewGroup, false);
            holder = new ViewHolder();
            holder.cover = view.findViewById(R.id.vgCover);
            holder.bookView = (BookView) view.findViewById(R.id.bookView);
            holder.signLockIcon = (ImageView) view.findViewById(R.id.ivSignLock);
            holder.shareLockIcon = (ImageView) view.findViewById(R.id.ivShareLock);
            view.setTag(holder);

            // Sizing happens only when a row view is first inflated; recycled views keep the width
            // computed then.
            sizeBookView(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        final ProductInfo product = (ProductInfo) getItem(i);
        final BookInfo book = ((ExplainListModel) dataSource).getBook(product.getBookId());
        final ExplainListModel model = (ExplainListModel) dataSource;
        // Recycled views may still carry a previous item's listener and icons, so each branch
        // resets all of them. A missing book leaves an empty cell that cannot be tapped, and
        // INVISIBLE keeps its space in the grid.
        if (book == null) {
            view.setOnClickListener(null);
            holder.bookView.setVisibility(View.INVISIBLE);
            holder.signLockIcon.setVisibility(View.GONE);
            holder.shareLockIcon.setVisibility(View.GONE);
        } else {
            holder.bookView.setVisibility(View.VISIBLE);
            holder.bookView.setBookCover(book.getTinyCoverUrl());
            // Both icons are hidden first so that a recycled view shows at most the one icon
            // matching this book's status. A null status, or any status other than the two locks,
            // shows no icon.
            holder.signLockIcon.setVisibility(View.GONE);
            holder.shareLockIcon.setVisibility(View.GONE);
            final LockStatus lockStatus = model.getLockStatus(book.getBookId());
            if (lockStatus != null && lockStatus.getStatus() == LockType.signInLock.getValue()) {
                holder.signLockIcon.setVisibility(View.VISIBLE);
            } else if (lockStatus != null && lockStatus.getStatus() == LockType.shareLock.getValue()) {
                holder.shareLockIcon.setVisibility(View.VISIBLE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // With a null lock status the tap does nothing beyond the click report.
                    if (lockStatus != null && lockStatus.getStatus() == LockType.unlock.getValue()) {
                        ReadingPagesBaseActivity.openReadingPagesAt(viewGroup.getContext(),
                                product.getProductId(),
                                book.getScreen(), 2);
                    } else if (lockStatus != null) {
                        // The adapter's context is cast to Activity here, so the adapter must be
                        // constructed with an Activity.
                        PictureBookUnLockAlert.show((Activity) context, book.getTinyCoverUrl(),
                                product.getPlayCount(),
                                lockStatus, new PictureBookUnLockAlert.UnlockCheckListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    if (productSelectListener != null) {
                                        productSelectListener.onProductSelected(product);
                                    }
                                }
                                if (!success && book.getLockInfo().getStatus() == LockType.shareLock.getValue()) {
                                    ShareReport.reportEvent(context, "听讲解页面进入", "分享弹框关闭点击");
                                }
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    // Fits columnCount books per row, with spacing on both sides of every column.
    private void sizeBookView(ViewHolder holder) {
        int screenWidth = DisplayUtil.getScreenWidth(holder.bookView.getContext());
        // For example, a 1080-pixel screen with spacing 30 and 3 columns gives (1080 - 30 × 4) / 3
        // = 320 pixels per book; the cast to int drops any fraction.
        float width = ((screenWidth - spacing * (columnCount + 1)) / (float) columnCount);
        holder.bookView.setBookSize((int) width);
    }

    private static class ViewHolder {
        View cover;
        BookView bookView;
        ImageView signLockIcon;
        ImageView shareLockIcon;
    }

    public interface ProductSelectListener {
        void onProductSelected(ProductInfo product);
    }
}
