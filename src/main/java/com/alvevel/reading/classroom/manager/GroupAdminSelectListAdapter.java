/*
 * Backs a ListView of candidate managers, with a toggle per row and a cap of five selections. The
 * full list is kept, and filterByName derives the displayed subset from it. The selection lives in
 * a LongSparseArray keyed by user id, so it survives filtering. Each row tap adds or removes that
 * user; notifySelectionChanged then redraws and hands the listener a new list of the selected
 * users in ascending id order.
 */
package com.alvevel.reading.classroom.manager;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class GroupAdminSelectListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference; filterByName uses it as the source for every filter.
     */
    private ArrayList<UserInfo> allAdmins;
    /**
     * The rows actually shown. It starts as a copy of allAdmins, and an empty filter makes it the
     * same object as allAdmins.
     */
    private ArrayList<UserInfo> displayedAdmins;
    /**
     * Keyed by getId(), so when two users share an id, only the last one put is kept.
     */
    private LongSparseArray<UserInfo> selectedAdmins;
    private SelectionListener listener;
    /**
     * The cap used both for hiding toggles and for refusing clicks.
     */
    private final int maxSelectCount = 5;
    public interface SelectionListener {
        void onSelectionChanged(ArrayList<UserInfo> admins);
    }

    public GroupAdminSelectListAdapter(Context context, ArrayList<UserInfo> adminList,
                                       ArrayList<UserInfo> selectedAdminList, SelectionListener listener) {
        this.context = context;
        this.allAdmins = adminList;
        displayedAdmins = new ArrayList<>(allAdmins);
        selectedAdmins = new LongSparseArray<>();
        this.listener = listener;
        // selectedAdminList must be non-null. At most its first five entries are considered and
        // nulls are skipped; e.g. with seven entries only the first five are read, and duplicate
        // ids can leave fewer than five stored.
        for (int i = 0; i < selectedAdminList.size() && i < maxSelectCount; i++) {
            if (selectedAdminList.get(i) != null) {
                selectedAdmins.put(selectedAdminList.get(i).getId(), selectedAdminList.get(i));
            }
        }
    }


    @Override
    public int getCount() {
        return displayedAdmins==null?0:displayedAdmins.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedAdmins==null?null:displayedAdmins.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Always 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its ViewHolder stores itself in the tag. A recycled row gets
        // its holder back from that tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.group_admin_select_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Positions index the filtered list, not allAdmins.
        final UserInfo user = (UserInfo) getItem(position);
        AppComponents.getImageLoader().loadImage(user.getAvatar(), viewHolder.imgAvator, R.drawable.default_avatar);
        viewHolder.textName.setText(user.getName());

        // Rows where selectedAdmins.get(id) is non-null show the toggle selected. Once
        // selectedAdmins.size() reaches maxSelectCount, the other rows hide it; INVISIBLE keeps their
        // layout unchanged.
        if (selectedAdmins.get(user.getId()) != null) {
            viewHolder.textSelect.setVisibility(View.VISIBLE);
            viewHolder.textSelect.setSelected(true);
        } else if (selectedAdmins.size() == maxSelectCount){
            viewHolder.textSelect.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.textSelect.setVisibility(View.VISIBLE);
            viewHolder.textSelect.setSelected(false);
        }
        // A fresh listener on every bind captures the current user, so a recycled row acts for the
        // user it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // A selected user is removed. An unselected one is added only while fewer than
                // five are selected; otherwise a toast shows and nothing changes. A hidden toggle
                // does not block the row tap, so such a tap reaches the toast.
                if (selectedAdmins.get(user.getId()) != null) {
                    selectedAdmins.delete(user.getId());
                    notifySelectionChanged();
                } else {
                    if (selectedAdmins.size() < maxSelectCount) {
                        selectedAdmins.put(user.getId(), user);
                        notifySelectionChanged();
                    } else {
                        ToastUtil.show(R.string.class_manager_select_over);
                    }
                }
            }
        });
        return convertView;
    }

    private void notifySelectionChanged() {
        // Redraws first so toggles and cap-hiding refresh. It then builds a new list from the
        // sparse array, in ascending id order, for the listener.
        notifyDataSetChanged();
        ArrayList<UserInfo> userInfos = new ArrayList<>();
        for (int i = 0; i < selectedAdmins.size(); i++) {
            userInfos.add(selectedAdmins.valueAt(i));
        }
        if (listener != null) {
            listener.onSelectionChanged(userInfos);
        }
    }

    /**
     * A null or empty filter restores the full list. Otherwise matching is a case-insensitive
     * prefix test on the whole name or on any space-separated word; e.g. "li" matches "Anna Lin"
     * through "lin". A null name counts as empty and matches no non-empty filter.
     */
    public void filterByName(String filter) {
        if (TextUtils.isEmpty(filter)) {
            displayedAdmins = allAdmins;
        } else {
            filter = filter.toLowerCase();
            int i = 0;
            int size = allAdmins.size();
            ArrayList<UserInfo> filterAdmins = new ArrayList<>();
            while (i < size){
                UserInfo admin = allAdmins.get(i);
                String name = (admin.getName() == null ? "" : admin.getName()).toLowerCase();
                if (name.startsWith(filter)) {
                    filterAdmins.add(admin);
                } else {
                    String[] partNames = name.split(" ");
                    for (String partName : partNames) {
                        if (partName.startsWith(filter)) {
                            filterAdmins.add(admin);
                            // Stops at the first matching word, so a user is added once even if
                            // several words match.
                            break;
                        }
                    }
                }
                i++;
            }
            displayedAdmins = filterAdmins;
        }
        // The selection is untouched, so selected users hidden by the filter still count toward
        // the cap.
        this.notifyDataSetChanged();
    }


    /**
     * Holds one row's views. The constructor binds them and sets itself as the view's tag, which
     * getView relies on for recycled rows.
     */
    class ViewHolder {

        @BindView(R.id.text_name)
        TextView textName;

        @BindView(R.id.img_avator)
        ImageView imgAvator;

        @BindView(R.id.text_select)
        TextView textSelect;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }
    }
}
