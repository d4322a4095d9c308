/*
 * Lists chat members with each one's avatar and name, and narrows the list to names matching a
 * typed prefix. items is the list on screen, while filteredItems keeps a full copy of the last
 * list given; filter builds a narrowed items list from that copy, and an empty filter returns to
 * it. setItems replaces both lists and redraws. The constructor sets only items, so filter copies
 * items into filteredItems on its first call.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.PictureView;

import com.alvevel.reading.R;

import java.util.ArrayList;
import java.util.List;

class AtMemberAdapter extends BaseAdapter {

    /**
     * getCount, getItem and getView all read this list, so filtering replaces it rather than
     * editing it.
     */
    private List<UserInfo> items;
    /**
     * The unfiltered list that filter searches; it stays null until setItems or the first filter
     * call fills it.
     */
    private ArrayList<UserInfo> filteredItems;

    /**
     * Held while filteredItems is reassigned in setItems and filter.
     */
    private final Object lock = new Object();

    private class ViewHolder {
        public PictureView avatar;
        public TextView name;
        public View divider;
        public View allDivider;
    }


    private final LayoutInflater inflater;
    private final Context context;

    public AtMemberAdapter(Context context, ArrayList<UserInfo> members) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = members;
    }

    @Override
    public int getCount() {
        if (null == items) {
            return 0;
        }
        return items.size();
    }

    /**
     * A null list becomes an empty one, so getCount returns 0. The copy is taken after items is
     * set so that a later filter starts from the full new list.
     */
    public void setItems(ArrayList<UserInfo> members) {
        if (members == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = members;
        }

        synchronized (lock) {
            // create a copy of the original items
            filteredItems = new ArrayList<>(this.items);
        }

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Reads from items, so positions index the filtered list whose size getCount reports.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_item_at_members, null);
            viewHolder.avatar = (PictureView) convertView.findViewById(R.id.pvAvatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.divider = convertView.findViewById(R.id.viewDivider);
            viewHolder.allDivider = convertView.findViewById(R.id.vgAllDivider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserInfo member = (UserInfo) getItem(position);
        viewHolder.avatar.setData(member.loadAvatar(context));
        viewHolder.name.setText(member.getName());
        // The last row shows the plain divider, a member with id 0 shows allDivider, and every
        // other row hides both. Each branch sets both views because a recycled row keeps the
        // visibility it had before.
        if (position == getCount() - 1) {
            viewHolder.allDivider.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else if (member.getId() == 0) {
            viewHolder.allDivider.setVisibility(View.VISIBLE);
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.allDivider.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Example: for the filter "le", a member named "Anna Lee" fails the whole-name test on "anna
     * lee", but its word "lee" matches, so it is kept. The else branch and the break add each
     * member at most once. If items is null, the call does nothing.
     */
    public void filter(String filterString) {
        if (items == null) {
            return;
        }

        if (filteredItems == null) {
            synchronized (lock) {
                filteredItems = new ArrayList<>(items);
            }
        }

        if (TextUtils.isEmpty(filterString)) {
            items = filteredItems;
        } else {
            String filterableString = filterString.toLowerCase();

            final int count = filteredItems.size();
            final ArrayList<UserInfo> newValues = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                final UserInfo value = filteredItems.get(i);
                final String valueText = value.getName().toLowerCase();

                // match the whole name first, then each space-separated word
                if (valueText.startsWith(filterableString)) {
                    newValues.add(value);
                } else {
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(filterableString)) {
                            newValues.add(value);
                            break;
                        }
                    }
                }
            }

            items = newValues;
        }
        notifyDataSetChanged();
    }

}
