/*
 * Builds the header above the weekly ranking that shows the logged-in user's own standing: avatar,
 * name, today's score, total score and weekly rank. The constructor inflates the layout, finds its
 * views and wires three taps. The question icon opens the weekly rank rules web page, the total
 * rank text opens TotalRankListActivity for bussId, and the avatar opens the account's detail
 * page. WeeklyRankFragment calls bindData after each data load, and it can be called repeatedly.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.RankItem;
import com.alvevel.reading.classroom.data.WeekScoreInfo;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

class WeeklyRankHeader {
    /**
     * Serves as the context for inflation, resources, analytics events and starting activities.
     */
    private final Activity activity;
    private final View rootView;
    private final long bussId;
    private ImageView avatarView;
    private TextView nameView;
    private TextView todayScoreView;
    private TextView totalScoreView;
    private TextView totalRankView;
    private ImageView questionView;
    private TextView weekRankView;

    /**
     * bussId is forwarded only to the total-rank page; the avatar click opens the logged-in
     * account instead.
     */
    public WeeklyRankHeader(Activity activity, long bussId) {
        this.activity = activity;
        this.bussId = bussId;
        // Inflated without a parent; WeeklyRankFragment adds it as a list header.
        this.rootView = LayoutInflater.from(activity).inflate(R.layout.view_rank_list_header, null);

        this.bindViews();
        this.bindListeners();
    }

    public View getRootView() {
        return this.rootView;
    }

    private void bindViews() {
        this.avatarView = this.rootView.findViewById(R.id.ivAvatar);
        this.nameView = this.rootView.findViewById(R.id.tvName);
        this.todayScoreView = this.rootView.findViewById(R.id.tvTodayScore);
        this.totalScoreView = this.rootView.findViewById(R.id.tvTotalScore);
        this.totalRankView = this.rootView.findViewById(R.id.tvTotalRank);
        this.questionView = this.rootView.findViewById(R.id.ivQuestion);
        this.weekRankView = this.rootView.findViewById(R.id.tvWeakRank);
    }

    private void bindListeners() {
        this.questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Reports the analytics event before opening the rules page.
                ShareReport.reportEvent(activity, "Class_Event", "TAB排行榜-04周排行");
                WebViewActivity.open(activity, WebPage.kClassroomWeekRankRule.getUrl());
            }
        });

        this.totalRankView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(activity, "Class_Event", "TAB排行榜-02点总排行榜");
                // Opening the total ranking is the only use of bussId.
                TotalRankListActivity.openRankPage(activity, bussId);
            }
        });

        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadUserDetailActivity.openRoute(activity, AppComponents.getAccountManager().getUserId());
            }
        });
    }

    /**
     * All three arguments are read without null checks: userInfo supplies avatar and name,
     * scoreInfo the scores, and rankItem the weekly rank.
     */
    public void bindData(WeekScoreInfo scoreInfo, RankItem rankItem, UserInfo userInfo) {
        int padding = DisplayUtil.dpToPx(1, this.activity);
        int paddingColor = this.activity.getResources().getColor(R.color.color_divider);
        AppComponents.getImageLoader().displayWithBorder(userInfo.getAvatar(),
                this.avatarView,
                R.drawable.default_avatar,
                paddingColor,
                padding);
        this.nameView.setText(userInfo.getName());
        this.totalScoreView.setText(String.valueOf(scoreInfo.getTotalScore()));

        String score = String.valueOf(scoreInfo.getTodayScore());
        String todayScore = this.activity.getString(R.string.red_flowers_today, score);
        // applyColor receives 4 and the score's length along with the formatted text, so the
        // styled part depends on how many characters the score has; a score of 12 passes 2.
        CharSequence styleScore = SpanUtils.applyColor(4, score.length(), todayScore, this.activity.getResources().getColor(R.color.orange));
        this.todayScoreView.setText(styleScore);

        // A rank of 0 is shown as a dash, unlike TotalRankHeader, which shows blank; rank 7 is
        // shown as "7".
        String weekRank = rankItem.getRank() == 0 ? "—" : String.valueOf(rankItem.getRank());
        this.weekRankView.setText(weekRank);
    }
}
