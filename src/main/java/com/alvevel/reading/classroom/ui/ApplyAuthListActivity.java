/*
 * Lists the current user's classes so one can be picked for authentication, with a banner header
 * above the list and a confirm button. ClassCreateList supplies the rows and notifies this
 * activity whenever a page loads. After each successful load, the class whose id came in the
 * launch intent is moved to the front, where the adapter's default selection of index 0 picks it.
 * Confirm opens the selected class's auth URL through the Router.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.data.list.DataSourceObserver;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassCreateList;

public class ApplyAuthListActivity extends BaseActivity implements DataSourceObserver.OnDataLoadedListener {

    /**
     * Opens the apply-auth route by path and passes the id as "group_id". start, by contrast,
     * launches this activity directly with the id under "extra_id", the key initData reads.
     */
    public static void applyAuth(Activity activity, long groupId) {
        Params params = new Params();
        params.put("group_id", groupId);
        Router.getInstance().open(activity, "/im/group/authclass/apply", params);
    }

    public static void start(Activity activity, long groupId) {
        Intent intent = new Intent(activity, ApplyAuthListActivity.class);
        intent.putExtra("extra_id", groupId);
        activity.startActivity(intent);
    }

    private long groupId;

    @BindView(R.id.qv_list)
    QueryListView qvList;
    @BindView(R.id.tvButton)
    TextView tvButton;

    private ClassAuthListAdapter adapter;
    private ClassCreateList authManager;

    @Override
    protected boolean initData() {
        authManager = new ClassCreateList(AppComponents.getAccountManager().getCurrentUser());
        authManager.addDataObserver(this);
        // A missing extra yields 0, and moveToFront then receives 0 as the id to look for.
        groupId = getIntent().getLongExtra("extra_id", 0);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_apply_auth_list;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        tvButton.setText(R.string.teacher_invite_confirm);
        tvButton.setGravity(Gravity.CENTER);
        adapter = new ClassAuthListAdapter(this, authManager);
        qvList.bind(authManager, adapter);
        // The header is inflated against the list so it gets list layout params, but it is not
        // attached until addHeaderView below.
        View head = LayoutInflater.from(this).inflate(R.layout.auth_list_head, qvList.getRefreshableView(), false);
        ImageView imvBanner = (ImageView) head.findViewById(R.id.img_banner);
        imvBanner.setImageBitmap(AppComponents.getImageLoader().getBitmap(this, R.drawable.auth_apply_bg));
        qvList.getRefreshableView().addHeaderView(head);
        qvList.refreshFromTop();
    }

    @Override
    protected void registerListeners() {

    }

    @OnClick(R.id.vgButton)
    public void confirm() {
        GroupInfo info = adapter.getSelectedGroup();
        // Nothing happens if no class is selected or the selected class has no auth URL.
        if (info != null && !TextUtils.isEmpty(info.getAuthClassUrl())) {
            Router.getInstance().open(this, info.getAuthClassUrl());
        }
    }

    @Override
    public void onDataLoaded(boolean success, boolean finalPage, String errMsg) {
        // The list is redrawn only when moveToFront returns true; the adapter check covers a
        // result that arrives before initViews has created the adapter.
        if (success && adapter != null && authManager.moveToFront(groupId)) {
            adapter.notifyDataSetChanged();
        }
    }

}
