/*
 * Shows which members have finished one homework topic, in a five-column grid. TopicFinishStatus
 * is created with this activity as its callback, and a progress dialog covers the screen until it
 * answers. onSuccess builds the title from the finished and unfinished counts and attaches a
 * HomeworkAdapter. onFailure hides the dialog and shows the message. The grid's span lookup reads
 * the finished count on each call, so it matches the layout once the data arrives.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.TopicFinishStatus;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.ui.widgets.WavingProcessDialog;

public class HomeworkCompletenessActivity extends BaseActivity implements TopicFinishStatus.TopicFinishCallback {
    private RecyclerView recyclerView;
    private long topicId;
    private TopicFinishStatus completenessQuery;


    public static void openCompleteness(Context context, long topicId) {
        // When no Activity can be found behind the context, nothing opens and nothing is reported.
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        Router.getInstance().open(activity, String.format("/im/group/homework/topic/done/%d", topicId));
    }

    public static void startCompleteness(Context context, long topicId) {
        ShareReport.reportEvent(context, "Class_Event", "进入页面-作业完成情况");
        Intent intent = new Intent(context, HomeworkCompletenessActivity.class);
        intent.putExtra("topicid", topicId);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        topicId = getIntent().getLongExtra("topicid", 0);
        // A topic id of 0 or a missing one stops the screen from initialising.
        return topicId != 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_completeness;
    }

    @Override
    protected void getViews() {
        recyclerView = findViewById(R.id.vgRecyclerView);
    }

    @Override
    protected void initViews() {

        completenessQuery = new TopicFinishStatus(topicId, this);
        final GridLayoutManager manager = new GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false);
        // The first row and the two rows after the finished list span the whole width
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // With 3 finished ids, positions 0, 4 and 5 take all 5 spans, while positions 1 to
                // 3 and 6 onward take one span each.
                if (i == 0 || i == completenessQuery.getFinishIds().size() + 1 ||
                        i == completenessQuery.getFinishIds().size() + 2) {
                    return 5;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        // The progress dialog stays until the load succeeds (bindData hides it) or fails.
        WavingProcessDialog.show(this);
    }

    @Override
    protected void registerListeners() {
    }

    private void bindData() {
        long finishCount = completenessQuery.getFinishIds().size();
        // Counts are read as long to match the format arguments; 12 finished and 8 unfinished
        // produce the title arguments 12 and 20.
        long unfinishCount = completenessQuery.getUnfinishIds().size();

        String title = getString(R.string.homework_completeness, finishCount, finishCount + unfinishCount);
        mNavBar.setLeftText(title);
        // The adapter is attached only after a successful load, so the grid stays empty until then
        // and after a failure.
        HomeworkAdapter adapter = new HomeworkAdapter(this, completenessQuery);
        recyclerView.setAdapter(adapter);
        WavingProcessDialog.hide(this);
    }

    @Override
    public void onSuccess() {
        bindData();
    }

    @Override
    public void onFailure(String msg) {
        WavingProcessDialog.hide(this);
        ToastUtil.show(msg);
    }
}
