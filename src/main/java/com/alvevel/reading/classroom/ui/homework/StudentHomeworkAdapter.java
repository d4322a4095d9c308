/*
 * Shows one list row per student in a class homework check. The shared ClassCheckUsers object is
 * the row source and also supplies each student's profile and the homework's topic total.
 * createView reuses a recycled row through the holder kept in its tag, then fills in the avatar,
 * finish date, award, name and progress. Tapping the row opens that student's homework detail, and
 * tapping the avatar opens the student's profile.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.TimeUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.ClassCheckUsers;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.classroom.homework.UserWorkStatus;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

/**
 * 个人作业列表Adapter
 */

class StudentHomeworkAdapter extends DataSourceAdapter<UserWorkStatus> {
    /**
     * This is the same object passed to the superclass as the data source. It is kept here to look
     * up users by uid and to read the homework info and the ids used when opening the detail
     * screen.
     */
    private final ClassCheckUsers homeworkData;

    public StudentHomeworkAdapter(Context context, ClassCheckUsers homeworkData) {
        super(context, homeworkData);
        this.homeworkData = homeworkData;
    }


    @Override
    protected View createView(int position, View view, ViewGroup viewGroup) {
        // A null view means no recycled row is available, so the layout is inflated and its
        // children are cached in a holder stored as the tag; rows reused later skip every
        // findViewById call.
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.view_homework_item, viewGroup, false);
            StudentHomeworkHolder studentHomeworkHolder = new StudentHomeworkHolder();
            studentHomeworkHolder.avatar = (ImageView) view.findViewById(R.id.imvAvatar);
            studentHomeworkHolder.awardIcon = (ImageView) view.findViewById(R.id.imvAward);
            studentHomeworkHolder.name = (TextView) view.findViewById(R.id.tvName);
            studentHomeworkHolder.status = (TextView) view.findViewById(R.id.tvStatus);
            studentHomeworkHolder.awardText = (TextView)view.findViewById(R.id.tvAward) ;
            studentHomeworkHolder.finishDate = (TextView)view.findViewById(R.id.tvFinishDate) ;
            view.setTag(studentHomeworkHolder);
        }
        StudentHomeworkHolder studentHomeworkHolder = (StudentHomeworkHolder) view.getTag();
        final UserWorkStatus uw = dataSource.itemAt(position);
        // The status row only carries a uid, so the name and avatar come from this lookup in the
        // shared data.
        final UserInfo user = homeworkData.getUser(uw.getUid());
        final HomeworkInfo homeworkInfo = homeworkData.getHomeworkInfo();
        // createTime is in seconds and is scaled to milliseconds for formatting; for example,
        // 1,700,000,000 s becomes 1,700,000,000,000 ms. A value of zero clears the date text.
        if (uw.getCreateTime() != 0L) {
            String finishTime = TimeUtil.formatTime(((uw.getCreateTime()) * 1000L), "MM-dd HH:mm");
            studentHomeworkHolder.finishDate.setText(finishTime);
        } else {
            studentHomeworkHolder.finishDate.setText("");
        }

        AppComponents.getImageLoader().loadImage(user.getAvatar(), studentHomeworkHolder.avatar, R.drawable.default_avatar);
        // status 2 carries a red flower award
        if (uw.getStatus() == 2) {
            studentHomeworkHolder.awardIcon.setImageResource(R.drawable.red_flower);
            studentHomeworkHolder.awardText.setVisibility(View.VISIBLE);
            studentHomeworkHolder.awardText.setText("+" + uw.getAwardCn());
        } else {
            // Clearing the icon and hiding the award text are needed because a recycled row may
            // still show the previous student's flower; INVISIBLE keeps the award text's space in
            // the layout.
            studentHomeworkHolder.awardIcon.setImageDrawable(null);
            studentHomeworkHolder.awardText.setVisibility(View.INVISIBLE);
        }

        studentHomeworkHolder.name.setText(user.getName());
        // The format string gets the completed count and the topic total, so a student who
        // finished 3 of 5 topics is shown with 3 and 5.
        studentHomeworkHolder.status.setText(String.format(context.getString(R.string.class_homework_student_status),
                uw.getCompleted(), homeworkInfo.getTopicCount()));
        // Both listeners are replaced on every bind, so the captured user always matches the row's
        // current position. The row click casts context to Activity.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Check_Page", "去检查点击");
                // Passes the check's business id and work id from the shared data, plus this
                // student's id and name.
                UserHomeworkActivity.openView((Activity) context, homeworkData.getBussId(), homeworkData.getWorkId(), user.getId(), user.getName());
            }
        });
        studentHomeworkHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ReadUserDetailActivity.openRoute(context, user.getId());
            }
        });


        return view;
    }

    /**
     * Caches the row's child views so binding a recycled row needs no lookups.
     */
    private class StudentHomeworkHolder {
        ImageView avatar;
        ImageView awardIcon;
        TextView name;
        TextView status;
        TextView awardText;
        TextView finishDate;
    }
}
