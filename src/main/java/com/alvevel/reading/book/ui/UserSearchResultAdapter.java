/*
 * Shows user search results as rows with a bordered avatar and a name whose keyword matches are
 * highlighted in the main blue colour. Tapping a row opens that user's detail page. Rows are
 * recycled through a view holder stored as the tag, and every bind resets the avatar, name and
 * click listener for the current user.
 */
package com.alvevel.reading.book.ui;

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
import cn.cydevex.util.TextHighlighter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

class UserSearchResultAdapter extends DataSourceAdapter<UserInfo> {
    /**
     * Read on every bind to highlight matches. Setting it affects only rows bound afterwards, not
     * rows already drawn.
     */
    private String keyword;

    public UserSearchResultAdapter(Context context, DataSource<? extends UserInfo> data) {
        super(context, data);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        View view = null;
        UserViewHolder holder;

        // A new row is inflated, and its avatar and name views are kept in the holder stored as
        // the tag, so reuse skips the lookups.
        if (null == convertView) {
            holder = new UserViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_search_user_result, null);
            holder.avatar = (ImageView)view.findViewById(R.id.ivAvatar);
            holder.nameText = (TextView)view.findViewById(R.id.tvName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (UserViewHolder)view.getTag();
        }

        final UserInfo user = (UserInfo) getItem(position);
        // A 1dp border in the divider colour, with default_avatar passed as the fallback image.
        int borderWidth = DisplayUtil.dpToPx(1.0F, context);
        int borderColor = parent.getContext().getResources().getColor(R.color.color_divider);
        AppComponents.getImageLoader().displayWithBorder(user.getAvatar(), holder.avatar, R.drawable.default_avatar, borderColor, borderWidth);

        holder.nameText.setText(TextHighlighter.highlight(context.getResources().getColor(R.color.main_blue), user.getName(), keyword));

        // Set again on every bind so the listener captures this row's current user, not one it
        // showed before being recycled.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Main_Page", "搜索结果-点击用户");
                ReadUserDetailActivity.openRoute(context, user.getId());
            }
        });

        return view;
    }

    private class UserViewHolder {
        private ImageView avatar;
        private TextView nameText;
    }
}
