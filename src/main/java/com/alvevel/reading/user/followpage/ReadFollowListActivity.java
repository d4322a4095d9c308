/*
 * Shows a user's follow list or fans list, chosen by intent extras, backed by a FollowListLoader
 * and drawn by FollowListAdapter inside a QueryListView. Static helpers open the page either
 * through the router by path or through an explicit intent carrying listType and userId. While the
 * page is open it listens to follow changes, query completion and profile changes. Unfollowing
 * someone from the viewer's own follow list removes that row and caches the user, so a later
 * re-follow can put the row back. Each refreshing query result switches between the list and a
 * lazily inflated empty state, and onDestroy removes the listeners added during setup.
 */
package com.alvevel.reading.user.followpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.reading.user.profile.FollowListLoader;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.ActivityUtils;

/**
 * 关注、粉丝列表
 */
public class ReadFollowListActivity extends BaseActivity implements QueryList.OnQueryFinishListener,
        FollowManager.FollowListener, SelfProfileManager.ProfileChangeListener {

    /**
     * 用户ID
     */
    private long userId;

    /**
     * 粉丝、关注列表
     */
    private QueryListView listView;

    /**
     * 列表数据源
     */
    private FollowListLoader listModel;

    /**
     * 列表
     */
    private FollowListAdapter followAdapter;

    /**
     * 列表类型
     */
    private FollowListLoader.FollowListType listType;

    /**
     * 空状态占位
     */
    private ViewStub emptyStub;

    /**
     * 空View
     */
    private ViewGroup emptyView;

    /**
     * 取消关注后暂存的用户，重新关注时放回列表
     */
    private final LongSparseArray<UserInfo> userCache = new LongSparseArray<>();

    /**
     * 使用url打开关注列表
     *
     * @param context 执行跳转所需要的context
     * @param zid     需要查看的用户ID
     */
    public static void openFollowListByUrl(Context context, long zid) {
        // Routing needs an Activity; when the context does not resolve to one, nothing is opened.
        Activity act = ActivityUtils.getActivity(context);
        if (act != null) {
            // The id is inserted with %d, so 123 gives "/user/follows/123".
            Router.getInstance().open(act, String.format("/user/follows/%d", zid));
        }
    }

    /**
     * 使用url打开粉丝列表
     *
     * @param context 执行跳转所需要的context
     * @param zid     需要查看的用户ID
     */
    public static void openFansListByUrl(Context context, long zid) {
        Activity act = ActivityUtils.getActivity(context);
        if (act != null) {
            // Same pattern under the fans path, so 123 gives "/user/fans/123".
            Router.getInstance().open(act, String.format("/user/fans/%d", zid));
        }
    }

    /**
     * 打开关注列表
     *
     * @param activity 执行跳转所需要的ACT
     * @param zid      需要查看的用户ID
     */
    public static void startFollowList(Activity activity, long zid) {
        Intent intent = new Intent(activity, ReadFollowListActivity.class);
        // The list type travels as its integer code, and initData turns it back into the enum with
        // fromCode.
        intent.putExtra("listType", FollowListLoader.FollowListType.FollowListTypeFollow.getCode());
        intent.putExtra("userId", zid);
        activity.startActivity(intent);
    }

    /**
     * 打开粉丝列表
     *
     * @param activity 执行跳转所需要的ACT
     * @param zid      需要查看的用户ID
     */
    public static void startFansList(Activity activity, long zid) {
        Intent intent = new Intent(activity, ReadFollowListActivity.class);
        intent.putExtra("listType", FollowListLoader.FollowListType.FollowListTypeFans.getCode());
        intent.putExtra("userId", zid);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read_follow_list;
    }

    @Override
    protected boolean initData() {
        // Each later profile change triggers onProfileChanged, which reloads the list; onDestroy
        // removes this listener.
        SelfProfileManager.getInstance().addListener(this);
        Intent intent = getIntent();
        // A missing userId extra reads as 0, and a missing listType passes code 0 to fromCode.
        userId = intent.getLongExtra("userId", 0);
        listType = FollowListLoader.FollowListType.fromCode(intent.getIntExtra("listType", 0));
        listModel = new FollowListLoader(userId, listType);
        // The viewer counts as self only when the listed user id equals the logged-in account id.
        followAdapter = new FollowListAdapter(this, listModel,
                userId == AppComponents.getAccountManager().getUserId(),
                listType != FollowListLoader.FollowListType.FollowListTypeFollow);
        return true;
    }

    @Override
    protected void getViews() {
        listView = (QueryListView) findViewById(R.id.lvFollow);
        emptyStub = (ViewStub) findViewById(R.id.vgEmpty);
    }

    @Override
    protected void initViews() {
        // The fans type gets the fans title; every other type falls back to the follow title.
        if (listType == FollowListLoader.FollowListType.FollowListTypeFans) {
            mNavBar
                    .setLeftText(getResources().getString(R.string.read_user_header_fans));
        } else {
            mNavBar.setLeftText(
                    getResources().getString(R.string.read_user_header_follow));
        }

        // Loader and adapter are bound to the list view first, then the initial query starts.
        listView.bind(listModel, followAdapter);
        listModel.startQuery();
    }

    @Override
    protected void onDestroy() {
        // This unregisters the follow, query and profile listeners added in registerListeners and
        // initData, so the destroyed page stops receiving their callbacks.
        super.onDestroy();
        AppComponents.getFollowManager().removeListener(this);
        listModel.unregisterOnQueryFinishListener(this);
        SelfProfileManager.getInstance().removeListener(this);
    }

    @Override
    protected void registerListeners() {
        AppComponents.getFollowManager().addListener(this);
        listModel.registerOnQueryFinishListener(this);
    }

    @Override
    public void onFollowChanged(long uid, boolean isFollow) {
        // Only the viewer's own lists react; other users' lists ignore follow changes the viewer
        // makes.
        if (userId == AppComponents.getAccountManager().getUserId()) {
            boolean isInList = false;
            for (int i= 0; i<listModel.itemCount(); i++) {
                UserInfo followInfo = (UserInfo) listModel.itemAt(i);
                if (followInfo.getId() == uid) {
                    isInList = true;
                    // Only an unfollow in the follow list removes the row. In the fans list the
                    // user stays, and a follow of a user already shown changes nothing here.
                    if (!isFollow && listType == FollowListLoader.FollowListType.FollowListTypeFollow) {
                        // The user is cached under its id before removal so a later follow of that
                        // id can restore the entry; the break stops the loop right after the list
                        // is modified.
                        userCache.put(uid, followInfo);
                        listModel.removeItem(followInfo);
                        listModel.notifyListUpdate();
                        break;
                    }
                }
            }
            // A followed user who is not shown is restored only from the cache. For example,
            // unfollowing 42 removes and caches that user, and following 42 again re-adds the
            // cached entry through addItem and clears its slot. A follow of an id that was never
            // cached is ignored.
            if (!isInList && isFollow && userCache.get(uid) != null) {
                listModel.addItem(userCache.get(uid));
                userCache.remove(uid);
                listModel.notifyListUpdate();
            }
        }
    }

    @Override
    public void onProfileChanged() {
        // Any profile change reloads the whole list from the loader.
        listModel.refresh();
    }


    /**
     * 初始化空状态view
     */
    private void initEmptyView(){
        // The stub is inflated once, because showEmptyState calls this method only while emptyView
        // is still null.
        emptyStub.inflate();
        // After inflation the layout is looked up by the same vgEmpty id, so the inflated root
        // must carry that id.
        emptyView = (ViewGroup) findViewById(R.id.vgEmpty);
        ImageView imvDecoration = (ImageView) findViewById(R.id.imvDecoration);
        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
        TextView tvBtn = (TextView) findViewById(R.id.tvBtn);
        AppComponents.getImageLoader().loadResource(R.drawable.icon_list_empty, imvDecoration);
        // The fans and follow types each get their own text, button label and destination; any
        // other type keeps the layout defaults and no button listener.
        if (listType == FollowListLoader.FollowListType.FollowListTypeFans) {
            tvDesc.setText(R.string.read_user_fans_empty);
            tvBtn.setText(R.string.read_user_empty_fan_guide);
            tvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The tap is logged as a Me_Page event before the book difficulty list opens.
                    ShareReport.reportEvent(ReadFollowListActivity.this, "Me_Page",
                            "0粉丝去录绘本点击");
                    BookDifficultyListActivity.open(ReadFollowListActivity.this);
                }
            });
        }else if(listType == FollowListLoader.FollowListType.FollowListTypeFollow){
            tvDesc.setText(R.string.read_user_follow_empty);
            tvBtn.setText(R.string.read_user_empty_follow_guide);
            tvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The tap is logged as a Me_Page event before the moments page opens.
                    ShareReport.reportEvent(ReadFollowListActivity.this, "Me_Page",
                            "0关注去成长全点击");
                    MomentsActivity.launch(ReadFollowListActivity.this);
                }
            });
        }
    }


    /**
     * 显示空状态
     */
    private void showEmptyState(){
        listView.setVisibility(View.GONE);
        // The empty view is built on the first empty result only.
        if (emptyView == null) {
            initEmptyView();
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示列表
     */
    private void showListState(){
        listView.setVisibility(View.VISIBLE);
        // emptyView stays null until the first empty result, so there is nothing to hide before
        // then.
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQueryFinished(boolean needRefresh, boolean finished, String errorMessage) {
        // Only results flagged needRefresh change which view is visible. For example, a refresh
        // that returns zero items hides the list and shows the empty view, and a later refresh
        // with items reverses that.
        if (needRefresh) {
            if(listModel.itemCount() == 0){
                showEmptyState();
            }else {
                showListState();
            }
        }
    }
}
