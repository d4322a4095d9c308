/*
 * Lists the classes created by one owner. openUserGroups routes with the owner id in the path, and
 * start passes it as the owner_id extra. initData reads that extra and returns false when it is
 * missing or zero. initViews binds a ClassCreateListAll for that owner to the list view through
 * CreatedClassListAdapter and starts the first load.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassCreateListAll;
import com.alvevel.reading.util.ActivityUtils;

/**
 * 已创建班级列表
 */
public class CreatedClassListActivity extends BaseActivity {

    private long ownerId;
    private QueryListView classListView;

    public static void openUserGroups(Context context, long ownerId) {
        Activity activity = ActivityUtils.getActivity(context);
        // A context with no Activity behind it opens nothing.
        if (activity == null) {
            return;
        }

        // %d takes ownerId, so an id of 42 gives /user/groups/42.
        Router.getInstance().open(activity, String.format("/user/groups/%d", ownerId));
    }

    public static void start(Activity activity, long ownerId) {
        Intent intent = new Intent(activity, CreatedClassListActivity.class);
        intent.putExtra("owner_id", ownerId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        ownerId = getIntent().getLongExtra("owner_id", 0);
        // Zero is also the default for a missing extra, so an owner id of 0 is treated the same as
        // no id.
        return ownerId != 0;
    }

    @Override
    protected void getViews() {
        classListView = (QueryListView) findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    @Override
    protected void initViews() {
        ClassCreateListAll createList = new ClassCreateListAll(ownerId);
        CreatedClassListAdapter adapter = new CreatedClassListAdapter(this, createList);
        // The list is bound to the view and the adapter before refresh, so the first results reach
        // them.
        classListView.bind(createList, adapter);
        createList.refresh();
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_created_class_list;
    }

}
