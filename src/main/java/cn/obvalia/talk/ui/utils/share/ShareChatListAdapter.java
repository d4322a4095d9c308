/*
 * Backs a list of chat targets for sharing, with word-prefix search and an optional multi-select
 * mode. The constructor shows the caller's list and copies it into allItems, which every filter
 * call searches. getView binds each row and makes a row click toggle its radio button. The radio
 * button's change listener records the choice in selectedItems and forwards it to the
 * ItemSelectionListener. setSelectionMode and filter both refresh the list.
 */
package cn.obvalia.talk.ui.utils.share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatType;
import cn.weldalor.message.notice.NoticeMessage;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

import java.util.ArrayList;

class ShareChatListAdapter extends BaseAdapter {
    /**
     * Rows currently shown; filter replaces this with either allItems or a new filtered list.
     */
    private ArrayList<ChatItem> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Unfiltered snapshot that each filter call searches, so successive queries never narrow an
     * already narrowed list.
     */
    private ArrayList<ChatItem> allItems;
    private boolean selectable;//多选
    private final ArrayList<ChatItem> selectedItems = new ArrayList<>();
    private ItemSelectionListener listener;
    /**
     * Set while getView restores a row's check state, so the change listener ignores that call.
     */
    private boolean ignoreChecked = false;

    public ShareChatListAdapter(Context context, ArrayList<ChatItem> items) {
        this.context = context;
        this.items = items;
        this.allItems = new ArrayList<>(items);
        inflater = LayoutInflater.from(context);
        selectable = false;
    }

    public boolean isSelectionMode() {
        return selectable;
    }

    /**
     * Changing the mode only shows or hides the radio buttons on the next bind; selectedItems is
     * left as it is.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectable = selectionMode;
        notifyDataSetChanged();
    }

    public void setSelectionListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_item_palfish_share_chat_info, null);
            viewHolder.cover = (PictureView) convertView.findViewById(R.id.pvCover);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.checkBox = (RadioButton) convertView.findViewById(R.id.rbSelection);
            viewHolder.rootView = convertView.findViewById(R.id.rootView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ChatItem item = items.get(i);
        // Clears any picture left on a recycled row before the image for this chat type is
        // applied.
        viewHolder.cover.setData(null);
        if (item.getChatType() == ChatType.kGroupApply) {
            viewHolder.cover.setImageResource(R.drawable.group_apply_info);
        } else if (item.getChatType() == ChatType.kNotice) {
            NoticeMessage noticeMessage = (NoticeMessage) item;
            viewHolder.cover.setImageResource(noticeMessage.getCoverIcon());
        } else {
            viewHolder.cover.setData(item.getAvatar(context));
        }
        viewHolder.name.setText(item.getTitle(context));

        if (selectable) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The change listener still attached at this point belongs to the item this recycled
            // row showed before, so without the guard restoring the state would add or remove the
            // wrong item.
            ignoreChecked = true;
            viewHolder.checkBox.setChecked(selectedItems.contains(item));
            ignoreChecked = false;
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Caps the selection at 100. With 100 items chosen, tapping an unchecked row only
                // shows a toast, while tapping a checked row still unchecks it and the count drops
                // to 99.
                if (selectedItems.size() >= 100 &&
                        !finalViewHolder.checkBox.isChecked()) {
                    ToastUtil.showToast(R.string.share_count_limit);
                    return;
                }
                finalViewHolder.checkBox.setChecked(!finalViewHolder.checkBox.isChecked());
            }
        });
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @AutoClick
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ClickTracker.reportClick(buttonView);
                // With no listener set, the radio button still toggles on screen but the change is
                // not recorded in selectedItems.
                if (listener == null) {
                    return;
                }
                if (ignoreChecked) {
                    return;
                }
                if (isChecked) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }
                listener.onSelectionChanged(item, selectable, isChecked);
            }
        });
        return convertView;
    }

    /**
     * Matches case-insensitively when the lowercased title, or any space-separated word in it,
     * starts with the query. For query "an", "Book Anna" matches through "anna" while "Banana"
     * does not. An empty or null query restores the full list.
     */
    public void filter(String query) {
        if (allItems == null) {
            allItems = new ArrayList<>(items);
        }
        if (TextUtils.isEmpty(query)) {
            items = allItems;
        } else {
            query = query.toLowerCase();
            final int count = allItems.size();
            final ArrayList<ChatItem> filteredModelList = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                final ChatItem model = allItems.get(i);
                String itemName;
                if (model.getTitle(context) == null) {
                    // A null title becomes a single space, so no query starting with a letter can
                    // match it.
                    itemName = " ";
                } else {
                    itemName = model.getTitle(context).toLowerCase();
                }
                if (itemName.startsWith(query)) {
                    filteredModelList.add(model);
                } else {
                    final String[] words = itemName.split(" ");
                    for (String word : words) {
                        if (word.startsWith(query)) {
                            filteredModelList.add(model);
                            break;
                        }
                    }
                }
            }
            items = filteredModelList;
        }
        notifyDataSetChanged();
    }


    /**
     * Returns the adapter's own list, so callers see later changes and any edit they make alters
     * the adapter's selection.
     */
    public ArrayList<ChatItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Called after each recorded check change, with the item, the current selection mode and the
     * item's new state.
     */
    public interface ItemSelectionListener {
        void onSelectionChanged(ChatItem item, boolean selectionMode, boolean selected);
    }

    public class ViewHolder {
        public PictureView cover;
        public RadioButton checkBox;
        public TextView name;
        public View rootView;
    }
}
