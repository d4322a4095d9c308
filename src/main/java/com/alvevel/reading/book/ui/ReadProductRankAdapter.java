/*
 * Binds each ProductInfo from a DataSource into a row. A row shows the author's avatar, name, age
 * and badges, the publish date, the play count or an unpublished notice, and a like button; it can
 * also show a top-three rank tag and a score. createView inflates or reuses a row, fills every
 * view from the item, then passes the row's holder to bindActions. bindActions installs click
 * handlers for liking, opening the author, opening the product and starting playback. VIP badges
 * are looked up only when the data source is a ProductListLoader. The holder's boundData ties
 * asynchronous like results to the row that started them.
 */
package com.alvevel.reading.book.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.PictureBookLikeButton;

/**
 * List adapter for read products, optionally showing rank tags and scores.
 */
public class ReadProductRankAdapter extends DataSourceAdapter<ProductInfo> {
    /**
     * When true, rows at positions 0, 1 and 2 show the first, second and third rank images, and
     * all other rows hide the tag.
     */
    private boolean showRank;
    /**
     * When true, each row shows the product score formatted through the read_score_format string.
     */
    private boolean showScore;
    public ReadProductRankAdapter(Context context, DataSource<? extends ProductInfo> data, boolean showRank, boolean showScore) {
        super(context, data);
        this.showRank = showRank;
        this.showScore = showScore;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ReadProductViewHolder holder;
        // A null convertView means a new row. Its child views are looked up once and kept in a
        // holder stored as the view's tag.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_read_product_rank, parent, false);
            holder = new ReadProductViewHolder();
            holder.itemView = view;
            holder.avatar = (ImageView) view.findViewById(R.id.imvAuthor);
            holder.verifiedIcon = (ImageView) view.findViewById(R.id.ivV);
            holder.titleText = (TextView) view.findViewById(R.id.tvTitle);
            holder.ageText = (TextView) view.findViewById(R.id.tvAge);
            holder.vipIcon = (ImageView) view.findViewById(R.id.ivVip);
            holder.dateText = (TextView) view.findViewById(R.id.tvDate);
            holder.playText = (TextView) view.findViewById(R.id.tvPlay);
            // The play text's original compound drawables are saved once per row. A reused row
            // that cleared them for an unpublished product can then put them back.
            holder.playDrawables = holder.playText.getCompoundDrawables();
            holder.likeButton = (PictureBookLikeButton) view.findViewById(R.id.tvLike);
            holder.rankTag = (ImageView) view.findViewById(R.id.ivRankTag);
            holder.scoreText = (TextView) view.findViewById(R.id.tvScore);
            view.setTag(holder);
        } else {
            holder = (ReadProductViewHolder)view.getTag();
            holder.titleText.requestLayout();
        }

        ProductInfo productInfo = (ProductInfo) getItem(position);
        // A 1dp border in the divider colour is drawn around the avatar.
        int strokeWidth = DisplayUtil.dpToPx(1.0F, parent.getContext());
        int strokColor = parent.getContext().getResources().getColor(R.color.color_divider);
        UserInfo authorInfo = productInfo.getAuthor();
        // With no author, an empty URL is passed, along with default_avatar as the fallback
        // resource.
        AppComponents.getImageLoader().displayWithBorder(authorInfo == null ? "" : authorInfo.getAvatar(), holder.avatar,
                R.drawable.default_avatar, strokColor, strokeWidth);
        // The verified icon appears only when getGov() returns 3. Every other case, including a
        // missing author, hides it, so a recycled row does not keep it.
        if (authorInfo != null && authorInfo.getGov() == 3) {
            holder.verifiedIcon.setImageResource(R.drawable.icon_v);
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedIcon.setVisibility(View.GONE);
        }

        holder.titleText.setText(authorInfo == null ? "" : authorInfo.getDisplayName());
        // getBirthday() is multiplied by 1000, so it is treated as seconds and turned into
        // milliseconds. With no author, the current time is used as the birthday.
        long birthday = authorInfo == null ? System.currentTimeMillis() : authorInfo.getBirthday() * 1000l;
        long ageYear = TimeFormatter.getAgeYears(birthday);
        // The age text is shown only when the computed age is under 16. For example, an age of 10
        // gives " • " followed by the formatted age, while 16 or more clears the text.
        if (ageYear < 16) {
            holder.ageText.setText(" • " + TimeFormatter.formatAge(context, birthday));
        } else {
            holder.ageText.setText("");
        }

        // getVipInfo exists only on ProductListLoader, so any other data source always gets the
        // plain, non-VIP styling.
        if (dataSource instanceof ProductListLoader) {
            VipStatus vipStatus = authorInfo == null ? null : ((ProductListLoader)dataSource).getVipInfo(authorInfo.getId());
            // The badge needs all three: a VIP status for the author, isVip() true, and VIP
            // features enabled for the app. Each branch sets the visibility, the click listener
            // and both text colours. This keeps a recycled row from carrying over the other
            // branch's yellow or grey styling or its handler.
            if (vipStatus != null && vipStatus.isVip() && AppComponents.getVipInfo().isEnabled()) {
                holder.vipIcon.setVisibility(View.VISIBLE);
                holder.vipIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        ShareReport.reportEvent(context, "Picbook_Page", "VIP点击");
                        VipProfileActivity.startFromContext(context, 7);
                    }
                });
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
                holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            } else {
                holder.vipIcon.setVisibility(View.GONE);
                holder.vipIcon.setOnClickListener(null);
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
                holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            }

        } else {
            holder.vipIcon.setVisibility(View.GONE);
            holder.vipIcon.setOnClickListener(null);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
        }
        // The publish time is also taken as seconds and multiplied by 1000 before formatting.
        holder.dateText.setText(TimeFormatter.formatTime(productInfo.getPublishTime() * 1000l));

        // Only Published products show the play count with its icon. Any other state removes the
        // drawables and shows the unpublished string instead.
        if (productInfo.getState() == ProductInfo.ProductState.Published) {
            holder.playText.setCompoundDrawables(holder.playDrawables[0], holder.playDrawables[1],
                    holder.playDrawables[2], holder.playDrawables[3]);
            holder.playText.setText(productInfo.getPlayCountText());
        } else {
            holder.playText.setCompoundDrawables(null, null, null, null);
            String notPublishText = parent.getContext().getResources().getString(R.string.read_product_state_unpublished);
            holder.playText.setText(notPublishText);
        }

        // The like state and count come from the item on every bind. The like callbacks in
        // bindActions later update these same views directly.
        holder.likeButton.setLiked(productInfo.isLike());
        holder.likeButton.setText(Long.toString(productInfo.getLikeCount()));

        if (showRank) {
            holder.rankTag.setVisibility(View.VISIBLE);
            // The rank follows the adapter position, so it reflects the order of the data source.
            if (position == 0) {
                holder.rankTag.setImageResource(R.drawable.rank_first);
            } else if (position == 1) {
                holder.rankTag.setImageResource(R.drawable.rank_second);
            } else if (position == 2) {
                holder.rankTag.setImageResource(R.drawable.rank_third);
            } else {
                holder.rankTag.setVisibility(View.GONE);
            }
        } else {
            holder.rankTag.setVisibility(View.GONE);
        }

        if (showScore) {
            String scoreText = context.getString(R.string.read_score_format, productInfo.getScore());
            holder.scoreText.setText(scoreText);
            holder.scoreText.setVisibility(View.VISIBLE);
        } else {
            holder.scoreText.setVisibility(View.GONE);
        }

        // Runs after every view is filled, so the handlers always belong to the product this row
        // now shows.
        holder.bindActions(parent.getContext(), productInfo);
        return view;
    }

    /**
     * One holder per row, stored as its tag. boundData records which product the row currently
     * shows.
     */
    private class ReadProductViewHolder {
        TextView scoreText;
        ImageView rankTag;
        ImageView avatar;
        ImageView verifiedIcon;
        TextView titleText;
        TextView ageText;
        ImageView vipIcon;
        TextView dateText;
        TextView playText;
        Drawable[] playDrawables;
        PictureBookLikeButton likeButton;
        View itemView;
        ProductInfo boundData;

        /**
         * Replaces all four click listeners on each bind so they capture the current product. It
         * stores data in boundData first, because the like callbacks compare against it.
         */
        void bindActions(final Context context, final ProductInfo data) {
            boundData = data;
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    // Visitors are sent to phone-number registration instead of liking. For other
                    // users, the current isLike() value decides between unlike and like.
                    if (AppComponents.getAccountManager().isVisitor()) {
                        ShareReport.reportEvent(context, "Visitor_Version", "绘本详情页点赞");
                        InputPhoneNumberActivity.openRegisterFromContext(context);
                    } else {
                        if (data.isLike()) {
                            AppComponents.getProductLikeHelper().unlike(data, new ProductLikeHelper.LikeCallback() {
                                @Override
                                public void onSuccess() {
                                    // The row may have been reused for another product while the
                                    // request ran. If boundData is no longer this exact object,
                                    // the callback leaves the views alone. The comparison is by
                                    // reference, so a different object for the same product also
                                    // counts as a change.
                                    if (boundData != data) {
                                        return;
                                    }
                                    likeButton.setLikedWithAnim(false);
                                    likeButton.setText(Long.toString(data.getLikeCount()));
                                }

                                // On failure the button keeps its previous state and count.
                                @Override
                                public void onError(String message) {

                                }
                            });
                        } else {
                            AppComponents.getProductLikeHelper().like(data, new ProductLikeHelper.LikeCallback() {
                                @Override
                                public void onSuccess() {
                                    // The event is reported before the reuse check, so it is sent
                                    // even when the row now shows another product.
                                    ShareReport.reportEvent(context, "Picbook_Page", "给其他人点赞");
                                    if (boundData != data) {
                                        return;
                                    }
                                    likeButton.setLikedWithAnim(true);
                                    likeButton.setText(Long.toString(data.getLikeCount()));
                                }

                                @Override
                                public void onError(String message) {

                                }
                            });

                        }
                    }
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    ShareReport.reportEvent(context, "Picbook_Page", "点击其他人头像");
                    // Opens the page of the user given by the product's getUid().
                    ReadUserDetailActivity.openRoute(context, data.getUid());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The whole row opens the product detail page; only the reported event differs
                    // between visitors and other users.
                    if ( AppComponents.getAccountManager().isVisitor()) {
                        ShareReport.reportEvent(context, "Visitor_Version", "绘本详情页点击他人作品");
                    } else {
                        ShareReport.reportEvent(context, "Picbook_Page", "点击其他人作品");
                    }
                    ProductDetailActivity.openDetailRoute(context, data.getProductId());
                }
            });
            playText.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    BookInfo book = data.getBook();
                    // A product with no book opens in vertical screen mode; otherwise the book's
                    // own screen type is used, along with the product type.
                    ReadingPagesBaseActivity.openReadingPagesAt(context, data.getProductId(), book == null ? BookInfo.ScreenType.Vertical : book.getScreen(), data.getProductType());
                    ShareReport.reportEvent(context, "Picbook_Page", "播放按钮点击");
                }
            });

        }
    }
}
