/*
 * Shows homework entries from a paged data source as cards with the publisher's avatar and name,
 * creation and deadline times, the description, a check button and an embedded list of the
 * homework's books. The data source must be a HomeworkList, since the constructor casts it to read
 * users, books and the class head count from it. Edit mode, set by the caller, decides whether a
 * card offers its extra action and whether the check button opens the teacher's check list or the
 * classmates' status list. The history flag is also handed to each nested book adapter as its
 * expired flag.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DateUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.classroom.homework.HomeworkList;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

import java.util.Calendar;

class HomeworkListAdapter extends DataSourceAdapter<HomeworkInfo> {

    /**
     * The same object as the data source, kept with its concrete type for getUser, getBooks and
     * getHeadCount.
     */
    private HomeworkList homeworkList;
    /**
     * Fixed per adapter: true makes the nested book rows expired and, in edit mode, swaps the icon
     * for a delete text.
     */
    private boolean isHistory;
    private boolean editMode = false;
    private ItemActionListener listener;

    public HomeworkListAdapter(Context context, DataSource<? extends HomeworkInfo> dataSource,
                               boolean history) {
        super(context, dataSource);
        homeworkList = (HomeworkList)dataSource;
        isHistory = history;
    }

    /**
     * Only stores the flag; cards already on screen change when the list next rebuilds them, which
     * this method does not request.
     */
    public void setEditMode(boolean mode) {
        editMode = mode;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        HomeworkItemHolder holder;
        View v;
        // Each newly inflated card gets its own HomeworkBookAdapter, created once and kept on the
        // nested ListView; on recycling only its data is replaced further down.
        if (convertView == null) {
            holder = new HomeworkItemHolder();
            v = LayoutInflater.from(context).inflate(R.layout.view_item_homework, parent, false);
            holder.avatarView = (ImageView)v.findViewById(R.id.imvAvatar);
            holder.vipView = (ImageView)v.findViewById(R.id.imvVip);
            holder.nameView = (TextView)v.findViewById(R.id.tvName);
            holder.createTimeView = (TextView)v.findViewById(R.id.tvPublishTime);
            holder.moreIcon = (ImageView)v.findViewById(R.id.ivMore);
            holder.moreText = (TextView)v.findViewById(R.id.tvMore);
            holder.descView = (TextView)v.findViewById(R.id.tvDesc);
            holder.deadlineView = (TextView)v.findViewById(R.id.tvDeadline);
            holder.checkButton = (TextView)v.findViewById(R.id.tvCheck);
            holder.topicList = (ListView)v.findViewById(R.id.vgContent);
            HomeworkBookAdapter adapter = new HomeworkBookAdapter(context, isHistory);
            holder.topicList.setAdapter(adapter);
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (HomeworkItemHolder)v.getTag();
        }
        final HomeworkInfo item = (HomeworkInfo) getItem(position);
        // getUser must return a user for every item's uid, because its avatar, id, gov value and
        // name are read directly below.
        final UserInfo user = homeworkList.getUser(item.getUid());
        AppComponents.getImageLoader().display(user.getAvatar(), holder.avatarView,
                R.drawable.default_avatar);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute(context, user.getId());
            }
        });
        // A gov value of 3 is the only one that shows the badge icon; any other value hides it, so
        // a recycled card loses a stale badge.
        if (user.getGov() == 3) {
            holder.vipView.setVisibility(View.VISIBLE);
            holder.vipView.setImageResource(R.drawable.icon_v);
        }
        else {
            holder.vipView.setVisibility(View.GONE);
        }
        holder.nameView.setText(user.getName());
        // The current year is read once per bind and used for both the creation and deadline
        // stamps; each stamp drops its first five characters, the year and its hyphen, only when
        // it falls in that year.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String date = DateUtil.format(item.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm");
        // Drop the year when it is the current one
        if (year.equals(date.substring(0, 4))) {
            date = date.substring(5, date.length());
        }
        String created = context.getString(R.string.class_create_time) + date;
        holder.createTimeView.setText(created);
        holder.descView.setText(item.getDesc());
        // date is reused for the deadline, formatted with the same pattern and trimmed by the same
        // rule as the creation time.
        date = DateUtil.format(item.getDeadline() * 1000L, "yyyy-MM-dd HH:mm");
        if (year.equals(date.substring(0, 4))) {
            date = date.substring(5, date.length());
        }
        String deadline = context.getString(R.string.deadline)  + date;
        holder.deadlineView.setText(deadline);

        // Both action views start hidden on every bind, so a card recycled from edit mode does not
        // keep them once edit mode is off.
        holder.moreIcon.setVisibility(View.GONE);
        holder.moreText.setVisibility(View.GONE);
        // In edit mode the history list shows a delete text and the current list an icon. Both
        // call the same listener, and nothing happens while no listener is set.
        if (editMode) {
            if (isHistory) {
                holder.moreText.setVisibility(View.VISIBLE);
                holder.moreText.setText(R.string.delete);
            }
            else {
                holder.moreIcon.setVisibility(View.VISIBLE);
            }
            // One listener instance serves both views and captures this row's item, so the
            // callback receives the homework shown on the tapped card.
            View.OnClickListener l = new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (null != listener) {
                        listener.onItemAction(item);
                    }
                }
            };
            holder.moreIcon.setOnClickListener(l);
            holder.moreText.setOnClickListener(l);
        }
        else {
            if (isHistory) {
            }
        }

        // Edit mode sends the check button to the per-student check list, and otherwise it goes to
        // the status list; both calls cast context to Activity, so the adapter must be built with
        // an Activity.
        if (editMode) {
            holder.checkButton.setText(context.getString(R.string.class_check_homework));
            holder.checkButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(context, "Class_Event", "TAB作业-05检查作业");
                    HomeworkCheckActivity.openCheckList((Activity)context, item.getBussId(),
                            item.getWorkId());
                }
            });
        }else {
            holder.checkButton.setText(context.getString(R.string.class_homework_view_student));
            holder.checkButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(context, "Class_Event", "TAB作业-05看同学作业");
                    HomeworkCheckActivity.openStatusList((Activity)context, item.getBussId(),
                            item.getWorkId());
                }
            });
        }

        // The nested adapter is fetched back from the ListView and given this item's topics
        // together with the list-wide book map and head count; its setData refreshes it.
        HomeworkBookAdapter adapter = (HomeworkBookAdapter)holder.topicList.getAdapter();
        adapter.setData(item.getTopics(), homeworkList.getBooks(), homeworkList.getHeadCount());

        return v;
    }

    /**
     * Set through setListener and may stay unset, in which case edit-mode action taps are only
     * tracked.
     */
    public interface ItemActionListener {
        void onItemAction(HomeworkInfo item);
    }

    /**
     * Child views of one card plus its nested topic list, stored as the card's tag.
     */
    private class HomeworkItemHolder {
        private ImageView avatarView;
        private ImageView vipView;
        private TextView nameView;
        private TextView createTimeView;
        private ImageView moreIcon;
        private TextView moreText;
        private TextView descView;
        private TextView deadlineView;
        private TextView checkButton;
        private ListView topicList;
    }
}
