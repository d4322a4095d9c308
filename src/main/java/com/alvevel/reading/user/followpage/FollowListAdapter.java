/*
 * Renders one row per user of a follow or fans list. Each row shows the avatar, name, a formatted
 * date and a VIP badge taken from the FollowListLoader data source, and tapping it opens that
 * user's detail page. When the list belongs to the viewer, a follow button is configured as well:
 * in the fans list it offers to follow back or shows the mutual state, and in the follow list it
 * shows only the mutual label. Rows are recycled through a ViewHolder tag, so each branch resets
 * the visibility, text and listeners that a previous user could have left behind.
 */
package com.alvevel.reading.user.followpage;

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
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.FollowListLoader;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

/**
 * 关注列表适配器
 */
class FollowListAdapter extends DataSourceAdapter<UserInfo> {


    /**
     * 是否是您自己的关注/粉丝列表
     */
    private final boolean isSelf;

    /**
     * 是否是粉丝列表
     */
    private final boolean isFansList;

    /**
     * 构造方法
     *
     * @param context    执行跳转所需要的context
     * @param dataSource 数据源
     * @param isSelf 是否是本人
     * @param isFansList 是否是粉丝列表
     */
    public FollowListAdapter(Context context, DataSource<? extends UserInfo> dataSource,
                             boolean isSelf, boolean isFansList) {
        // The superclass keeps the data source as dataSource and serves getItem from it;
        // createView casts it to FollowListLoader, so callers must pass that type.
        super(context, dataSource);
        // When isSelf is false, the follow button is hidden on every row whatever the list type.
        this.isSelf = isSelf;
        // isFansList is read only when isSelf is true; the activity passes true for every list
        // type except the follow list.
        this.isFansList = isFansList;
    }

    /**
     * holder类
     */
    private class ViewHolder {
        /**
         * Child views of one row, looked up once when the row is inflated and reused for each
         * later user bound to it.
         */
        ImageView avatar;
        ImageView vipIcon;
        TextView titleText;
        TextView followButton;
        TextView dateText;
        View itemView;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // Inflation and lookups happen only for a fresh row; a recycled convertView already
        // carries its ViewHolder as the tag that is read below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_read_follow,
                    parent, false);
            ViewHolder holder = new ViewHolder();
            holder.itemView = convertView;
            holder.avatar = (ImageView)convertView.findViewById(R.id.imvUser);
            holder.vipIcon = (ImageView)convertView.findViewById(R.id.imvVip);
            holder.titleText = (TextView)convertView.findViewById(R.id.tvTitle);
            holder.followButton = (TextView)convertView.findViewById(R.id.tvFollow);
            holder.dateText = (TextView)convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final UserInfo user = (UserInfo) getItem(position);
        AppComponents.getImageLoader().loadAvatar(user.getAvatar(), holder.avatar,
                R.drawable.default_avatar, 0xFFCCCCCC, 2);
        holder.titleText.setText(user.getDisplayName());
        // This cast is unconditional, so a data source of another type throws ClassCastException
        // during binding; the instanceof check further down guards only the follow button logic.
        FollowListLoader followListLoader = (FollowListLoader) dataSource;
        // The create time is looked up by user id and scaled by 1000 before formatting; the long
        // literal keeps the product in long arithmetic, so 1500000000 becomes 1500000000000
        // without int overflow.
        holder.dateText.setText(TimeFormatter.formatTime(
                followListLoader.getCreateTime(user.getId()) * 1000L));

        // The badge needs both the per-user VIP flag and the global VIP switch; INVISIBLE rather
        // than GONE keeps the badge's space, so names line up across rows.
        if (followListLoader.isVip(user.getId()) && AppComponents.getVipInfo().isVipEnabled()) {
            holder.vipIcon.setVisibility(View.VISIBLE);
        } else {
            holder.vipIcon.setVisibility(View.INVISIBLE);
        }
        // A new listener is set on every bind, so a recycled row opens the user it currently
        // shows, not the one it was created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute((Context) FollowListAdapter.this.context,
                        user.getId());
            }
        });

        // There are three outcomes: the viewer's own fans list always shows the button, the
        // viewer's own follow list shows it only for mutual follows, and every other case hides
        // it.
        if (isSelf && dataSource instanceof FollowListLoader) {
            if (isFansList) {
                holder.followButton.setVisibility(View.VISIBLE);
                // Mutual fans get the followed-each-other label and the listener is cleared, so a
                // recycled row cannot send a follow request for a user who is already followed.
                if (((FollowListLoader) dataSource).isMutual(user.getId())) {
                    holder.followButton.setBackgroundResource(R.drawable.servicer_profile_unfollow);
                    holder.followButton.setText(
                            R.string.already_followed_each_other);
                    holder.followButton.setOnClickListener(null);
                } else {
                    holder.followButton.setBackgroundResource(R.drawable.servicer_profile_follow);
                    holder.followButton.setText(R.string.favourite);
                    // Tapping follows the fan through the follow manager; the callback captures
                    // this row's holder and user.
                    holder.followButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                @AutoClick
                                public void onClick(View v) {
                                    ClickTracker.reportClick(v);
                                    AppComponents.getFollowManager()
                                            .follow(user.getId(),
                                                    new FollowManager.FollowCallback() {
                                                        @Override
                                                        public void onSuccess(long uid,
                                                                              boolean follow) {
                                                            // On success the same button switches to the mutual
                                                            // style and drops its listener, which matches what
                                                            // isMutual renders on the next bind, and then a
                                                            // success toast appears.
                                                            holder.followButton
                                                                    .setBackgroundResource(
                                                                            R.drawable.servicer_profile_unfollow);
                                                            holder.followButton.setText(R
                                                                    .string.already_followed_each_other);
                                                            holder.followButton.setOnClickListener(null);
                                                            ToastUtil.showSuccess(FollowListAdapter.this.context
                                                                    .getString(R.string
                                                                    .servicer_follow_success));
                                                        }

                                                        @Override
                                                        public void onFailure(long uid,
                                                                              boolean follow,
                                                                              String reason) {
                                                            // On failure the button keeps its follow style and
                                                            // listener, so the user can tap again; the reason
                                                            // string is shown unchanged.
                                                            ToastUtil.showToast(reason);
                                                        }
                                                    });
                                }
                            });
                }
            } else {
                // In the viewer's own follow list, only mutual follows show the button; other rows
                // collapse it with GONE.
                if (((FollowListLoader) dataSource).isMutual(user.getId())) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setBackgroundResource(R.drawable.servicer_profile_unfollow);
                    holder.followButton.setText(R.string.already_followed_each_other);
                } else {
                    holder.followButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Lists that are not the viewer's own never show a follow button.
            holder.followButton.setVisibility(View.GONE);
        }

        return convertView;
    }

}
