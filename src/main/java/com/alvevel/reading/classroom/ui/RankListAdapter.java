/*
 * Renders one row per RankItem from a weekly or total rank data source, showing an avatar with a
 * thin border, a name, a rank and a score. Each row's user is looked up by the item's user id in
 * the backing list. The list is treated as a ClassUserWeekRankList when it is one and as a
 * ClassUserTotalRankList otherwise. Tapping the avatar may report an analytics event, then opens
 * that user's detail page.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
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
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;
import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassUserTotalRankList;
import com.alvevel.reading.classroom.data.ClassUserWeekRankList;
import com.alvevel.reading.classroom.data.RankItem;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

class RankListAdapter extends DataSourceAdapter<RankItem> {
    /**
     * When null or empty, avatar clicks report no analytics event; the owning screen sets it after
     * construction.
     */
    private String eventLabel = null;

    public RankListAdapter(Context context, DataSource<? extends RankItem> dataSource) {
        super(context, dataSource);
    }

    public void setEventLabel(String eventLabel) {
        this.eventLabel = eventLabel;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        // The parent's context is captured by the click handler and used for sizes and colors,
        // while inflation uses the adapter's context.
        final Context itemContext = parent.getContext();
        RankItemViewHolder itemViewHolder;

        View cv = convertView;
        // A null convertView means a fresh inflation; otherwise the holder comes back from the
        // tag.
        if (convertView == null) {
            itemViewHolder = new RankItemViewHolder();
            cv = LayoutInflater.from(context).inflate(R.layout.view_item_rank_list, parent, false);
            itemViewHolder.avatarView = cv.findViewById(R.id.ivAvatar);
            itemViewHolder.nameView = cv.findViewById(R.id.tvName);
            itemViewHolder.scoreView = cv.findViewById(R.id.tvScore);
            itemViewHolder.rankView = cv.findViewById(R.id.tvRank);
            cv.setTag(itemViewHolder);
        } else {
            itemViewHolder = (RankItemViewHolder) convertView.getTag();
        }

        final RankItem item = (RankItem) this.getItem(position);

        // user details live in the weekly or the total list, whichever backs this adapter
        UserInfo userInfo;
        if (this.dataSource instanceof ClassUserWeekRankList) {
            userInfo = ((ClassUserWeekRankList) this.dataSource).getUser(item.getUserId());
        } else {
            userInfo = ((ClassUserTotalRankList) this.dataSource).getUser(item.getUserId());
        }
        // Draws a 1dp border in the divider color around the avatar, with the default avatar as
        // placeholder.
        int padding = DisplayUtil.dpToPx(1, itemContext);
        int paddingColor = itemContext.getResources().getColor(R.color.color_divider);
        AppComponents.getImageLoader().displayWithBorder(userInfo.getAvatar(),
                itemViewHolder.avatarView,
                R.drawable.default_avatar,
                paddingColor,
                padding);
        itemViewHolder.nameView.setText(userInfo.getName());
        // Rank and score come from the RankItem, not from UserInfo.
        itemViewHolder.rankView.setText(String.valueOf(item.getRank()));
        itemViewHolder.scoreView.setText(String.valueOf(item.getScore()));

        // Rebound on every call so the captured item matches the row after recycling.
        itemViewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Checked at click time, so a label set after the rows were drawn still applies.
                if (eventLabel != null && eventLabel.length() > 0) {
                    ShareReport.reportEvent(itemContext, "Class_Event", eventLabel);
                }
                ReadUserDetailActivity.openRoute(itemContext, item.getUserId());
            }
        });

        return cv;
    }

    private class RankItemViewHolder {
        private TextView nameView;
        private TextView scoreView;
        private TextView rankView;
        private ImageView avatarView;
    }

}
