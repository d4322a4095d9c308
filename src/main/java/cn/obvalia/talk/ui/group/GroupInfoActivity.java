/*
 * Shows a group's settings and members: a grid of members backed by GroupMemberAdapter, with a
 * GroupSettingsView footer below it. The GroupInfo arrives serialized in the "group" extra, and
 * initData rejects a launch without it. initViews asks the group manager for fresh data; each
 * change callback rebinds the footer, refreshes the members and, when the group has members and
 * isSelf holds, asks GroupAdminManager for the admin list, whose onSuccess fills the footer's
 * admin items.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.manager.GroupAdminItemsView;
import com.alvevel.reading.classroom.manager.GroupAdminManager;
import com.alvevel.reading.classroom.manager.SelectAdminActivity;
import com.alvevel.reading.classroom.manager.SettingClassManagerActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class GroupInfoActivity extends BaseActivity implements GroupManager.Listener,
        GroupAdminManager.AdminListCallback {

    private GridViewWithHeaderAndFooter gridView;
    private GroupMemberAdapter memberAdapter;
    private GroupInfo group;
    private GroupSettingsView headerView;

    /**
     * Passes the GroupInfo object as a router param; the path embeds its dialog id.
     */
    public static void openFromGroup(Activity activity, GroupInfo group) {
        Params params = new Params();
        params.put("group", group);
        Router.getInstance().open(activity, String.format("/im/group/info/%d", group.getDialogId()), params);
    }

    /**
     * Accepts any object but starts the screen only for a GroupInfo; anything else is ignored.
     */
    public static void start(Activity context, Object group) {
        if (group instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) group;
            Intent intent = new Intent(context, GroupInfoActivity.class);
            intent.putExtra("group", groupInfo);
            context.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        group = (GroupInfo) getIntent().getSerializableExtra("group");
        return group != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only class groups report the page-entry event; group can be null at this point, hence
        // the check.
        if (group != null && group.isClassGroup()) {
            ShareReport.reportEvent(this, "Class_Event", "班级详情页-页面进入");
        }
    }

    @Override
    protected void getViews() {
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gvMembers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the screen comes back to the foreground.
        DisplayUtil.hideKeyboard(this);
    }

    @Override
    protected void initViews() {
        if (group.isClassGroup()) {
            mNavBar.setLeftText(getString(R.string.class_info));
        } else {
            mNavBar.setLeftText(getString(R.string.im_group_info_title));
        }

        mNavBar.setRightImageResource(R.drawable.icon_share_right);

        // Requests fresh group data from the manager; onGroupsChanged rebinds when the manager
        // reports changes.
        AppComponents.getGroupManager().fetchGroup(group.getDialogId());
        headerView = new GroupSettingsView(this, group);

        memberAdapter = new GroupMemberAdapter(this, group);
        // Class groups use a member limit of 5 and hide the group icon view unless isSelf holds;
        // other groups use a limit of 15.
        if (group.isClassGroup()) {
            if (!group.isSelf()) {
                headerView.hideGroupIconView();
            }
            memberAdapter.setLimit(5);
        } else {
            memberAdapter.setLimit(15);
        }
        // The footer is added to the grid before its adapter is set.
        gridView.addFooterView(headerView.getFooterView());
        bindGroup(group);
        gridView.setAdapter(memberAdapter);
    }

    private void bindGroup(GroupInfo group) {
        headerView.updateGroup(group);
    }

    @Override
    protected void registerListeners() {
        AppComponents.getGroupManager().addListener(this);
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onGroupsChanged() {
        // Re-reads the group by its dialog id, so the field points at the newest cached copy.
        group = AppComponents.getGroupManager().getGroup(group.getDialogId());
        bindGroup(group);
        memberAdapter.refresh();
        // Admins are fetched only when the group has members and isSelf holds.
        if (group.getMemberCount() > 0 && group.isSelf()) {
            GroupAdminManager.getAdmins(group.getDialogId(), GroupInfoActivity.this);
        }
    }

    @Override
    public void onSuccess(final ArrayList<UserInfo> admins) {
        if (headerView != null) {
            // Tapping the admin items opens the admin settings screen with the group and the admin
            // list received in this callback.
            headerView.setAdminItems(admins, new GroupAdminItemsView.ItemClickListener() {

                @Override
                public void onItemClick() {
                    ShareReport.reportEvent(GroupInfoActivity.this, "Class_Event", "设置页面设置管理员点击");
                    SettingClassManagerActivity.start(GroupInfoActivity.this, group, admins);
                }
            });
        }
    }

    @Override
    public void onEventMainThread(EnumValue enumValue) {
        super.onEventMainThread(enumValue);
        // After an ADMIN_UPDATE event the admin list is fetched again, and onSuccess refreshes the
        // footer.
        if (enumValue.getType() == SelectAdminActivity.AdminEvent.ADMIN_UPDATE) {
            GroupAdminManager.getAdmins(group.getDialogId(), GroupInfoActivity.this);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        if (headerView != null) {
            // Sharing uses the group's GType value.
            headerView.share(group.getGType());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppComponents.getGroupManager().removeListener(this);
        if (headerView != null) {
            // Lets the settings view delete its picture file when the screen is destroyed.
            headerView.deletePictureFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the settings view.
        headerView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_info;
    }
}
