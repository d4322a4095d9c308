/*
 * Holds an inflated header view showing the logged-in user's entry in the total ranking: avatar,
 * name, rank and score. The constructor inflates the layout, finds its child views and wires the
 * avatar click. bindData fills the views from a RankItem and a UserInfo and can be called again to
 * refresh them. The caller adds the view returned by getRootView to a list.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.RankItem;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

class TotalRankHeader {
    private final Context context;
    private final View rootView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView rankView;
    private TextView scoreView;

    public TotalRankHeader(Context context) {
        this.context = context;
        // Inflated without a parent, so it is attached nowhere until the caller adds it.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.view_total_rank_list_header, null);

        this.bindViews();
        this.bindListeners();
    }

    public View getRootView() {
        return this.rootView;
    }

    private void bindViews() {
        this.avatarView = this.rootView.findViewById(R.id.ivAvatar);
        this.nameView = this.rootView.findViewById(R.id.tvName);
        this.rankView = this.rootView.findViewById(R.id.tvRank);
        this.scoreView = this.rootView.findViewById(R.id.tvScore);
    }

    private void bindListeners() {
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Opens the logged-in account's page, whichever user bindData last showed.
                ReadUserDetailActivity.openRoute(context, AppComponents.getAccountManager().getUserId());
            }
        });
    }

    public void bindData(RankItem rankItem, UserInfo userInfo) {
        int padding = DisplayUtil.dpToPx(1, this.context);
        int paddingColor = this.context.getResources().getColor(R.color.color_divider);
        AppComponents.getImageLoader().displayWithBorder(userInfo.getAvatar(), this.avatarView, R.drawable.default_avatar, paddingColor, padding);
        this.nameView.setText(userInfo.getName());

        // A rank of 0 is shown as blank, and rank 5 is shown as "5".
        String weekRank = rankItem.getRank() == 0 ? "" : String.valueOf(rankItem.getRank());
        this.rankView.setText(weekRank);
        this.scoreView.setText(String.valueOf(rankItem.getScore()));
    }
}
