/*
 * Lists classes as rows with an avatar and "name(member count)", reusing row views through a
 * tagged holder. Tapping a row opens that group's apply screen.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.group.GroupApplyActivity;

import com.alvevel.reading.R;

class CreatedClassListAdapter extends DataSourceAdapter<GroupInfo> {

    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups. It is stored as
     * the row's tag when the row is first inflated.
     */
    private class ViewHolder {
        private ImageView avatarView;
        private TextView nameView;
    }

    public CreatedClassListAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(int i, View view, ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        CreatedClassListAdapter.ViewHolder holder;

        if (view == null) {
            holder = new CreatedClassListAdapter.ViewHolder();
            view = LayoutInflater.from(this.context)
                    .inflate(R.layout.view_item_created_class, viewGroup, false);
            holder.avatarView = (ImageView) view.findViewById(R.id.ivAvatar);
            holder.nameView = (TextView)view.findViewById(R.id.tvName);
            view.setTag(holder);
        } else {
            // A reused row was inflated by the branch above, which set its holder as the tag.
            holder = (CreatedClassListAdapter.ViewHolder) view.getTag();
        }

        final GroupInfo groupInfo = (GroupInfo) getItem(i);

        if (groupInfo == null) {
            Log.e("ClassList", "group is empty!!");
        } else {
            // The border width is 1dp converted to pixels for this screen. It goes to the image
            // loader together with the divider color and the default avatar drawable.
            int borderWidth = DisplayUtil.dp2px(1, context);
            int borderColor = context.getResources().getColor(R.color.color_divider);
            AppComponents.getImageLoader().loadImage(groupInfo.getAvatarUrl(), holder.avatarView,
                    R.drawable.default_avatar, borderColor, borderWidth);

            // For a group named Sunflower with 12 members this gives "Sunflower(12)".
            String name = groupInfo.getGroupName() + "(" + groupInfo.getMemberCount() + ")";
            holder.nameView.setText(name);

            // The listener is replaced on each bind, so a tap opens the group shown at this
            // position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    GroupApplyActivity.openFromContext(CreatedClassListAdapter.this.context,
                            groupInfo.getDialogId());
                }
            });
        }
        return view;
    }
}
