/*
 * Lists a group's members so the user can pick one to mention, and returns that pick to the caller
 * as the "selected_member_info" extra of a RESULT_OK result. start opens the screen through the
 * router, while startWhenGroupReady first waits for the member fetch and then starts it with a
 * "group_id" extra. initData builds the members list from the cached group: it drops the current
 * user, reverses the order and, for groups where isSelf holds, adds an "at all" entry at the top.
 * AtMemberAdapter displays and filters that list from the search bar's text. While the screen
 * lives it listens to GroupManager so it can fill an empty list once the members arrive, and
 * onDestroy removes that listener again.
 */
package cn.obvalia.talk.ui.message.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;

import java.util.ArrayList;
import java.util.Collections;

public class AtMemberListActivity extends BaseActivity implements GroupManager.Listener {

    private ListView listView;
    private SearchBar searchBar;
    private GroupInfo groupInfo;
    /**
     * The shared list behind the adapter; onGroupsChanged fills it only while it is still null or
     * empty.
     */
    private ArrayList<UserInfo> members;
    private AtMemberAdapter adapter;

    /**
     * 路由打开群成员列表
     *
     * @param activity    上下文
     * @param groupId     群id
     */
    public static void start(Activity activity, long groupId, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/im/chat/group/at_list/%d", groupId), params);

    }

    /**
     * Members are fetched before the screen opens, so initData can read them from the cache; a
     * requestCode of 0 or less starts it without expecting a result.
     */
    public static void startWhenGroupReady(final Activity activity, final long groupId, final int requestCode) {
        AppComponents.getGroupManager().fetchGroupMembers(groupId, new GroupManager.Callback2() {
            @Override
            public void onDone() {
                Intent intent = new Intent(activity, AtMemberListActivity.class);
                intent.putExtra("group_id", groupId);
                if (requestCode > 0) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected boolean initData() {
        // A missing extra reads as id 0.
        long groupId = getIntent().getLongExtra("group_id", 0);
        groupInfo = AppComponents.getGroupManager().getGroup(groupId);

        // A dialog id of 0 makes initData return false, and then no member list is built.
        if (groupInfo.getDialogId() == 0){
            return false;
        } else if (groupInfo.getMembers().size() > 0) {
            members = new ArrayList<>(groupInfo.getMembers());
            AccountManager accountManager = AppComponents.getAccountManager();
            // Breaking right after the remove ends the for-each before its iterator runs again;
            // only the first entry matching the current uid is removed.
            for (UserInfo userInfo : members) {
                if (userInfo.getId() == accountManager.getUid()) {
                    members.remove(userInfo);
                    break;
                }
            }
            // For example, members [A, me, B] become [A, B] after the removal, [B, A] after the
            // reverse, and [at all, B, A] for a group where isSelf holds.
            Collections.reverse(members);
            if (groupInfo.isSelf()) {
                // The "at all" entry uses id 0 and the group's avatar for both image fields, so it
                // can be passed back like any other member.
                members.add(0, new UserInfo(0, getString(R.string.at_all), groupInfo.getAvatarUrl(), groupInfo.getAvatarUrl(), 0));
            }
            return true;
        }

        // A group with no cached members still opens, and onGroupsChanged can fill it in later.
        return true;
    }

    @Override
    protected void getViews() {
        // searchBar is only set when the navigation bar really is a SearchBar, and initViews uses
        // it afterwards.
        if (mNavBar instanceof SearchBar) {
            searchBar = ((SearchBar) mNavBar);
        }
        listView = (ListView) findViewById(R.id.qvMemberInfo);
    }

    @Override
    protected void initViews() {
        adapter = new AtMemberAdapter(this, members);
        listView.setAdapter(adapter);
        searchBar.setHint(getString(R.string.search));
        searchBar.setSearchMode(true);
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A null sequence is passed as "", so the adapter gets a string in every case; the
                // close icon shows only while there is text to clear.
                adapter.filter(charSequence == null ? "" : charSequence.toString());
                if (TextUtils.isEmpty(charSequence)){
                    searchBar.setRightImageResource(0);
                } else {
                    searchBar.setRightImageResource(R.drawable.close);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Tapping the bar clears the query, and through the text watcher above that filters with
        // "" and removes the close icon.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                searchBar.clearText();
            }
        });
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @AutoClick
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClickTracker.reportItemClick(adapterView, view, i);
                Intent intent = new Intent();
                // Filtering changes the adapter's positions, so the member is read through
                // adapter.getItem(i) and not from members.
                intent.putExtra("selected_member_info", (UserInfo) adapter.getItem(i));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Registered here and removed in onDestroy, so the manager holds this activity only while
        // it is alive.
        AppComponents.getGroupManager().addListener(this);
    }

    @Override
    public void onGroupsChanged() {
        // A list that already has members is kept, so later group updates do not reset what the
        // user is searching through.
        if (members != null && members.size() > 0) return;
        // Looks the group up again by its dialog id to get the freshly fetched members; unlike
        // initData, no "at all" entry is added here.
        members = new ArrayList<>(AppComponents.getGroupManager().getGroup(groupInfo.getDialogId()).getMembers());
        AccountManager accountManager = AppComponents.getAccountManager();
        for (UserInfo userInfo : members) {
            if (userInfo.getId() == accountManager.getUid()) {
                members.remove(userInfo);
                break;
            }
        }
        Collections.reverse(members);
        adapter.setItems(members);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppComponents.getGroupManager().removeListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_at_member_list;
    }
}
