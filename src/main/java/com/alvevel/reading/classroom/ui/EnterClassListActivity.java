/*
 * Shows recommended classes to join, under a header that carries the invite award text and the
 * auth-apply flag. Both entry points pass these values as extras under the keys initData reads.
 * initViews inflates the header and adds it to the list view, then binds a ClassRankList of type 1
 * through ClassDiscoverAdapter and loads from the top. Group join and join-failure events refresh
 * the list.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import butterknife.BindView;

import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassRankList;

/**
 * 加入班级
 */
public class EnterClassListActivity extends BaseActivity {

    @BindView(R.id.qv_recommend)
    QueryListView qvRecommend;

    private ClassRankList recommendData;
    private boolean showAuthApply;
    private String awardText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_enter_class;
    }


    /**
     * Uses the same extra keys that initData reads, as start does, so keep them in step.
     */
    public static void openRecommend(Activity activity, String awardTxt, boolean showAuthApply) {
        Params params = new Params();
        params.put("extra_awardtext", awardTxt);
        params.put("extra_show_auth_apply", showAuthApply);
        Router.getInstance().open(activity, "/im/group/recommend", params);
    }

    public static void start(Activity activity, String awardText, boolean showAuthApply) {
        Intent intent = new Intent(activity, EnterClassListActivity.class);
        intent.putExtra("extra_show_auth_apply", showAuthApply);
        intent.putExtra("extra_awardtext", awardText);
        activity.startActivity(intent);
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected boolean initData() {
        recommendData = new ClassRankList(1);
        awardText = getIntent().getStringExtra("extra_awardtext");
        // A missing extra reads as false, and a missing award text as null.
        showAuthApply = getIntent().getBooleanExtra("extra_show_auth_apply", false);
        return true;
    }

    @Override
    protected void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached, so its layout params suit the list,
        // and then added as a header.
        EnterClassListHead headerView = (EnterClassListHead) layoutInflater.inflate(R.layout.enter_class_header,
                qvRecommend.getRefreshableView(), false);
        headerView.setInviteInfo(awardText, showAuthApply);
        qvRecommend.getRefreshableView().addHeaderView(headerView);
        ClassDiscoverAdapter classDiscoverAdapter = new ClassDiscoverAdapter(this, recommendData, false, true);
        qvRecommend.bind(recommendData, classDiscoverAdapter);
        qvRecommend.refreshFromTop();
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onEventMainThread(EnumValue action) {
        super.onEventMainThread(action);
        // Both a join and a failed join reload the recommendations; other actions go only to the
        // base class.
        if (action.getType() == GroupInfo.GroupAction.Join || action.getType() == GroupInfo.GroupAction.Join_Fail) {
            recommendData.refresh();
        }
    }
}
