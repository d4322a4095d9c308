/*
 * Binds each enrollable product to a recycled list row, showing its book title, level badge,
 * cover, like count, score and publish date. The adapter shares one TalentShowChoice with the
 * hosting screen. It reads the selected id to draw each row's select icon and calls
 * toggleSelection when that icon is tapped, so the choice object holds the selection and the rows
 * only mirror it. A tap on the cover opens the book detail, and a tap anywhere else on the row
 * opens the product detail.
 */
package com.alvevel.reading.talentshow.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.talentshow.rank.TalentShowChoice;

/**
 * 报名时，显示可报名的作品
 */
public class EnrollProductAdapter extends DataSourceAdapter<ProductInfo> {
    /**
     * This is the same object handed to the superclass as the data source. It is kept here so rows
     * can compare against the selected id and change the selection.
     */
    private final TalentShowChoice choice;

    public EnrollProductAdapter(Context context, TalentShowChoice choice) {
        super(context, choice);
        this.choice = choice;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only when no recycled row is offered. The holder stored
        // as the view's tag lets later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_enroll_product, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.imvCover);
            holder.levelText = (TextView) convertView.findViewById(R.id.tvLevel);
            holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
            holder.likeText = (TextView) convertView.findViewById(R.id.tvLike);
            holder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelectIcon);
            convertView.setTag(holder);
        }

        // Rows are reused, so every field below is set on each call, including the clearing
        // branches. This keeps a recycled view from showing the previous item's title, badge or
        // cover.
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        final ProductInfo item = (ProductInfo) getItem(position);
        final BookInfo bookInfo = item.getBook();

        if (bookInfo != null) {
            holder.titleText.setText(bookInfo.getTitle());

            LevelInfo level = bookInfo.getLevelInfo();
            if (level != null) {
                holder.levelText.setText(level.getName());

                // mutate() gives this row its own drawable state, so setting this level's color
                // does not recolor other badges loaded from the same resource.
                GradientDrawable bg = (GradientDrawable) ContextCompat.getDrawable(context,
                        R.drawable.bg_collection_level).mutate();

                bg.setColor(LevelInfo.getLevelColor(context, level));
                holder.levelText.setBackgroundDrawable(bg);
            } else {
                holder.levelText.setText("");
                holder.levelText.setBackgroundDrawable(null);
            }
            // The 4 dp corner radius is converted to pixels for the current screen density before
            // the cover is loaded.
            int radius = DisplayUtil.dpToPx(4, context);
            AppComponents.getImageLoader().loadRoundedImage(bookInfo.getTinyCoverUrl(), holder.cover, radius);
        } else {
            holder.titleText.setText("");
            holder.levelText.setText("");
            holder.levelText.setBackgroundDrawable(null);
            // Clears the cover so a recycled row does not keep an image from an earlier item when
            // this product has no book.
            holder.cover.setImageDrawable(null);
        }
        holder.likeText.setText(Long.toString(item.getLikeCount()));
        holder.scoreText.setText(String.format(context.getString(R.string.server_points),
                String.valueOf(item.getScore())));
        // The publish time is treated as seconds and multiplied by 1000L to get milliseconds for
        // the formatter. The long literal keeps the multiplication in long arithmetic.
        holder.dateText.setText(TimeFormatter.formatTime(item.getPublishTime() * 1000L));

        // Selection is decided by product id equality with the choice's selected id, so only rows
        // whose id matches are drawn as selected.
        holder.selectIcon.setSelected(item.getProductId() == choice.getSelectedId());

        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // With no book there is nothing to open. The click is still reported above.
                if (null != bookInfo)
                    PictureBookDetailActivity.startDetailFromContext(context, bookInfo.getBookId());
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ProductDetailActivity.openDetailRoute(context, item.getProductId());
            }
        });

        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The icon is flipped using the state before the toggle: an item that was already
                // selected turns off, any other turns on. toggleSelection then updates the shared
                // choice.
                if (item.getProductId() == choice.getSelectedId()) {
                    holder.selectIcon.setSelected(false);
                } else {
                    holder.selectIcon.setSelected(true);
                }
                choice.toggleSelection(item);
            }
        });

        return convertView;

    }

    /**
     * Caches a row's child views. createView stores it in the view's tag.
     */
    private class ViewHolder {
        private ImageView cover;
        private TextView levelText;
        private TextView titleText;
        private TextView dateText;
        private TextView likeText;
        private TextView scoreText;
        private ImageView selectIcon;
    }
}
