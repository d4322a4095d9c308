/*
 * Binds ranked class scores to list rows. Each ScoreInfo from the source is matched by its bussId
 * to a GroupInfo held by the same ClassRankList. The row then shows that group with its stats and
 * opens the group's apply screen on tap. The rank and enter flags are fixed at construction and
 * passed to every row.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassRankList;

public class ClassDiscoverAdapter extends DataSourceAdapter<ScoreInfo> {

    private final ClassRankList groupManager;
    private final boolean showRank;
    private final boolean showEnter;

    /**
     * The data source must be a ClassRankList, or the cast below throws. The superclass reads the
     * scored rows from it, and this adapter looks up groups in it by id.
     */
    public ClassDiscoverAdapter(Context context, DataSource<? extends ScoreInfo> dataSource, boolean showRank, boolean showEnter) {
        super(context, dataSource);
        groupManager = (ClassRankList) this.dataSource;
        this.showRank = showRank;
        this.showEnter = showEnter;
    }

    public ClassDiscoverAdapter(Context context, DataSource<? extends ScoreInfo> dataSource, boolean showRank) {
        // The enter label is off unless asked for.
        this(context, dataSource, showRank, false);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // A recycled row is reused as it is; a new row is inflated only when the list passes none.
        ClassListItemView view = (ClassListItemView) convertView;
        if (view == null) {
            view = (ClassListItemView) LayoutInflater.from(this.context)
                    .inflate(R.layout.view_item_class_discover, parent, false);
        }

        ScoreInfo scoreInfo = (ScoreInfo) this.getItem(position);
        final GroupInfo groupInfo = this.groupManager.getGroup(scoreInfo.getBussId());
        // With no group for this bussId, the error is logged and the row is hidden with its click
        // cleared, so a recycled row does not show or open the previous class.
        if (groupInfo == null) {
            Log.e("ClassDiscover", "group is empty!!");
            view.setOnClickListener(null);
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setGroup(groupInfo);
            view.bindStats(scoreInfo, showRank, showEnter);

            // A new listener is set on each bind, so a tap opens the group captured for this
            // position and not one from an earlier bind of the recycled row. The tracking event
            // uses the parent's context, while the apply screen is opened from the adapter's
            // context.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(context, "Class_Hot", "热门班级-点击");
                    GroupApplyActivity.openFromContext(ClassDiscoverAdapter.this.context,
                            groupInfo.getDialogId());
                }
            });
        }
        return view;
    }
}
