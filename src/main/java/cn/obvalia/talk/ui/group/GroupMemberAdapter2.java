/*
 * Feeds a ListView with a group's members, showing avatar and name on each row and, in edit mode,
 * a delete control. Two lists are kept: allMembers, an unfiltered copy, and members, the list
 * actually shown, which filter narrows by name or word prefix. Deleting a member calls the group
 * API, then asks the group manager to refetch members, and only when that fetch answers re-reads
 * the group and resets both lists, which drops any active filter. Tapping a row opens that
 * member's detail page.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import com.alvevel.reading.R;

import java.util.ArrayList;

/**
 * 群成员列表适配器
 */
class GroupMemberAdapter2 extends BaseAdapter {

    private final Context context;

    //过滤前的成员列表
    private ArrayList<UserInfo> allMembers;

    //过滤后的成员列表
    private ArrayList<UserInfo> members;

    /**
     * Replaced by reloadGroup with the manager's current copy; its dialog id keys both
     * deleteMember and the member refetch.
     */
    private GroupInfo group;

    /**
     * Starts false; it only controls whether delete controls are shown.
     */
    private boolean editMode;

    /**
     * members is the list returned by group.getMembers(), while allMembers is a separate ArrayList
     * copy, so filter can restore the full set.
     */
    public GroupMemberAdapter2(Context context, GroupInfo group) {
        this.context = context;
        members = group.getMembers();
        allMembers = new ArrayList<>(members);
        this.group = group;
        editMode = false;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Redraws so that getView re-evaluates each row's delete visibility.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // No member list means zero rows.
        if (members == null) {
            return 0;
        }
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        if (members != null) {
            return members.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id; every position reports 0.
        return 0L;
    }

    private void reloadGroup() {
        // Looks the group up again by dialog id, then rebuilds both lists from it; members goes
        // back to the full list, so filtered results are discarded.
        group = AppComponents.getGroupManager().getGroup(group.getDialogId());
        members = group.getMembers();
        allMembers = new ArrayList<>(members);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches child views only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_group_member_list, parent,
                    false);
            holder.avatarView = (ImageView) view.findViewById(R.id.imvAvatar);
            holder.nameView = (TextView) view.findViewById(R.id.tvName);
            holder.deleteView = (TextView) view.findViewById(R.id.tvDelete);
            holder.rootView = view.findViewById(R.id.rootView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final UserInfo user = (UserInfo) getItem(position);
        AppComponents.getImageLoader().loadImage(user.getAvatar(), holder.avatarView,
                R.drawable.default_avatar);
        // Delete shows only in edit mode, only when isSelf() holds for the group, and never on the
        // current account's own row; a user viewing their own row sees no delete control.
        if (editMode && group.isSelf() && user.getId() != AppComponents.getAccountManager().getUserId()) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }
        holder.nameView.setText(user.getDisplayName().trim());
        // Listeners are set again on every bind so that a recycled row acts on the user it now
        // shows, not the one it was first built for.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                UserDetailNavigator.openUserDetail(context, user);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The cast requires the adapter to have been built with an Activity context.
                LoadingDialog.show((Activity) context);
                // The loading dialog is dismissed on both success and failure. On success, fetchGroup
                // runs before reloadGroup, which then re-reads the group from the same manager.
                GroupApi.deleteMember(group.getDialogId(), user.getId(), new GroupApi.GroupActionCallback() {
                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss((Activity) context);
                        // Re-read once the fetch has answered: read at once, the group still
                        // listed the removed member.
                        AppComponents.getGroupManager().fetchGroupMembers(group.getDialogId(), new GroupManager.Callback2() {
                            @Override
                            public void onDone() {
                                reloadGroup();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String msg) {
                        // Failure leaves both lists unchanged and shows the message passed to
                        // onFailure.
                        LoadingDialog.dismiss((Activity) context);
                        ToastUtil.show(msg);
                    }
                });
            }
        });
        return view;
    }

    /**
     * 按转入参数过滤新列表，并更新切换
     *
     * @param key 关键字
     */
    public void filter(String key) {
        //获取初始列表
        if (allMembers == null) {
            // Rebuilds the unfiltered copy from the shown list when it is missing.
            allMembers = new ArrayList<>(members);
        }

        // A null or empty key shows the full list again; members then shares the allMembers
        // instance.
        if (TextUtils.isEmpty(key)) {
            //如果模糊搜索为空，则使用未过滤前的列表
            members = allMembers;
        } else {

            //过滤列表
            key = key.toLowerCase();
            int count = allMembers.size();
            ArrayList<UserInfo> filterList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                UserInfo item = allMembers.get(i);
                // A null name becomes empty, so that member never matches a non-empty key.
                String name = item.getName() == null ? "" : item.getName().toLowerCase();
                // A member matches when its lowercased name starts with the key or any
                // space-separated word does; key "li" matches "Wang Li" through the word "li", but
                // not "Ali".
                if (name.startsWith(key)) {
                    filterList.add(item);
                } else {
                    String[] names = name.split(" ");
                    for (String s : names) {
                        if (s.startsWith(key)) {
                            filterList.add(item);
                            // Stops at the first matching word so a member is added only once.
                            break;
                        }
                    }
                }
            }

            members = filterList;
        }

        //刷新界面
        notifyDataSetChanged();
    }


    /**
     * Caches one row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView deleteView;
        View rootView;
    }


}
