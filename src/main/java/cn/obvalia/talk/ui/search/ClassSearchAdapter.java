/*
 * Binds class search results to ClassListItemView rows. Each row shows a GroupInfo and its score,
 * which is looked up from the data source by the group's dialog id. Because of this, the data
 * source must be a RankSearchList. Tapping a row records the click and an event, then opens the
 * group apply screen for that group.
 */
package cn.obvalia.talk.ui.search;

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
import cn.obvalia.talk.ui.search.rank.RankSearchList;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.ui.ClassListItemView;

class ClassSearchAdapter extends DataSourceAdapter<GroupInfo> {

    public ClassSearchAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(final int position, View view, ViewGroup viewGroup) {
        final Context parentContext = viewGroup.getContext();
        // A recycled row is cast back to ClassListItemView, so every row this adapter creates must
        // inflate to that type.
        ClassListItemView classListItemView = (ClassListItemView) view;
        if (classListItemView == null) {
            classListItemView = (ClassListItemView) LayoutInflater.from(this.context).inflate(R.layout.view_item_class_discover, viewGroup, false);
        }
        final GroupInfo group = (GroupInfo) getItem(position);
        // The cast needs the RankSearchList given by the search screen; a null group skips the
        // lookup.
        final ScoreInfo scoreInfo = group == null ? null : ((RankSearchList)dataSource).getRank(group.getDialogId());
        if (group == null) {
            // A null item is logged and its view returned unbound; a recycled view still shows its
            // previous group.
            Log.e("ClassDiscover", "group is empty!!");
        } else {
            classListItemView.setGroup(group);
            classListItemView.bindStats(scoreInfo, false, false);
            // Each bind sets a new listener, replacing the one on a recycled view, so a tap opens
            // the group currently shown.
            classListItemView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(parentContext, "Class_Hot", "热门班级-点击");
                    GroupApplyActivity.openFromContext(context, group.getDialogId());
                }
            });
        }
        return classListItemView;
    }
}
