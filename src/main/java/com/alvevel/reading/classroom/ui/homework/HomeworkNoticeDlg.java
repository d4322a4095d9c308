/*
 * A dialog built as a view and added directly to an activity's root view; it tells the user about
 * a class-size reward. show inflates the layout, stores the listener and the two counts, fills the
 * content for the given type and attaches the view. setAwards must come before updateContent
 * because the text reads the stored counts. On a screen change the dialog is rebuilt on the new
 * activity from its stored type, counts and listener.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.StandardDlg;

public class HomeworkNoticeDlg extends StandardDlg {
    /**
     * The constructors only pass through to StandardDlg, which lets the layout inflate this class
     * as its root view.
     */
    public HomeworkNoticeDlg(@NonNull Context context) {
        super(context);
    }

    public HomeworkNoticeDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeworkNoticeDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeworkNoticeDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns null when the activity is destroyed or has no root view, so callers must allow for a
     * null dialog.
     */
    public static HomeworkNoticeDlg show(Activity activity, int type, int over, int award, OnConfirmListener listener) {

        if (BaseActivity.isDestroy(activity)) {
            return null;
        }
        ViewGroup viewGroup = ActivityHelper.getRootView(activity);
        if (viewGroup == null) {
            return null;
        }

        // The cast works only because the root element of homework_notice_dlg is this class;
        // attachToRoot is false so the view is added explicitly below.
        HomeworkNoticeDlg dlg = (HomeworkNoticeDlg) LayoutInflater.from(activity).inflate(R.layout.homework_notice_dlg, viewGroup, false);

        dlg.setOnConfirmListener(listener);
        dlg.setAwards(over, award);
        dlg.updateContent(type);
        dlg.setDimissOnTouch(false);
        viewGroup.addView(dlg);
        return dlg;
    }

    /**
     * These fields, together with noticeType and the listener, hold everything handleScreenChange
     * needs to rebuild the dialog.
     */
    private int overCount;
    private int awardCount;

    private ImageView flowerImage;
    private TextView firstDescView;
    private TextView secondDescView;
    private TextView confirmButton;
    private ImageView closeImage;

    private OnConfirmListener confirmListener;

    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setAwards(int over, int award) {
        overCount = over;
        awardCount = award;
    }

    @Override
    public void getView() {
        flowerImage = findViewById(R.id.imvFlower);
        firstDescView = findViewById(R.id.tvFirstDesc);
        secondDescView = findViewById(R.id.tvSecondDesc);
        confirmButton = findViewById(R.id.tvConfirm);
        closeImage = findViewById(R.id.imvClose);
    }

    @Override
    public void handleScreenChange(Activity activity) {

        // Builds a new dialog on the given activity with the same type, counts and listener
        // instead of reusing this view.
        HomeworkNoticeDlg.show(activity, noticeType, overCount, awardCount, confirmListener);
    }

    private int noticeType;

    /**
     * Type 1 shows the reward text and an assign-homework button; any other value shows the
     * below-threshold text and an invite button.
     */
    public void updateContent(final int type) {
        noticeType = type;
        flowerImage.setImageBitmap(AppComponents.getImageLoader().getBitmap(getContext(), R.drawable.homework_flower));
        closeImage.setImageBitmap(AppComponents.getImageLoader().getBitmap(getContext(), R.drawable.icon_close_dlg));
        if (type == 1) {
            firstDescView.setText(getContext().getResources().getString(R.string.class_over_20, overCount));
            secondDescView.setText(getContext().getResources().getString(R.string.assign_award, awardCount));
            confirmButton.setText(R.string.assign_homework_now);

        } else {
            firstDescView.setText(getContext().getResources().getString(R.string.class_below_20, overCount));
            secondDescView.setText(getContext().getResources().getString(R.string.assign_award_privallege, awardCount));
            confirmButton.setText(R.string.invite_student_now);
        }

        // Listeners are attached here rather than in getView, so the confirm handler captures the
        // type passed to this call.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                Activity activity = ActivityHelper.getActivity(HomeworkNoticeDlg.this);
                // The analytics event is sent only for types 1 and 2; other types still dismiss
                // and confirm.
                if (type == 2) {
                    ShareReport.reportEvent(activity, "Class_Event", "不满20人弹框的邀请同学点击");
                } else if (type == 1) {
                    ShareReport.reportEvent(activity, "Class_Event", "满20人送红花弹框的马上布置作业点击");
                }
                // The dialog is dismissed before the callback runs, so the listener does not have
                // to close it.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        adjustBodyWidth(confirmButton);
    }

    /**
     * Called once for each tap on the confirm button, after the dialog has been dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }
}
