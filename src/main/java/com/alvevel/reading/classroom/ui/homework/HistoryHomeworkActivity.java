/*
 * Shows the past homework of one group as a list that loads itself. A HomeworkList query (created
 * with the group id and 1) feeds a HomeworkListAdapter through QueryListView. After each load the
 * activity shows the empty text when there are no rows and turns on the adapter's edit mode only
 * when the group info reports isSelf. An item action asks for confirmation, deletes the homework
 * on the server, and removes it from the query only after the server reports success.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.data.list.DataLoader;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.weldalor.model.GroupInfo;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.HomeworkApi;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.classroom.homework.HomeworkList;

public class HistoryHomeworkActivity extends BaseActivity implements DataSource.DataObserver,
        DataLoader.LoadListener, HomeworkListAdapter.ItemActionListener {
    private QueryListView listView;
    private TextView emptyView;
    private HomeworkListAdapter historyAdapter;
    private HomeworkList historyQuery;
    private long bussId;


    /**
     * Opens the screen through the router, which carries the group id in the path; startHistory is
     * the direct Intent route and also reports an analytics event.
     */
    public static void  openHistory(Activity activity, long bussId) {
        Router.getInstance().open(activity, String.format("/im/group/homework/history/%d", bussId));
    }

    public static void startHistory(Activity activity, long bussId) {
        ShareReport.reportEvent(activity, "Class_Event", "进入页面-历史作业");
        Intent intent = new Intent(activity, HistoryHomeworkActivity.class);
        intent.putExtra("bussid", bussId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        bussId = getIntent().getLongExtra("bussid", 0);
        // A missing id defaults to 0 and stops the screen from initialising.
        return bussId != 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_history_homework;
    }

    @Override
    protected void getViews() {

        listView = findViewById(R.id.id_stickynavlayout_innerscrollview);
        emptyView = findViewById(R.id.tvEmpty);
    }

    @Override
    protected void initViews() {
        historyQuery = new HomeworkList(bussId, 1);
        historyAdapter = new HomeworkListAdapter(this, historyQuery, true);
        historyAdapter.setListener(this);
        listView.bind(historyQuery, historyAdapter);
        // The listener is added before load() so that the first onLoadFinish is not missed.
        historyQuery.addLoadListener(this);
        historyQuery.load();
    }

    @Override
    protected void registerListeners() {

    }

    public void onLoadStart() {

    }

    @Override
    public void onLoadFinish(boolean success, boolean noMore, String msgErr) {
        // Runs after every load, failed ones included, so the empty text follows whatever the
        // query currently holds.
        if (historyQuery.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        GroupInfo groupInfo = historyQuery.getGroupInfo();
        // Edit mode is worked out again on each load; when there is no group info it stays off.
        historyAdapter.setEditMode(groupInfo != null && groupInfo.isSelf());
    }

    @Override
    public void onItemAction(final HomeworkInfo info) {
        SDAlertDlg.show(getString(R.string.homework_delete_tip), this, new SDAlertDlg.ConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    // The confirmation callback fires with ok false on cancel, so the delete
                    // request is sent only on confirm.
                    HomeworkApi.deleteHomework(info.getWorkId(), new HomeworkApi.HomeworkCallback() {
                        @Override
                        public void onSuccess() {
                            ToastUtil.show(getString(R.string.delete_suc));
                            // The row is removed locally only after the server confirms; on
                            // failure the server's message is shown and the list is unchanged.
                            historyQuery.removeHomework(info);
                        }

                        @Override
                        public void onFailure(String msg) {
                            ToastUtil.show(msg);
                        }
                    });
                }
            }
        }).setConfirmText(getString(R.string.delete));
    }
}
