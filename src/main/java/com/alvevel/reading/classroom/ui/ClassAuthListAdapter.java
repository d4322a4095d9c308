/*
 * Shows groups from a DataSource as rows with avatar, name, member count and signature, and keeps
 * a single selected position that moves when a row is clicked. Rows reuse their ViewHolder through
 * the view tag. Each bind sets the selected flag on viewSelect and installs a click listener for
 * that row's position, which updates selectedIndex and redraws the list. getSelectedGroup passes
 * the chosen item to the hosting screen.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class ClassAuthListAdapter extends DataSourceAdapter<GroupInfo> {

    /**
     * Position in the data source; it starts at 0, so the first row is selected before any click,
     * and it is not reset when the data changes.
     */
    private int selectedIndex;

    public ClassAuthListAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);
        this.selectedIndex = 0;
    }

    @Override
    protected View createView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.class_auth_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        GroupInfo info = (GroupInfo) getItem(position);
        AppComponents.getImageLoader().loadImage(info.getAvatarUrl(), viewHolder.imgAvator, R.drawable.default_avatar);
        viewHolder.textTitle.setText(info.getGroupName());
        // The member count is formatted into the class_member_count string resource.
        viewHolder.textNumber.setText(parent.getContext().getString(R.string.class_member_count, info.getMemberCount()));
        viewHolder.textDesc.setText(info.getSign());
        // Both branches set the flag, because a recycled row still carries the previous row's
        // selected state.
        if (selectedIndex == position) {
            viewHolder.viewSelect.setSelected(true);
        } else {
            viewHolder.viewSelect.setSelected(false);
        }
        // A new listener is attached on every bind, because the captured position changes when a
        // row is recycled. Example: clicking the third row sets selectedIndex to 2, and
        // notifyDataSetChanged redraws the list so that only that row shows as selected.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                selectedIndex = position;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Returns whatever getItem yields at selectedIndex; ApplyAuthListActivity checks the result
     * for null before using it.
     */
    public GroupInfo getSelectedGroup() {
        return (GroupInfo) getItem(selectedIndex);
    }

    class ViewHolder {

        @BindView(R.id.view_select)
        View viewSelect;
        @BindView(R.id.img_avator)
        ImageView imgAvator;
        @BindView(R.id.text_title)
        TextView textTitle;
        @BindView(R.id.text_number)
        TextView textNumber;
        @BindView(R.id.text_desc)
        TextView textDesc;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }
}
