/*
 * Shows a group's members in a list, reading the member list straight from the group info and
 * optionally capping how many rows are shown. Rows are recycled through a holder kept in each
 * view's tag. The first row carries the owner label, and tapping a row opens that member's detail
 * page. refresh pulls the latest group from the group manager by dialog id and redraws the list.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;

import com.alvevel.reading.R;

import java.util.ArrayList;

class GroupMemberAdapter extends BaseAdapter {

    private final Context context;
    private GroupInfo groupInfo;

    private ArrayList<UserInfo> items;
    /**
     * Zero or negative means no cap; a positive value caps the count, so 20 members with a limit
     * of 8 show 8 rows.
     */
    private int limit;

    public GroupMemberAdapter(Context context, GroupInfo groupInfo) {
        this.context = context;
        this.items = groupInfo.getMembers();
        this.groupInfo = groupInfo;
        this.limit = 0;
    }

    /**
     * This does not notify the list, so the new cap shows only when the list next asks for
     * getCount, for example after refresh.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        if (limit > 0) {
            return Math.min(items.size(), limit);
        }
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        if (items != null) {
            return items.get(i);
        }
        return null;
    }

    /**
     * Both the group and its member list are replaced by the manager's copy for the same dialog
     * id, so changes made elsewhere appear here.
     */
    public void refresh() {
        groupInfo = AppComponents.getGroupManager().getGroup(groupInfo.getDialogId());
        items = groupInfo.getMembers();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A fresh row looks up its child views once and stores them in the holder. A recycled row
        // gets them back from the tag and skips findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_group_member, null);
            viewHolder.avatarView = (PictureView) view.findViewById(R.id.pvAvatar);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvName);
            viewHolder.ownerView = (TextView) view.findViewById(R.id.tvGroupOwner);
            viewHolder.memberLayout = (LinearLayout) view.findViewById(R.id.vgMember);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final UserInfo user = (UserInfo) getItem(i);

        // The owner label is tied to position 0. Setting GONE on other rows is needed because a
        // recycled row keeps the visibility it had before.
        if (i == 0) {
            viewHolder.ownerView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ownerView.setVisibility(View.GONE);
        }
        viewHolder.avatarView.setData(user.loadAvatar(context));
        viewHolder.nameView.setText(user.getDisplayName().trim());

        // A new listener is set on every bind so that the captured user matches this position, not
        // the member the recycled row showed before.
        viewHolder.memberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                UserDetailNavigator.openUserDetail(context, user);
            }
        });

        return view;
    }

    class ViewHolder {
        LinearLayout memberLayout;
        PictureView avatarView;
        TextView nameView;
        TextView ownerView;
    }
}
