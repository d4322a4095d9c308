/*
 * A list header that shows the top three readers, each with an avatar, a name and a score. It
 * starts hidden by a negative top padding; bindRanks reveals it by clearing that padding and
 * filling the three slots, and hideHeader pushes it out again. Once the view is detached from its
 * window, the detached flag makes both calls return at once, so late data callbacks leave it
 * alone. Each avatar tap opens the matching user's detail page.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.RankItem;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

public class TopThreeRankHeader extends RelativeLayout {
    private ImageView firstAvatar;
    private ImageView secondAvatar;
    private ImageView thirdAvatar;

    private TextView firstName;
    private TextView firstCount;
    private TextView secondName;
    private TextView secondCount;
    private TextView thirdName;
    private TextView thirdCount;

    /**
     * Set once in onDetachedFromWindow and never cleared, so a detached header keeps its last
     * state even if it is attached again.
     */
    private boolean detached;

    public TopThreeRankHeader(Context context) {
        super(context);
        bindViews();
    }

    private void bindViews() {
        // The layout is inflated with attachToRoot false and then added, so its root becomes a
        // child of this layout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.top_rank_header, this, false));
        firstAvatar = findViewById(R.id.imvFirstAvatar);
        firstName = findViewById(R.id.tvFirstName);
        firstCount = findViewById(R.id.tvFirstCount);
        secondAvatar = findViewById(R.id.imvSecondAvatar);
        secondName = findViewById(R.id.tvSecondName);
        secondCount = findViewById(R.id.tvSecondCount);
        thirdAvatar = findViewById(R.id.imvThirdAvatar);
        thirdName = findViewById(R.id.tvThirdName);
        thirdCount = findViewById(R.id.tvThirdCount);
        // a negative top padding pushes the header out of sight until ranks are bound
        setPadding(0, DisplayUtil.dpToPx(-200, getContext()), 0, 0);
    }

    /**
     * Each UserInfo must pair with the RankItem beside it: name and avatar come from the user, the
     * score from the item. All six arguments are read without null checks.
     */
    public void bindRanks(final UserInfo firstUser, final RankItem first,
                          final UserInfo secondUser, final RankItem second,
                          final UserInfo thirdUser, final RankItem third) {

        if (detached) {
            return;
        }

        // Clears the hiding offset set by bindViews or hideHeader, revealing the header.
        setPadding(0, 0, 0, 0);
        AppComponents.getImageLoader().displaySmall(firstUser.getAvatar(), firstAvatar, R.drawable.default_avatar);
        firstName.setText(firstUser.getName());
        firstCount.setText(String.valueOf(first.getScore()));
        firstAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Opens the detail page by the UserInfo id rather than by the RankItem's user id.
                ReadUserDetailActivity.openRoute(getContext(), firstUser.getId());
            }
        });

        AppComponents.getImageLoader().displaySmall(secondUser.getAvatar(), secondAvatar, R.drawable.default_avatar);
        secondName.setText(secondUser.getName());
        secondCount.setText(String.valueOf(second.getScore()));
        secondAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadUserDetailActivity.openRoute(getContext(), secondUser.getId());
            }
        });

        AppComponents.getImageLoader().displaySmall(thirdUser.getAvatar(), thirdAvatar, R.drawable.default_avatar);
        thirdName.setText(thirdUser.getName());
        thirdCount.setText(String.valueOf(third.getScore()));
        thirdAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadUserDetailActivity.openRoute(getContext(), thirdUser.getId());
            }
        });
    }

    public void hideHeader() {
        if (detached) {
            return;
        }

        // Uses the same -200dp offset as construction, so a hidden header looks the same as a new
        // one.
        setPadding(0, DisplayUtil.dpToPx(-200, getContext()), 0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // super runs first, as an onDetachedFromWindow override must call it, and then the flag
        // blocks any later binding.
        detached = true;
    }
}
