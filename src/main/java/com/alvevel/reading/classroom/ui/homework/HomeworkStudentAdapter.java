/*
 * Lists each student's work status for one homework on the check screen, with the finish time,
 * progress, a reward flower and an action button. Users and the homework itself come from the
 * ClassCheckUsers source, which also supplies the business and work ids passed on when a row is
 * opened. Status 0 shows a to-check button, 1 an already-checked outline and 2 a rewarded grey
 * label with a red flower. Tapping the row or the button opens that student's homework in check
 * mode, with the status handed along.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DateUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.ClassCheckUsers;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.classroom.homework.UserWorkStatus;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

class HomeworkStudentAdapter extends DataSourceAdapter<UserWorkStatus> {

    /**
     * The same object as the adapter's data source, kept typed for getUser, getHomeworkInfo and
     * the ids.
     */
    private final ClassCheckUsers checkUsers;

    public HomeworkStudentAdapter(Context context, ClassCheckUsers dataSource) {
        super(context, dataSource);
        checkUsers = dataSource;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        // convertView is reassigned to the new row when nothing can be recycled, and the holder is
        // read back from its tag in both cases.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.homework_check_item, parent,
                    false);
            StudentItemHolder holder = new StudentItemHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.imvAvatar);
            holder.award = (ImageView)convertView.findViewById(R.id.imvAward);
            holder.name = (TextView)convertView.findViewById(R.id.tvName);
            holder.status = (TextView)convertView.findViewById(R.id.tvStatus);
            holder.action = (TextView)convertView.findViewById(R.id.tvAction);
            holder.finishDate = (TextView)convertView.findViewById(R.id.tvFinishDate);
            convertView.setTag(holder);
        }
        StudentItemHolder holder = (StudentItemHolder)convertView.getTag();
        final UserWorkStatus status = dataSource.itemAt(position);
        final UserInfo user = checkUsers.getUser(status.getUid());
        // The homework info is shared by every row and supplies the topic count that progress is
        // measured against.
        final HomeworkInfo homeworkInfo = checkUsers.getHomeworkInfo();
        // A create time of 0 means there is no finish time, and the date view is then cleared.
        if (status.getCreateTime() != 0){
            // The finish stamp leaves out the year and gives month, day and time only.
            String finish = DateUtil.format(status.getCreateTime() * 1000L, "MM-dd HH:mm");
            holder.finishDate.setText(finish);
        } else {
            holder.finishDate.setText("");
        }

        AppComponents.getImageLoader().displayRounded(user.getAvatar(), holder.avatar, R.drawable.default_avatar);
        // The flower is cleared for every status except 2, so a recycled row never keeps it.
        if (status.getStatus() == 2) {
            holder.award.setImageResource(R.drawable.red_flower);
        }else {
            holder.award.setImageDrawable(null);
        }
        holder.name.setText(user.getName());
        // Progress fills the class_homework_student_status format with the completed topic count
        // and the homework's topic count, for example 2 and 5.
        holder.status.setText(String.format(context.getString(R.string.class_homework_student_status),
                status.getCompleted(), homeworkInfo.getTopicCount()));
        if (status.getStatus() == 0) {
            holder.action.setText(R.string.class_homework_to_check);
            holder.action.setTextColor(Color.WHITE);
            holder.action.setBackgroundResource(R.drawable.selector_orange_round);
        }else if (status.getStatus() == 1) {
            holder.action.setText(R.string.class_homework_has_check);
            holder.action.setTextColor(context.getResources().getColor(R.color.main_orange));
            holder.action.setBackgroundResource(R.drawable.bg_corner_hole_orange_22);
        }else if (status.getStatus() == 2) {
            holder.action.setText(R.string.class_homework_has_reward);
            holder.action.setTextColor(context.getResources().getColor(R.color.text_color_92));
            // Passing 0 removes the background, leaving only grey text for rewarded students.
            holder.action.setBackgroundResource(0);
        }
        // The row and the action button run the same tracking and open call, so either tap leads
        // to the same check page; the status is passed so that page can start with its reward
        // button already disabled for status 2.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "Check_Page", "去检查点击");
                // Context is cast to Activity because openCheck starts the page for a result.
                UserHomeworkActivity.openCheck((Activity)context, checkUsers.getBussId(),
                        checkUsers.getWorkId(), user.getId(), user.getName(), status.getStatus());
            }
        });
        // The avatar has its own listener, so tapping it opens the user's profile instead of the
        // check page.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute(context, user.getId());
            }
        });
        holder.action.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "Check_Page", "去检查点击");
                UserHomeworkActivity.openCheck((Activity)context, checkUsers.getBussId(),
                        checkUsers.getWorkId(), user.getId(), user.getName(), status.getStatus());
            }
        });
        return convertView;
    }

    private  class StudentItemHolder {
        ImageView avatar;
        ImageView award;
        TextView name;
        TextView status;
        TextView finishDate;
        TextView action;
    }
}
