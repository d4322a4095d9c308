/*
 * Feeds a sticky-header grid of talent-show products grouped by period. Each item shows a book
 * cover, author avatar, name with age, level and a follow button, and each header shows a period
 * number and date. Items are read from the product list by position, while headers are found by
 * walking the periods' item counts in order, so the products must be laid out period by period
 * with counts that match. update swaps the whole data set; a successful follow change writes the
 * new state into the data and redraws, so the button restyles.
 */
package com.alvevel.reading.talentshow.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DateUtil;
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.talentshow.rank.TalentShowPeriod;
import com.alvevel.reading.talentshow.rank.TalentShowProductList;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

class TalentShowAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private TalentShowProductList data;
    private final Context context;
    private LayoutSizes sizes;

    public TalentShowAdapter(Context context, TalentShowProductList data, LayoutSizes sizes) {
        this.data = data;
        this.context = context;
        this.sizes = sizes;
    }

    /**
     * Replaces the data object outright and asks the grid to rebind all visible rows and headers.
     */
    public void update(TalentShowProductList data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.getProducts().size();
    }

    @Override
    public Object getItem(int position) {
        return data.getProducts().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids describe places in the list rather than
        // particular products.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_talent_show, parent, false);
            holder.bookView = (BookView) convertView.findViewById(R.id.bookView);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.levelText = (TextView) convertView.findViewById(R.id.tvLevel);
            holder.followText = (TextView) convertView.findViewById(R.id.tvFollow);
            // Sizes are applied only when a row is inflated; recycled rows already carry them.
            holder.bookView.setBookSize(sizes.bookSize);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.followText.getLayoutParams();
            params.width = sizes.followButtonWidth;
            holder.followText.setLayoutParams(params);

            convertView.setPadding(sizes.itemPaddingHorizontal, sizes.itemPaddingVertical, sizes.itemPaddingHorizontal, sizes.itemPaddingVertical);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final ProductInfo product = data.getProducts().get(position);
        // Books are looked up by the product's book id; a missing book gives an empty cover and no
        // level.
        final BookInfo bookInfo = data.getBooks().get(product.getBookId());

        // The level is cleared before binding, so a recycled row whose book or level is missing
        // shows nothing.
        holder.levelText.setText("");
        if (bookInfo == null) {
            holder.bookView.setBookCover("");
        } else {
            holder.bookView.setBookCover(bookInfo.getTinyCoverUrl());
            LevelInfo levelInfo = data.getLevel(bookInfo.getLevel());
            if (levelInfo != null) {
                holder.levelText.setText(levelInfo.getName());
            }
        }

        UserInfo userInfo = data.getUser(product.getUid());
        if (userInfo == null) {
            // A missing user is replaced by an empty UserInfo so the rest of the binding still
            // runs; that placeholder's id is also what the follow button uses.
            userInfo = new UserInfo();
        }
        AppComponents.getImageLoader().loadImage(userInfo.getAvatar(), holder.avatarView, R.drawable.default_avatar);

        // With the birthday converted to milliseconds, an author aged 15 gets the formatted age
        // appended after a space, while 16 or older shows the name alone.
        int age = TimeFormatter.getAgeYears(userInfo.getBirthday() * 1000L);
        if (age < 16) {
            String ageStr = TimeFormatter.formatAge(context, userInfo.getBirthday() * 1000L);
            holder.nameText.setText(userInfo.getName() + " " + ageStr);
        } else {
            holder.nameText.setText(userInfo.getName());
        }

        // The follow state is captured when the row is bound, and a tap requests the opposite of
        // it.
        final boolean followed = data.isFollowed(userInfo.getId());
        if (followed) {
            holder.followText.setText(R.string.already_followed);
            holder.followText.setTextColor(ContextCompat.getColor(context, R.color.text_sub_title));
            holder.followText.setBackgroundResource(R.drawable.bg_gray_corner_14_with_boarder);
            holder.followText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.followText.setGravity(Gravity.CENTER);
        } else {
            holder.followText.setText(R.string.talent_show_follow);
            holder.followText.setTextColor(Color.WHITE);
            holder.followText.setBackgroundResource(R.drawable.bg_corner_orange_14);
            holder.followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_add, 0, 0, 0);
            holder.followText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        final UserInfo finalUserInfo = userInfo;
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                ShareReport.reportEvent(TalkApplication.getInstance(), "Spotlight_Palfish", "点击头像");

                // The user page opens for the product's uid, not for the possibly empty
                // placeholder user.
                ReadUserDetailActivity.openRoute(context, product.getUid());
            }
        });

        holder.bookView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                ShareReport.reportEvent(TalkApplication.getInstance(), "Spotlight_Palfish", "点击作品大图");

                // The product id is read at tap time from the current list at this position, not
                // from the product captured above.
                ProductDetailActivity.openDetailRoute(context, data.getProducts().get(position).getProductId());
            }
        });

        holder.followText.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                AppComponents.getFollowManager().requestFollowChange(!followed, finalUserInfo.getId(),
                        new FollowManager.FollowCallback() {
                            @Override
                            public void onSuccess(long uid, boolean isFollow) {
                                // The new state is stored first and the adapter then redraws, so
                                // getView reads it and restyles the button. A failure only shows
                                // the error text.
                                data.setFollowed(uid, isFollow);
                                ToastUtil.show(isFollow ? R.string.follow_success_tip : R.string.servicer_unfollow_success);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(long uid, boolean isFollow, String error) {
                                ToastUtil.show(error);
                            }
                        });
            }
        });
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Positions in the same period share that period's number as header id, which groups them;
        // a position past every period gets 0.
        TalentShowPeriod targetPeriod = getPeriodAt(position);

        return targetPeriod == null ? 0 : targetPeriod.getPeriod();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_header_talent_show, parent, false);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);

            // The decoration width and header padding are set only when a header is inflated.
            ImageView decoration = (ImageView) convertView.findViewById(R.id.imvDecoration);
            ((FrameLayout.LayoutParams)decoration.getLayoutParams()).width = sizes.decorationWidth;

            convertView.setPadding(0, sizes.headerPaddingTop, 0, sizes.headerPaddingBottom);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        TalentShowPeriod targetPeriod = getPeriodAt(position);
        // When no period covers the position, the time text is left as the reused view had it.
        if (targetPeriod != null) {
            String str = context.getResources().getString(R.string.talent_period, targetPeriod.getPeriod());
            // The creation time is turned from seconds into milliseconds, shown as month-day and
            // appended after two spaces.
            str += "  " + DateUtil.format(targetPeriod.getCt() * 1000L, "MM-dd");
            holder.timeText.setText(str);
        }

        return convertView;
    }

    // Finds the period whose range of items contains the given position
    private TalentShowPeriod getPeriodAt(int position) {
        // With periods holding 3 and 2 items, positions 0 to 2 fall in the first period, since
        // position + 1 is at most 3. Position 3 gives 4 > 3, so the counter becomes 3 and 4 <= 5
        // matches the second period. Position 5 matches neither, and the method returns null.
        int headerCount = data.getPeriods().size();
        int counter = 0;
        for (int i = 0; i < headerCount; i++) {
            TalentShowPeriod period = data.getPeriods().get(i);
            if (position + 1 <= counter + period.getItemCount()) {
                return period;
            } else {
                counter += period.getItemCount();
            }
        }
        return null;
    }

    private static class HeaderViewHolder {
        TextView timeText;
    }

    private static class ItemViewHolder {
        BookView bookView;
        ImageView avatarView;
        TextView nameText;
        TextView levelText;
        TextView followText;
    }
}
