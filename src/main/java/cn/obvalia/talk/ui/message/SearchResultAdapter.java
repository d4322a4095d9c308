/*
 * Shows chat items as a list of avatar and title rows and narrows them by a typed query. The
 * constructor keeps a full copy in allItems while items holds whatever is currently shown; filter
 * rebuilds items from allItems and calls notifyDataSetChanged, and getCount, getItem, getItemId
 * and getView all read items. Tapping a row reports the click, opens the chat through
 * ChatActivity.launch and closes the hosting activity.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.chat.ChatItem;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

import java.util.ArrayList;

class SearchResultAdapter extends BaseAdapter {
    /**
     * The rows on screen; filter swaps this reference for a filtered list or for allItems.
     */
    private ArrayList<ChatItem> items;
    /**
     * The unfiltered source every filter pass starts from, so narrowing the query and then
     * widening it again brings back items that an earlier pass dropped.
     */
    private ArrayList<ChatItem> allItems;
    private final Context context;
    private final LayoutInflater inflater;

    public SearchResultAdapter(Context context, ArrayList<ChatItem> items) {
        this.context = context;
        this.items = items;
        // A copy, so that reassigning or filtering items later never changes the list that
        // allItems holds.
        allItems = new ArrayList<>(items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view draws no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Views are recycled: a new row is inflated and its child views are cached in a ViewHolder
        // tag only when the list has no old row to reuse.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.view_item_share_info, null);
            viewHolder.coverView = (PictureView) view
                    .findViewById(R.id.pvCover);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvName);
            viewHolder.rootView = view.findViewById(R.id.rootView);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final ChatItem chatItem = items.get(position);
        viewHolder.coverView.setData(chatItem.getAvatar(context));
        viewHolder.nameView.setText(chatItem.getTitle(context));
        // The listener is set again on every bind, because a recycled row must open the item now
        // at this position, not the item it showed before.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "Msg_List", "点击搜索结果");
                ChatItemData chatItemData = new ChatItemData(chatItem);
                ChatActivity.launch(context, chatItemData);
                ((Activity) context).finish();
            }
        });
        return view;
    }

    /**
     * Matches case-insensitively by prefix, on either the whole title or any space-separated word
     * of it; for example "cl" matches "Book Club", because "book club" does not start with "cl"
     * but its word "club" does.
     */
    public void filter(String condition) {
        // Covers the case where allItems has become null by snapshotting whatever is shown now.
        if (allItems == null) {
            allItems = new ArrayList<>(items);
        }

        if (TextUtils.isEmpty(condition)) {
            // An empty or null query shows the full list again, with items pointing at the same
            // list object as allItems.
            items = allItems;
        } else {
            condition = condition.toLowerCase();
            int size = allItems.size();
            ArrayList<ChatItem> filterList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                ChatItem item = allItems.get(i);
                String title;
                // A null title becomes "", which a non-empty query never prefixes, so items
                // without titles drop out of every filtered result.
                if (item.getTitle(context) == null) {
                    title = "";
                } else {
                    title = item.getTitle(context).toLowerCase();
                }
                if (title.startsWith(condition)){
                    filterList.add(item);
                } else {
                    // The break below stops an item from being added twice when several of its
                    // words match.
                    final String[] words = title.split(" ");
                    for (String word : words) {
                        if (word.startsWith(condition)) {
                            filterList.add(item);
                            break;
                        }
                    }
                }
            }
            items = filterList;
        }

        // Runs on both branches so the list view redraws from the new items.
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public PictureView coverView;
        public TextView nameView;
        public View rootView;
    }
}
