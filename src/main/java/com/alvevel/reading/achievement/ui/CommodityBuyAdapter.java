/*
 * Shows the people who bought a commodity. Each record's uid is looked up in the
 * CommodityOnSaleList data source to fill the name, avatar and VIP badge, and the buy time comes
 * from the record itself. Tapping the row opens the buyer's profile, and tapping the commodity
 * image opens that buyer's commodity list. A record whose user is not found gets a blank row with
 * no profile link.
 */
package com.alvevel.reading.achievement.ui;

import android.content.Context;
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
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.CommodityBuyRecord;
import com.alvevel.reading.achievement.data.CommodityOnSaleList;

public class CommodityBuyAdapter extends DataSourceAdapter<CommodityBuyRecord> {

    /**
     * The data source must be a CommodityOnSaleList, since createView casts it back to look up
     * users and sale state.
     */
    public CommodityBuyAdapter(Context context, CommodityOnSaleList dataSource) {
       super(context, dataSource);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Holders are built only for new inflations; recycled views already carry one in their
        // tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.view_item_commodity_buy, parent, false);
            BuyViewHolder holder = new BuyViewHolder();
            holder.container = convertView.findViewById(R.id.container);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.imvAvatar);
            holder.vipView = (ImageView) convertView.findViewById(R.id.imvVip);
            holder.commodityView = (ImageView) convertView.findViewById(R.id.imvCommodity);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.timeView = (TextView) convertView.findViewById(R.id.tvDescription);
            convertView.setTag(holder);
        }

        BuyViewHolder holder = (BuyViewHolder) convertView.getTag();
        CommodityBuyRecord buyRecord = (CommodityBuyRecord) getItem(position);
        // May be null when the list has no user for this uid; the else branch below handles that
        // case.
        final UserInfo user = ((CommodityOnSaleList) dataSource).getUser(buyRecord.getUid());
        if (user != null) {
            holder.nameView.setText(user.getName());
            AppComponents.getImageLoader().loadAvatar(user.getAvatar(), holder.avatarView, R.drawable.default_avatar);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);

                    // The event is reported only when firstLabel is set; the profile opens either
                    // way.
                    if (firstLabel != null) {
                        ShareReport.reportEvent(CommodityBuyAdapter.this.context, firstLabel, "查看兑换的人点击");
                    }
                    UserDetailNavigator.openUserDetail(CommodityBuyAdapter.this.context, user);
                }
            });

            // The badge shows only when the user's id is on sale in the list and the VIP feature
            // is enabled; INVISIBLE rather than GONE keeps the row layout steady.
            if (((CommodityOnSaleList) dataSource).isOnSale(user.getId())
                    && AppComponents.getVipInfo().isEnabled()) {
                holder.vipView.setVisibility(View.VISIBLE);
            } else {
                holder.vipView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Every field is reset because a recycled row could otherwise keep the previous
            // buyer's name, avatar, badge or click listener.
            holder.nameView.setText("");
            holder.avatarView.setImageResource(R.drawable.default_avatar);
            holder.container.setOnClickListener(null);
            holder.vipView.setVisibility(View.INVISIBLE);
        }
        // The record time is in seconds and is multiplied by 1000L into milliseconds using long
        // arithmetic, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
        holder.timeView.setText(this.context.getString(R.string.commodity_buy_time,
                TimeFormatter.formatTime(buyRecord.getCreateTime() * 1000L)));
        // Set on every bind, even without a user, so the listener from a recycled row is always
        // replaced; it returns early when user is null.
        holder.commodityView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                if (user == null) {
                    return;
                }
                ShareReport.reportEvent(CommodityBuyAdapter.this.context, firstLabel, "查看兑换人的成就点击");
                CommodityTopicListActivity.start(CommodityBuyAdapter.this.context, user.getId());
            }
        });
        return convertView;
    }

    private static class BuyViewHolder {
        private View container;
        private ImageView avatarView;
        private ImageView vipView;
        private ImageView commodityView;
        private TextView nameView;
        private TextView timeView;
    }
}
