/*
 * Shows a group's members in a searchable list. The group arrives as a serializable "group" extra,
 * either through the router path built from its dialog id or through a direct intent. initData
 * returns false when it is missing. Every change to the search text is passed to the adapter's
 * filter. For a group where isSelf is true, the right nav button toggles the adapter's edit mode
 * and swaps its icon between delete and done.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;

public class GroupMemberActivity extends BaseActivity {

  private GroupInfo group;
  private GroupMemberAdapter2 adapter;
  private SearchBar searchBar;

  private ListView membersList;

  /**
   * The route carries the dialog id in its path and the group object in its params.
   */
  public static void openByRoute(Activity activity, GroupInfo group) {
    Params params = new Params();
    params.put("group", group);
    Router.getInstance().open(activity, String.format("/im/group/members/%d", group.getDialogId()),
        params);
  }

  /**
   * Does nothing unless the object is a GroupInfo.
   */
  public static void startFromObject(Activity activity, Object object) {
    if (object instanceof GroupInfo) {
      GroupInfo group = (GroupInfo) object;
      Intent intent = new Intent(activity, GroupMemberActivity.class);
      intent.putExtra("group", group);
      activity.startActivity(intent);
    }
  }

  @Override
  protected boolean initData() {
    group = (GroupInfo) this.getIntent().getSerializableExtra("group");
    return group != null;
  }

  @Override
  protected void getViews() {
    membersList = (ListView) this.findViewById(R.id.lvMembers);
  }

  @Override
  protected void initViews() {
    // searchBar stays null unless the nav bar is a SearchBar, and the calls below and in
    // registerListeners use it.
    if (mNavBar instanceof SearchBar) {
      searchBar = (SearchBar) mNavBar;
    }

    searchBar.setSearchMode(true);
    searchBar.setHint(getString(R.string.search));
    if (group.isSelf()) {
      searchBar.setRightImageResource(R.drawable.icon_delete);
    } else {
      // Other groups get an empty right text instead of an icon. onNavBarRightViewClick ignores
      // their clicks.
      searchBar.setRightText("");
    }

    adapter = new GroupMemberAdapter2(this, group);
    membersList.setAdapter(adapter);
  }

  @Override
  protected void registerListeners() {
    searchBar.addTextWatcher(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence is filtered as an empty string.
        adapter.filter(s == null ? "" : s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  protected void onNavBarRightViewClick() {
    if (!group.isSelf()) {
      return;
    }

    // The mode is flipped first and then read back, so the icon shown is the one that leads to the
    // other state.
    adapter.setEditMode(!adapter.isEditMode());
    if (adapter.isEditMode()) {
      searchBar.setRightImageResource(R.drawable.icon_nav_done);
    } else {
      searchBar.setRightImageResource(R.drawable.icon_delete);
    }
  }
  @Override
  protected int getLayoutResId() {
    return R.layout.activity_group_members;
  }
}
