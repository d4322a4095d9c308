/*
 * List row for one class group: setGroup fills the avatar, name, member count, sign and VIP badge,
 * and updateHomeworkStatus decides what the homework status area shows. bindData runs both,
 * passing the group's member count as the student total and whether the signed-in user owns the
 * group. Every branch sets the status text, its icon and the click listener, so nothing from a
 * previous bind stays on screen. For the same reason the VIP badge is hidden and its bitmap
 * cleared when the group is not VIP.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.AssignStatus;
import com.alvevel.reading.classroom.ui.homework.HomeworkCheckActivity;

public class MyClassListItem extends ConstraintLayout {

    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.text_title)
    TextView textTitle;
    @BindView(R.id.text_number)
    TextView textNumber;
    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.text_homework_status)
    TextView textHomeworkStatus;
    @BindView(R.id.text_finish_status)
    TextView textFinishStatus;
    @BindView(R.id.img_v)
    ImageView imgV;
    @BindView(R.id.vgStatus)
    View vgStatus;
    public MyClassListItem(Context context) {
        super(context);
    }

    public MyClassListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyClassListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void bindData(GroupInfo group, AssignStatus status) {
        setGroup(group);
        // Ownership means the group's owner uid equals the account manager's current user id.
        updateHomeworkStatus(status, group.getMemberCount(),
                group.getOwnerUid() == AppComponents.getAccountManager().getUserId());
    }

    private void updateHomeworkStatus(final AssignStatus status, final int studentCount,
                                      boolean isOwner) {
        // There are three outcomes. An owner with finished homework gets the check label and a
        // click that opens the check list. A non-owner with assigned homework gets the
        // has-homework label and no click. Every other case, including a null status or homework,
        // blanks the area. Example: homework assigned but not finished and isOwner true: the outer
        // test passes through !isFinished, the inner one through isOwner, so the area is cleared.
        if (status == null || status.getHomework() == null || !status.isFinished() || !isOwner) {
            if (status == null || status.getHomework() == null || !status.isAssigned() || isOwner) {
                textHomeworkStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textHomeworkStatus.setText("");
                textFinishStatus.setText("");
                vgStatus.setOnClickListener(null);
                return;
            }
            textHomeworkStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.homework_status_right, 0);
            textHomeworkStatus.setText(R.string.class_room_has_homework);
            vgStatus.setOnClickListener(null);
            // The finish line formats the finished count against studentCount, for example 12
            // finished of 30 members.
            textFinishStatus.setText(String.format(getResources()
                            .getString(R.string.class_homework_complete),
                    status.getHomework().getFinishCount(),
                    studentCount));
        } else {
            textHomeworkStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.homework_status_right, 0);
            textHomeworkStatus.setText(R.string.class_check_homework);
            // The listener captures status, so bussId and workId are read when the user taps, not
            // when the row is bound.
            vgStatus.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(getContext(), "Class_Event", "检查作业");
                    HomeworkCheckActivity.openCheckList((Activity) getContext(),
                            status.getBussId(), status.getHomework().getWorkId());
                }
            });
            textFinishStatus.setText(String.format(getResources()
                            .getString(R.string.class_homework_complete),
                    status.getHomework().getFinishCount(),
                    studentCount));
        }
    }

    /**
     * Nothing changes when there is no context; group itself must be non-null, because its getters
     * are called without a check.
     */
    public void setGroup(GroupInfo group) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AppComponents.getImageLoader().loadImage(group.getAvatarUrl(), imgAvator, R.drawable.default_avatar);
        textTitle.setText(group.getGroupName());
        textNumber.setText(context.getString(R.string.class_member_count, group.getMemberCount()));
        textDesc.setText(group.getSign());

        if (group.isVip()) {
            imgV.setVisibility(VISIBLE);
            AppComponents.getImageLoader().loadResource(R.drawable.icon_class_v, imgV);
        } else {
            imgV.setVisibility(GONE);
            // Clearing the bitmap as well as hiding the view leaves no old badge image behind if
            // the view is shown again.
            imgV.setImageBitmap(null);
        }
    }
}
