/*
 * Screen for picking up to five group managers from the group's members. start passes the current
 * manager list and the group through the Intent, and initData reads them. initViews builds the
 * candidate list without the current user and hands it to GroupAdminSelectListAdapter, which
 * reports each selection change back here. Confirming sends the selection through
 * GroupAdminManager.addAdmins under a loading dialog. On success an ADMIN_UPDATE event is posted
 * and the list is returned as the activity result; on error the message is toasted.
 */
package com.alvevel.reading.classroom.manager;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class SelectAdminActivity extends BaseActivity implements GroupAdminSelectListAdapter.SelectionListener, GroupAdminManager.AddAdminCallback {

    public enum AdminEvent {
        ADMIN_UPDATE
    }

    public static void start(Activity activity, ArrayList<UserInfo> admins,
                             GroupInfo groupInfo, int requestCode) {
        // Adds a history entry pairing the settings screen's class name with this screen's path
        // before launching.
        Router.getInstance().addHistory(new Pair<String, String>(SettingClassManagerActivity.class.getName(), "/im/group/admin/select"));
        Intent intent = new Intent(activity, SelectAdminActivity.class);
        intent.putExtra("admin_list", admins);
        intent.putExtra("group", groupInfo);
        // The caller receives the result in onActivityResult with this request code, with the list
        // under "admin_list".
        activity.startActivityForResult(intent, requestCode);
    }

    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.text_search)
    TextView textSearch;

    @BindView(R.id.tvButton)
    TextView tvButton;

    /**
     * Used only for the "(n/5)" label; the adapter enforces its own cap.
     */
    private final int maxSelectCount = 5;

    private ArrayList<UserInfo> adminList;
    private GroupAdminSelectListAdapter adapter;
    private GroupInfo group;

    @Override
    protected boolean initData() {
        group = (GroupInfo) getIntent().getSerializableExtra("group");
        // Serves as the adapter's initial selection; onSelectionChanged later replaces it.
        adminList = (ArrayList<UserInfo>) getIntent().getSerializableExtra("admin_list");
        return true;
    }

    private void updateConfirmText() {
        // For example, 3 selected gives the done text followed by "(3/5)".
        String text = getString(R.string.done) + String.format("(%d/%d)", adminList.size(), maxSelectCount);
        tvButton.setText(text);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_select_admin;
    }

    @Override
    protected void getViews() {

    }

    @OnTextChanged({R.id.text_search})
    public void onFilterChange(CharSequence s) {
        if (adapter != null) {
            // A null text becomes a single space. That is non-empty, so it goes through name
            // matching instead of resetting the list.
            adapter.filterByName(s == null ? " " : s.toString());
        }
    }

    @Override
    protected void initViews() {
        ArrayList<UserInfo> allAdmins = new ArrayList<>();
        for (int i = 0; i < group.getMembers().size(); i++) {
            // The current user is not offered as a candidate
            if (group.getMembers().get(i).getId() != AppComponents.getAccountManager().getUserId()) {
                allAdmins.add(group.getMembers().get(i));
            }
        }

        // Passes adminList as the initial selection and this activity as listener, then labels the
        // button with that initial count.
        adapter = new GroupAdminSelectListAdapter(this, allAdmins, adminList, this);
        list.setAdapter(adapter);
        updateConfirmText();
        tvButton.setGravity(Gravity.CENTER);
    }

    @Override
    protected void registerListeners() {
    }

    @Override
    public void onSelectionChanged(ArrayList<UserInfo> admins) {
        // A new list arrives on every change, so confirm always sends the current selection.
        adminList = admins;
        updateConfirmText();
    }

    @Override
    public void onSuccess(ArrayList<UserInfo> admins) {
        // The dialog is dismissed before finishing, and the result is set before finish so the
        // caller receives it.
        LoadingDialog.dismiss(this);
        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(AdminEvent.ADMIN_UPDATE));
        Intent intent = new Intent();
        intent.putExtra("admin_list", admins);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onError(String errMessage) {
        ToastUtil.show(errMessage);
        LoadingDialog.dismiss(this);
    }

    @OnClick(R.id.tvButton)
    public void onConfirm() {
        // The request is started before the dialog shows; both callbacks dismiss the dialog.
        GroupAdminManager.addAdmins(group.getDialogId(), adminList, this);
        LoadingDialog.show(this);
    }
}
