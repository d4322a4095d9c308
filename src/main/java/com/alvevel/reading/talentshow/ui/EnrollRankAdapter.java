/*
 * Binds each row of a talent-show ranking list. For the entry at a position, it looks up the
 * author, product, book, level and VIP status through the ranking list and fills a recycled row
 * with rank, avatar, name, age, VIP badge, title, level, score, rank badge and like button. The
 * base adapter reads entries through its dataSource field, while dataSource2 keeps the same list
 * under its concrete type for the lookup methods. Each branch resets what it does not set, so a
 * recycled row does not keep values from a previous entry. Asynchronous like results are checked
 * against the product the row currently shows.
 */
package com.alvevel.reading.talentshow.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.TimeFormatter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.talentshow.rank.TalentShowRankEntry;
import com.alvevel.reading.talentshow.rank.TalentShowRankList;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.PictureBookLikeButton;

public class EnrollRankAdapter extends DataSourceAdapter<TalentShowRankEntry> {
    /**
     * Same object as the base class's dataSource, held as TalentShowRankList so getUser,
     * getProduct, getBook, getLevel and getVipInfo can be called.
     */
    private final TalentShowRankList dataSource2;

    public EnrollRankAdapter(Context context, TalentShowRankList dataSource) {
        super(context, dataSource);
        dataSource2 = dataSource;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its holder built once; later bindings of a recycled row reuse
        // the holder stored in the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_enroll_rank, parent, false);
            RankViewHolder holder = new RankViewHolder();

            holder.rankText = (TextView) convertView.findViewById(R.id.tvRank);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.imvAuthor);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.ivVip);
            holder.ageText = (TextView) convertView.findViewById(R.id.tvAge);
            holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.levelText = (TextView) convertView.findViewById(R.id.tvLevel);
            holder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);
            holder.rankTagView = (ImageView) convertView.findViewById(R.id.ivRankTag);
            holder.likeButton = (PictureBookLikeButton) convertView.findViewById(R.id.tvLike);
            convertView.setTag(holder);

        } else {
            ((RankViewHolder) convertView.getTag()).titleText.requestLayout();
            ((RankViewHolder) convertView.getTag()).nameText.requestLayout();
        }

        final RankViewHolder holder = (RankViewHolder) convertView.getTag();
        TalentShowRankEntry rankEntry = dataSource.get(position);
        // The user may be missing and is handled below. The product is dereferenced at once to
        // find its book, and the book may also be missing.
        final UserInfo userInfo = dataSource2.getUser(rankEntry.getUid());
        final ProductInfo product = dataSource2.getProduct(rankEntry.getProductId());
        final BookInfo bookInfo = dataSource2.getBook(product.getBookId());

        holder.rankText.setText(String.valueOf(rankEntry.getRank()));
        // Records which product this row now shows, so like callbacks started from an earlier
        // binding can tell the row has been reused.
        holder.product = product;

        // With no user, the avatar, name, age and avatar listener are reset, because a recycled
        // row would otherwise keep the previous author's data.
        if (userInfo != null) {
            AppComponents.getImageLoader().loadImage(userInfo.getAvatar(), holder.avatarView, R.drawable.default_avatar);
            holder.nameText.setText(userInfo.getName());
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ReadUserDetailActivity.openRoute(context, userInfo.getId());
                }
            });
            // Seconds are turned into milliseconds. An author aged 15 shows " • " plus the
            // formatted age, while 16 or older clears the text.
            long birthday = userInfo.getBirthday() * 1000L;
            int age = TimeFormatter.getAgeYears(birthday);
            if (age < 16) {
                holder.ageText.setText(" • " + TimeFormatter.formatAge(context, birthday));
            } else {
                holder.ageText.setText("");
            }
        } else {
            holder.avatarView.setImageResource(R.drawable.default_avatar);
            holder.nameText.setText("");
            holder.ageText.setText("");
            holder.avatarView.setOnClickListener(null);
        }

        // The yellow name and age colours and the badge require both this author's and the current
        // account's VIP status. Every branch sets the colours and the badge listener, because
        // recycled rows keep earlier values.
        if (userInfo == null) {
            holder.vipIcon.setVisibility(View.GONE);
            holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            holder.vipIcon.setOnClickListener(null);
        } else if (dataSource2.getVipInfo(userInfo.getId()).isVip() && AppComponents.getVipInfo().isVip()) {
            holder.vipIcon.setVisibility(View.VISIBLE);
            holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            holder.vipIcon.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    VipProfileActivity.startFromContext(context, 11);
                }
            });
        } else {
            holder.vipIcon.setVisibility(View.GONE);
            holder.ageText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_50));
            holder.vipIcon.setOnClickListener(null);
        }

        holder.scoreText.setText(String.format(context.getString(R.string.read_score_format), product.getScore()));

        holder.likeButton.setLiked(product.isLike());
        holder.likeButton.setText(String.valueOf(product.getLikeCount()));

        // Ranks 1 to 3 each get their own tag image; any other rank, for example 4, hides the tag.
        if (rankEntry.getRank() == 1) {
            holder.rankTagView.setImageResource(R.drawable.rank_first);
            holder.rankTagView.setVisibility(View.VISIBLE);
        } else if (rankEntry.getRank() == 2) {
            holder.rankTagView.setImageResource(R.drawable.rank_second);
            holder.rankTagView.setVisibility(View.VISIBLE);
        } else if (rankEntry.getRank() == 3) {
            holder.rankTagView.setImageResource(R.drawable.rank_third);
            holder.rankTagView.setVisibility(View.VISIBLE);
        } else {
            holder.rankTagView.setVisibility(View.GONE);
        }

        // The level is found through the book's level key. A missing book or level clears the text
        // so a recycled row shows nothing stale.
        if (bookInfo != null) {

            LevelInfo level = dataSource2.getLevel(bookInfo.getLevel());
            if (level != null) {
                holder.levelText.setText(level.getName());
            } else {
                holder.levelText.setText("");
            }

            holder.titleText.setText(bookInfo.getTitle());
        } else {
            holder.levelText.setText("");
            holder.titleText.setText("");
        }

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // While phone binding is required, the tap opens registration and leaves the like
                // state alone.
                if (AppComponents.getAccountManager().isPhoneBindRequired()) {
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                if (product.isLike()) {
                    AppComponents.getProductLikeHelper().unlike(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            // If the row has been rebound to another product before this callback
                            // arrives, the update is skipped so the wrong row does not animate.
                            if (holder.product != product) return;
                            holder.likeButton.setLikedWithAnim(false);
                            holder.likeButton.setText(Long.toString(product.getLikeCount()));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                } else {
                    AppComponents.getProductLikeHelper().like(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            if (holder.product != product) return;
                            holder.likeButton.setLikedWithAnim(true);
                            holder.likeButton.setText(Long.toString(product.getLikeCount()));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        });

        // Taps on the row outside the avatar, VIP and like views open the detail page of the
        // product captured in this binding.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ProductDetailActivity.openDetailRoute(context, product.getProductId());
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views plus the product of the latest binding, which is reassigned on
     * every createView call.
     */
    private class RankViewHolder {
        TextView rankText;
        ImageView avatarView;
        ImageView vipIcon;
        TextView nameText;
        TextView ageText;
        TextView titleText;
        TextView levelText;
        TextView scoreText;
        ImageView rankTagView;
        PictureBookLikeButton likeButton;
        ProductInfo product;
    }
}
