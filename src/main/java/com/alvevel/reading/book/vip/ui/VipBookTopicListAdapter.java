/*
 * Fills a grid of VIP topic cards from a data source, sizing each card from a VipBookSizeConfig.
 * Every bind first applies sizes through applyLayout, then fills either a real topic or, at the
 * last position, a placeholder card that only shows a toast. Real topics load their cover image
 * through a posted task and open the topic detail screen on click, which requires the adapter's
 * context to be an Activity. Replacing the config through updateSizeConfig rebinds the visible
 * cards.
 */
package com.alvevel.reading.book.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.book.vip.topic.TopicInfo;
import com.alvevel.ui.widgets.CornerImageView;

public class VipBookTopicListAdapter extends DataSourceAdapter<TopicInfo> {
    private VipBookSizeConfig sizeConfig;

    public VipBookTopicListAdapter(Context context,
                                   DataSource<? extends TopicInfo> dataSource,
                                   VipBookSizeConfig sizeConfig) {
        super(context, dataSource);
        this.sizeConfig = sizeConfig;
    }

    /**
     * Visible rows rebind, and applyLayout sees the changed card size on the next createView.
     */
    public void updateSizeConfig(VipBookSizeConfig config) {
        this.sizeConfig = config;
        this.notifyDataSetChanged();
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.vip_book_topic_list_item, parent, false);
            TopicItemHolder item = new TopicItemHolder();
            item.cover = (ImageView) convertView.findViewById(R.id.imvCover);
            item.nameText = (TextView) convertView.findViewById(R.id.tvName);
            item.background = convertView.findViewById(R.id.viewBg);
            convertView.setTag(item);
        }
        // Must run after the setTag above, since applyLayout reads the holder from the view tag.
        applyLayout(convertView, position);


        final TopicItemHolder holder = (TopicItemHolder) convertView.getTag();
        final TopicInfo topic = (TopicInfo) this.getItem(position);
        // 最后一项是占位卡片
        if (position >= this.getCount() - 1) {
            AppComponents.getImageLoader().loadResImage(R.drawable.topic_stub, holder.cover);
            holder.nameText.setText(R.string.vip_book_stub);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ToastUtil.show(R.string.vip_book_new_desc);
                }
            });
        } else {
            // The load is posted to the cover view's queue, so it runs after this bind returns
            // rather than inside it; the task captures this row's topic and holder.
            holder.cover.post(new Runnable() {
                @Override
                public void run() {
                    AppComponents.getImageLoader().loadImage(topic.getPicUrl(), holder.cover);
                }
            });
            holder.nameText.setText(topic.getBigName());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The cast to Activity throws if the adapter was given a non-Activity context.
                    VipBookTopicDetailActivity.openTopicByRoute(
                            (Activity) context,
                            topic.getTopicId(),
                            topic.getOfficialPic(),
                            topic.getOfficialRoute()
                    );
                }
            });
        }
        return convertView;
    }

    /**
     * Resizes a row only when its background size differs from the config, so recycled rows
     * already at the current size skip the bitmap load and the parameter changes. Width and height
     * are both compared, so a change in either one triggers the full reapply.
     */
    private void applyLayout(View convertView, int position) {
        TopicItemHolder holder = (TopicItemHolder) convertView.getTag();

        if (holder.background.getLayoutParams().height != this.sizeConfig.cardHeight
                || holder.background.getLayoutParams().width != this.sizeConfig.cardWidth) {
            holder.cover.getLayoutParams().height = this.sizeConfig.coverHeight;
            holder.cover.getLayoutParams().width = this.sizeConfig.coverWidth;
            // The cover must be a CornerImageView in the layout or the cast throws; the first two
            // corner arguments get 10 dp and the last two get 0.
            int corner = DisplayUtil.dpToPx(10, this.context);
            ((CornerImageView) holder.cover).setCorner(corner, corner, 0, 0);

            // The background bitmap is requested with the card width and height as its target
            // size.
            holder.background.setBackgroundDrawable(
                    new BitmapDrawable(
                            AppComponents.getImageLoader().loadBitmap(
                                    R.drawable.vip_book_topic_item_bg,
                                    this.sizeConfig.cardWidth,
                                    this.sizeConfig.cardHeight
                            )
                    )
            );


            // Written after the bitmap so the comparison at the top matches on the next bind and
            // this block is skipped.
            holder.background.getLayoutParams().height = this.sizeConfig.cardHeight;
            holder.background.getLayoutParams().width = this.sizeConfig.cardWidth;

            holder.nameText.setPadding(
                    DisplayUtil.dpToPx(12, this.context),
                    0,
                    this.sizeConfig.textPadding,
                    this.sizeConfig.textPadding
            );
            convertView.setPadding(0, 0, 0, this.sizeConfig.bottomPadding);

        }
    }


    private class TopicItemHolder {
        public ImageView cover;
        public TextView nameText;
        public View background;
    }
}
