/*
 * Lists the students' status for one homework, in one of two modes chosen by the "type" extra.
 * With type 1 it uses StudentHomeworkAdapter and a hidden award header. With type 2 it uses
 * HomeworkStudentAdapter, and the award header is filled from the query after each non-empty load.
 * The ClassCheckUsers query is built in initData, its listener is attached in registerListeners,
 * and initViews binds the list and starts the first refresh. Any activity result reloads the
 * query.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.data.list.DataLoader;
import cn.cydevex.route.Router;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.ClassCheckUsers;
import com.alvevel.reading.classroom.homework.UserWorkStatus;

public class HomeworkCheckActivity extends BaseActivity {
    private ClassCheckUsers checkQuery;
    private QueryListView listView;
    private HomeworkAwardView headerView;
    private TextView emptyView;
    private DataSourceAdapter<UserWorkStatus> checkAdapter;
    private int checkType;

    /**
     * The router URL carries the group and homework ids in the path and type=0 in the query;
     * openStatusList differs only in sending type=1.
     */
    public static void openCheckList(Activity activity, long bussId, long workId) {
        Router.getInstance().open(activity, String.format("/im/group/%d/homework/check/all/%d?type=0", bussId, workId));
    }

    public static void openStatusList(Activity activity, long bussId, long workId) {
        Router.getInstance().open(activity, String.format("/im/group/%d/homework/check/all/%d?type=1", bussId, workId));
    }

    public static void openStudentView(Activity activity, long bussId, long workId) {
        Intent intent = new Intent(activity, HomeworkCheckActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("bussid", bussId);
        intent.putExtra("workid", workId);
        // FLAG_ACTIVITY_SINGLE_TOP reuses this activity when it is already on top instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void openTeacherView(Activity activity, long bussId, long workId) {
        Intent intent = new Intent(activity, HomeworkCheckActivity.class);
        intent.putExtra("type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bussid", bussId);
        intent.putExtra("workid", workId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // A missing type defaults to 1, the teacher mode; the ids are not checked, so initData
        // always returns true.
        checkType = getIntent().getIntExtra("type", 1);
        long workId = getIntent().getLongExtra("workid", 0);
        long bussId = getIntent().getLongExtra("bussid", 0);
        checkQuery = new ClassCheckUsers(bussId, workId);
        return true;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.list);
        emptyView = findViewById(R.id.tvEmpty);

    }

    @Override
    protected void initViews() {
        ShareReport.reportEvent(this, "Check_Page", "页面进入");
        // Only types 1 and 2 choose an adapter and set a title.
        if (checkType == 1) {
            mNavBar.setLeftText(getString(R.string.class_homework_view_student));
            checkAdapter = new StudentHomeworkAdapter(this, checkQuery);
        } else if (checkType == 2) {
            mNavBar.setLeftText(getString(R.string.class_check_homework));
            checkAdapter = new HomeworkStudentAdapter(this, checkQuery);
        }

        headerView = new HomeworkAwardView(this);
        // The header is added in both modes so the list structure is the same; in mode 1 it is
        // only hidden.
        if (checkType == 1) {
            headerView.hide();
        }
        // The header is added before bind, so it is already in place when the adapter is attached.
        listView.getRefreshableView().addHeaderView(headerView);

        listView.bind(checkQuery, checkAdapter);

        // The list's own refresh starts the first load, and the listener registered in
        // registerListeners handles the result.
        listView.refreshFromTop();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.homework_check_activity;
    }

    @Override
    protected void registerListeners() {
        checkQuery.addLoadListener(new DataLoader.LoadListener() {
            @Override
            public void onLoadFinish(boolean success, boolean noMore, String msgErr) {
                // A failed load leaves the current visibility untouched, so rows already shown
                // stay on screen.
                if (success) {
                    if (checkQuery.getCount() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        // The award header is filled only in mode 2 and only when there are rows,
                        // using the homework info and the awarded and total counts.
                        if (headerView != null && checkType == 2) {
                            headerView.bind(checkQuery.getHomeworkInfo(),
                                    checkQuery.getAlreadyAward(), checkQuery.getTotalAward());
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads after any returning screen, whatever the result code, so changes made there show
        // up in the list.
        if (checkQuery != null) {
            checkQuery.load();
        }
    }
}
