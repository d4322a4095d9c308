/*
 * Shows the class discovery screen: a refreshable ranking list from ClassRankList, a
 * ClassHeaderView header above it and a blank 55 dp footer below it. The list stays invisible
 * until its first load reports back, and a load that reaches the final page also tells the header
 * to load its classes. Events for class creation, dismissal, quitting, upgrade, joining, join
 * failure and the shell reward reload both the header and the list. A screen-configuration event
 * only refreshes the header's banner mode. The toolbar buttons open class creation and class
 * search.
 */
package com.alvevel.reading.classroom.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSourceObserver;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.notify.NotifyCache;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.group.GroupCreateActivity;
import cn.obvalia.talk.ui.search.SearchClassActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.classroom.data.ClassRankList;

public class ClassDiscoverActivity extends cn.obvalia.talk.ui.base.BaseActivity implements DataSourceObserver.OnDataLoadedListener {

    private ClassRankList classRankList;
    private QueryListView listView;
    private ClassHeaderView headerView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_discover;
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the page-entry event once per activity creation.
        ShareReport.reportEvent(this, "Class_Hot", "页面进入");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the "homeworknew" notification as read each time the screen comes to the front.
        NotifyCache.getInstance().markRead("homeworknew");
    }

    @Override
    protected void getViews() {
        this.listView = (QueryListView) findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    @Override
    protected void initViews() {
        setupList();
    }

    private void setupList() {
        classRankList = new ClassRankList(1);
        ClassDiscoverAdapter discoverAdapter = new ClassDiscoverAdapter(this, classRankList, false);
        listView.bind(classRankList, discoverAdapter);
        // This local ListView shadows the listView field: it is the inner list, while the field is
        // the QueryListView wrapper around it.
        ListView listView = this.listView.getRefreshableView();
        // The header and footer are added as non-selectable, so taps on them are not treated as
        // item selections.
        listView.addHeaderView(createHeaderView(), null, false);
        listView.addFooterView(createFooterView(), null, false);
        classRankList.load();
        // stays hidden until the first load result arrives
        listView.setVisibility(View.INVISIBLE);
        classRankList.addDataObserver(this);
    }

    private View createHeaderView() {
        headerView = (ClassHeaderView) LayoutInflater.from(this)
                .inflate(R.layout.view_class_discover_header, listView.getRefreshableView(), false);
        return headerView;
    }

    private View createFooterView() {
        View footerView = new View(this);
        // Adds 55 dp of empty space after the last row.
        int px = DisplayUtil.dp2px(55.0f, this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px);
        footerView.setLayoutParams(layoutParams);
        return footerView;
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(ClassDiscoverActivity.this, "Class_Hot", "创建班级-点击");
                GroupCreateActivity.openCreate(ClassDiscoverActivity.this);
            }
        });

        findViewById(R.id.imvSearch).setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(ClassDiscoverActivity.this, "Class_Hot", "搜索班级-点击");
                SearchClassActivity.openGroupSearch(ClassDiscoverActivity.this);
            }
        });
    }

    @Override
    public void onDataLoaded(boolean success, boolean finalPage, String errMsg) {
        // The list becomes visible on every result, failed or not, so an error never leaves it
        // hidden.
        listView.getRefreshableView().setVisibility(View.VISIBLE);
        if (!success) {
            ToastUtil.show(errMsg);
        } else if (finalPage) {
            // The header loads its classes only after the rank list reports its final page.
            headerView.loadClasses();
        }
    }

    private void refreshHeader() {
        if (this.headerView != null) {
            this.headerView.updateBannerMode();
        }
    }

    @Override
    public void onEventMainThread(EnumValue action) {
        super.onEventMainThread(action);
        // Any of these membership events, or the shell reward, reloads the header and the list
        // together.
        if (action.getType() == GroupInfo.GroupAction.Created || action.getType() == GroupInfo.GroupAction.Dismiss || action.getType() == GroupInfo.GroupAction.Quit || action.getType() == GroupInfo.GroupAction.Upgrade
                || action.getType() == GroupInfo.GroupAction.Join || action.getType() == GroupInfo.GroupAction.Join_Fail || action.getType() == PhoneInviteTeacherActivity.RewardType.GET_SHELL) {
            // The null checks cover events that arrive before initViews has created the header and
            // the list.
            if (headerView != null) {
                headerView.loadClasses();
            }
            if (classRankList != null) {
                classRankList.load();
            }
        } else if (action.getType() == MainActivity.TabEvent.SCREEN_CONFIG_CHANGE) {
            // A screen configuration change needs only the header's banner updated, not a data
            // reload.
            refreshHeader();
        }
    }
}
