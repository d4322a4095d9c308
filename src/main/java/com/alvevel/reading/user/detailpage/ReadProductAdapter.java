/*
 * Shows a user's picture-book products as list rows with a cover, level badge, title, date, play
 * count, score and like button, and wires each row's clicks. createView fills a new or recycled
 * row through ProductViewHolder, then bindListeners attaches the like, open and long-press delete
 * handlers for the row's current product. The holder remembers the product it was last bound to,
 * so like callbacks that finish after the row shows another product leave the row's view alone.
 * Deleting goes through ProductManager, and on success the product is removed from the data
 * source, which must be a ProductListLoader.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.ui.widgets.PictureBookLikeButton;

import java.util.ArrayList;

class ReadProductAdapter extends DataSourceAdapter<ProductInfo> {

    public ReadProductAdapter(Context context, DataSource<? extends ProductInfo> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        ProductViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with the parent and attach=false gives the row layout params from the list
            // without adding it to the list yet.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_read_product, parent, false);
            viewHolder = new ProductViewHolder();
            viewHolder.itemView = convertView;
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.imvCover);
            viewHolder.level = (TextView) convertView.findViewById(R.id.tvLevel);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.play = (TextView) convertView.findViewById(R.id.tvPlay);
            // The play label's compound drawables are saved once, at creation. Published rows
            // restore them after an unpublished product has cleared them on the same recycled row.
            viewHolder.playDrawables = viewHolder.play.getCompoundDrawables();
            viewHolder.likeButton = (PictureBookLikeButton)convertView.findViewById(R.id.tvLike);
            viewHolder.score = (TextView)convertView.findViewById(R.id.tvScore);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductViewHolder) convertView.getTag();
        }

        final ProductInfo product = (ProductInfo) getItem(position);
        final BookInfo bookInfo = product.getBook();

        // A product without a book or level clears the title, level and cover, so a recycled row
        // does not keep what it showed before.
        if (null != bookInfo) {
            viewHolder.title.setText(bookInfo.getTitle());
            LevelInfo levelInfo = bookInfo.getLevelInfo();
            if (null != levelInfo) {
                viewHolder.level.setText(levelInfo.getName());
                // mutate() gives this row its own drawable state, so setting the level color does
                // not recolor other views that use the same background resource.
                GradientDrawable gradientDrawableLevelName = (GradientDrawable) ContextCompat.getDrawable
                        (this.context, R.drawable.bg_collection_level).mutate();
                gradientDrawableLevelName.setColor(LevelInfo.getLevelColor(this.context, levelInfo));
                viewHolder.level.setBackgroundDrawable(gradientDrawableLevelName);
            } else {
                viewHolder.level.setText("");
                viewHolder.level.setBackgroundDrawable(null);
            }
        } else {
            viewHolder.title.setText("");
            viewHolder.level.setText("");
            viewHolder.level.setBackgroundDrawable(null);
        }

        // The 4 dp corner radius is converted to pixels for the screen density.
        int cornerRadius = DisplayUtil.dpToPx(4.0F, context);
        if (null != bookInfo) {
            AppComponents.getImageLoader().loadRoundImage(bookInfo.getTinyCoverUrl(), viewHolder.cover, cornerRadius);
        } else {
            viewHolder.cover.setImageDrawable(null);
        }

        // Published products show the play count with its icon, the publish date and the score.
        // Every other state takes the branch below.
        if (product.getState() == ProductInfo.ProductState.Published) {
            viewHolder.play.setText(product.getPlayCountText());
            Drawable[] d = viewHolder.playDrawables;
            viewHolder.play.setCompoundDrawables(d[0], d[1], d[2], d[3]);
            // The time value is multiplied by 1000L, turning seconds into milliseconds, and the
            // long literal keeps the product in long arithmetic.
            viewHolder.date.setText(TimeFormatter.formatTime(product.getPublishTime() * 1000L));
            viewHolder.score.setText(String.valueOf(product.getScore()));
        } else {
            // An unpublished product has no publish time; its other time field (getReserved) dates it.
            viewHolder.date.setText(TimeFormatter.formatTime(product.getReserved() * 1000L));
            // Removes the play icon and replaces the play count with the unpublished state text.
            viewHolder.play.setCompoundDrawables(null, null, null, null);

            String stateText = context.getResources().getString(R.string.read_product_state_unpublished);
            viewHolder.play.setText(stateText);

            viewHolder.score.setText("");
        }

        // Like state and count are set on every bind because the button is reused across products.
        viewHolder.likeButton.setLiked(product.isLike());
        viewHolder.likeButton.setText(Long.toString(product.getLikeCount()));

        // Listeners are rebound on every bind so they capture this row's current product.
        viewHolder.bindListeners(context, product);

        return convertView;
    }

    private class ProductViewHolder {
        View itemView;
        ImageView cover;
        TextView level;
        TextView title;
        TextView date;
        TextView play;
        Drawable[] playDrawables;
        PictureBookLikeButton likeButton;
        TextView score;
        /**
         * Product most recently bound to this holder. Like callbacks compare their own product
         * against it.
         */
        ProductInfo boundProduct;

        void bindListeners(final Context context, final ProductInfo product) {
            // Overwriting this makes callbacks still pending for the row's previous product skip
            // their view updates.
            boundProduct = product;
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // Visitors cannot like. The click reports an event and opens registration
                    // instead.
                    if (AppComponents.getAccountManager().isVisitor()) {
                        ShareReport.reportEvent(
                                context,
                                "Visitor_Version",
                                "用户详情页点赞");

                        InputPhoneNumberActivity.openRegisterFromContext(context);
                        return;
                    }

                    // Whether to like or unlike is decided from product.isLike() at click time.
                    // After success, the count shown is read back from the product.
                    if (product.isLike()) {
                        AppComponents.getProductLikeHelper().unlike(product, new ProductLikeHelper.LikeCallback() {
                            @Override
                            public void onSuccess() {
                                // The row now shows a different product, so its button is left
                                // untouched.
                                if (boundProduct != product) {
                                    return;
                                }
                                likeButton.setLikedWithAnim(false);
                                likeButton.setText(Long.toString(product.getLikeCount()));
                            }

                            @Override
                            public void onError(String error) {
                                // The error toast is shown whether or not the row still shows this
                                // product.
                                ToastUtil.show(error);
                            }
                        });
                    } else {
                        AppComponents.getProductLikeHelper().like(product, new ProductLikeHelper.LikeCallback() {
                            @Override
                            public void onSuccess() {
                                // The report is sent before the bound-product check, so it still
                                // fires after the row has been recycled.
                                if (product.getUid() == AppComponents.getAccountManager().getUserId()) {
                                    ShareReport.reportEvent(context, "Profile_Page", "赞点击（自己的）");
                                } else {
                                    ShareReport.reportEvent(context, "Profile_Page", "点赞");
                                }
                                if (boundProduct != product) {
                                    return;
                                }
                                likeButton.setLikedWithAnim(true);
                                likeButton.setText(Long.toString(product.getLikeCount()));
                            }

                            @Override
                            public void onError(String error) {
                                ToastUtil.show(error);
                            }
                        });
                    }

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(context, "Profile_Page", "点击绘本作品");
                    //check if contine to read
                    if (product.getState() == ProductInfo.ProductState.Unfinished && product.getUid() == AppComponents.getAccountManager().getUserId()) {
                        ReadingPagesBaseActivity.openVerticalReading(context, product.getBookId(), product.getBook().getScreen());
                    } else {
                        ProductDetailActivity.openDetailRoute(context, product.getProductId());
                    }

                }
            });

            // Adds the long-press delete menu when the product belongs to the signed-in user.
            long uid = AppComponents.getAccountManager().getUserId();
            if (product.getUid() == uid) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ArrayList<XCEditSheet.EditItem> items = new ArrayList<>();
                        // A single menu entry with id 1. The selection callback below matches on
                        // that same id to mean delete.
                        items.add(new XCEditSheet.EditItem(1, context.getResources().getString(R.string.delete)));
                        // The row's context is cast to Activity, so the list must live in an
                        // Activity.
                        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.ItemSelectListener() {
                            @Override
                            public void onEditItemSelected(int itemId) {
                                if (1 == itemId) {
                                    deleteProduct(product);
                                    ShareReport.reportEvent(context, "Profile_Page", "删除作品（自己的）");
                                }
                            }
                        });

                        return true;
                    }
                });
            }
        }
    }

    /**
     * The adapter's data source is cast to ProductListLoader. A loading dialog stays up until
     * ProductManager answers. Success removes the product from the loader, and failure shows the
     * reason as a toast.
     */
    private void deleteProduct(final ProductInfo product) {
        final ProductListLoader loader = (ProductListLoader) dataSource;
        LoadingDialog.show((Activity) context);
        ProductManager.deleteProduct(product, new ProductManager.DeleteCallback() {
            @Override
            public void onDeleted() {
                LoadingDialog.dismiss((Activity) context);
                loader.removeProduct(product);
            }

            @Override
            public void onDeleteFailed(String reason) {
                LoadingDialog.dismiss((Activity) context);
                ToastUtil.show(reason);
            }
        });
    }
}
