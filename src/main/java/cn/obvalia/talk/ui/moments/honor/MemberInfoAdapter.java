/*
 * Adapts a list of `Like` entries into rows that show each liker's avatar and display name, looked
 * up by uid through the member-info manager. Rows are recycled through a holder stored in the view
 * tag. The divider's side margins depend on whether the row is the last one, and tapping a row
 * opens that user's detail page.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.moments.model.Like;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;

import com.alvevel.reading.R;

public class MemberInfoAdapter extends DataSourceAdapter<Like> {

    private final LayoutInflater inflater;

    /**
     * Caches the child views of one inflated row so recycled rows skip the `findViewById` lookups.
     */
    private class MemberInfoHolder {
        public PictureView avatarView;
        public TextView nameView;
        public View dividerView;
    }

    public MemberInfoAdapter(Context context, DataSource<? extends Like> dataSource) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        MemberInfoHolder holder;
        if (convertView == null) {
            holder = new MemberInfoHolder();
            // The fixed layout params are set after inflation because the layout is inflated with
            // a null parent.
            convertView = inflater.inflate(R.layout.view_item_member_info, null);
            holder.avatarView = convertView.findViewById(R.id.pvAvatar);
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.dividerView = convertView.findViewById(R.id.viewDivider);

            convertView.setTag(holder);
            // Each new row is forced to full width and a 65dp height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(65.0f, context)));
        } else {
            holder = (MemberInfoHolder)convertView.getTag();
        }

        Like like = dataSource.itemAt(position);
        // The profile comes from the member-info manager by uid rather than from the `Like`
        // itself, and that `user` is captured by the click listener below.
        final UserInfo user = AppComponents.getMemberInfoManager().getMember(like.getUid());
        holder.avatarView.setData(user.loadAvatar(context));
        holder.nameView.setText(user.getDisplayName());

        // The divider's existing params are reused when present, and a match-parent, 1px-high set
        // is created only when it has none.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)holder.dividerView.getLayoutParams();
        if (margin == null) {
            margin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, 1);
        }
        // The last row's divider runs edge to edge, while every other row's divider is inset 15dp
        // on both sides. For example, with 5 items, only position 4 gets zero margins.
        if (position == dataSource.itemCount() - 1) {
            margin.setMargins(0, 0, 0, 0);
        }
        else {
            margin.setMargins(DisplayUtil.dpToPx(15.0f, context), 0, DisplayUtil.dpToPx(15.0f, context), 0);
        }
        holder.dividerView.setLayoutParams(margin);

        // A new listener is attached on every bind, so a recycled row always opens the user it
        // currently shows and not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                UserDetailNavigator.openUserDetail(context, user);
            }
        });

        return convertView;
    }
}
