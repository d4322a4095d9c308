/*
 * Shows one student's answers to a homework and, in check mode, lets the viewer award flowers to
 * that student. openCheck and openView pack the ids, user name and mode into the intent, record a
 * route in the Router history and start the page. initData reads these back and builds the
 * ClassCheckTopics source, which the list view loads and which updates the reward button text
 * whenever its data changes. A successful award switches the local status to 2, after which the
 * button stays disabled with the already-rewarded text.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.FlowerAward;
import com.alvevel.reading.classroom.homework.ClassCheckTopics;

public class UserHomeworkActivity extends BaseActivity{
    private long userId;
    private long workId;
    private long bussId;
    private int openCheck;
    private String username;
    private int userStatus;

    private Button rewardButton;
    private QueryListView listView;
    private ClassCheckTopics checkTopics;

    /**
     * Check mode, type 1, also passes the student's current status and starts the page for a
     * result with request code 1000; its route records type=1.
     */
    public static void openCheck(Activity from, long bussId, long workId, long fromUserId,
                                 String fromUserName, int userStatus) {
        Intent i = new Intent(from, UserHomeworkActivity.class);
        i.putExtra("type", 1);
        i.putExtra("bussid", bussId);
        i.putExtra("workid", workId);
        i.putExtra("userid", fromUserId);
        i.putExtra("username", fromUserName);
        i.putExtra("userstatus", userStatus);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Router.getInstance().addHistory(new Pair<>(UserHomeworkActivity.class.getName(),
                String.format("/im/group/%d/homework/%d/check/owner/%d?type=1", bussId, workId, fromUserId)));
        from.startActivityForResult(i, 1000);
    }

    /**
     * View mode, type 2, carries no status and is started without waiting for a result; its route
     * records type=0.
     */
    public static void openView(Activity from, long bussId, long workId, long fromUserId,
                                String fromUserName) {
        Intent i = new Intent(from, UserHomeworkActivity.class);
        i.putExtra("type", 2);
        i.putExtra("bussid", bussId);
        i.putExtra("workid", workId);
        i.putExtra("userid", fromUserId);
        i.putExtra("username", fromUserName);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Router.getInstance().addHistory(new Pair<>(UserHomeworkActivity.class.getName(),
                String.format("/im/group/%d/homework/%d/check/owner/%d?type=0", bussId, workId, fromUserId)));
        from.startActivity(i);
    }

    @Override
    protected boolean initData(){
        // A missing type falls back to 2, the view mode, and a missing status falls back to 1,
        // which leaves the reward button enabled in check mode.
        openCheck = getIntent().getIntExtra("type", 2);
        userId = getIntent().getLongExtra("userid", 0);
        workId = getIntent().getLongExtra("workid", 0);
        bussId = getIntent().getLongExtra("bussid", 0);
        username = getIntent().getStringExtra("username");
        userStatus = getIntent().getIntExtra("userstatus", 1);

        // The topic source is keyed only by work id and user id; bussId is kept for the award
        // call.
        checkTopics = new ClassCheckTopics(workId, userId);
        return true;
    }

    @Override
    protected void getViews() {
        rewardButton = (Button) findViewById(R.id.btnReward);
        listView = (QueryListView) findViewById(R.id.list);
    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(username);
        // Only check mode shows the reward button; a status of 2 disables it and labels it as
        // already rewarded from the start.
        if (openCheck == 1) {
            if (userStatus == 2) {
                rewardButton.setEnabled(false);
                rewardButton.setText(getString(R.string.class_homework_has_reward));
            }else {
                rewardButton.setEnabled(true);
            }
            rewardButton.setVisibility(View.VISIBLE);
        } else {
            rewardButton.setVisibility(View.GONE);
        }

        UserHomeworkAdapter adapter = new UserHomeworkAdapter(this, checkTopics, openCheck);
        listView.bind(checkTopics, adapter);
        listView.refreshFromTop();
        // Each data change rewrites the button text with the award count from checkTopics, except
        // once the status is 2, so the rewarded label set in initViews or after an award is never
        // overwritten.
        checkTopics.addDataObserver(new DataSource.DataObserver() {
            @Override
            public void onDataChanged() {
                if (userStatus != 2) {
                    rewardButton.setText(String.format(getString(R.string.class_homework_reward), checkTopics.getAwardCn()));
                }
            }
        });
    }

    @Override
    protected void registerListeners() {
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(UserHomeworkActivity.this, "Check_Page", "奖励五朵小红花");
                // The loading dialog opened here is closed in both the success and the failure
                // callback.
                LoadingDialog.show(UserHomeworkActivity.this);
                FlowerAward.awardFlower(bussId, workId, userId, new FlowerAward.FlowerAwardCallback(){
                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss(UserHomeworkActivity.this);
                        ToastUtil.show(R.string.class_award_success);
                        // Setting userStatus to 2 stops the data observer from replacing the
                        // rewarded label on later refreshes.
                        userStatus = 2;
                        rewardButton.setEnabled(false);
                        rewardButton.setText(R.string.class_homework_has_reward);
                    }

                    @Override
                    public void onFailure(String message) {
                        LoadingDialog.dismiss(UserHomeworkActivity.this);
                        // The failure message appears in a dialog that cannot be cancelled, and
                        // the null check covers show returning no dialog.
                        SDAlertDlg dlg = SDAlertDlg.show(message, UserHomeworkActivity.this, null);
                        if (null != dlg) {
                            dlg.setCancelable(false);
                            dlg.setMode(1);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.user_homework;
    }
}
