/*
 * Adapts a DataSource of ChatItems to rows built by MessageItemHolder, reusing holders through the
 * recycled view's tag. When the source is a ChatManager it also registers as its listener, and
 * reads pin and total counts from it to place a divider after the last pinned conversation.
 */
package cn.obvalia.talk.ui.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;

import java.util.ArrayList;

/**
 * Shows ChatManager conversations. When the source is a ChatManager the adapter registers itself
 * as a listener, and unregister() must be called to take it off again.
 */
class MessageListAdapter extends DataSourceAdapter<ChatItem> {

    /**
     * Null when the source is not a ChatManager.
     */
    private ChatManager conversations;

    public MessageListAdapter(Context context, DataSource<? extends ChatItem> dataSource) {
        super(context, dataSource);
        if (dataSource instanceof ChatManager) {
            conversations = (ChatManager) dataSource;
            conversations.registerListener(this);
        }

        collectGroupIds();
    }

    /**
     * Scans every current row once and returns the ids of chats whose group is a class group.
     */
    private ArrayList<Long> collectGroupIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < getCount(); ++i) {
            ChatItem item = (ChatItem) getItem(i);
            GroupInfo group = AppComponents.getGroupManager().getGroup(item.getId());
            if (group.isClassGroup()) {
                ids.add(item.getId());
            }
        }
        return ids;
    }


    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        MessageItemHolder holder;
        if (null != convertView) {
            holder = (MessageItemHolder) convertView.getTag();
        } else {
            holder = new MessageItemHolder(context, firstLabel, secondLabel);
        }

        // 最后一个置顶会话下方显示分隔
        boolean bDrawSpace;
        // The divider goes under the last pinned row unless it is also the last row: 3 pinned of
        // 10 puts it under position 2, while 3 pinned of 3 puts none.
        if (position == conversations.getPinnedCount() - 1
                && position != conversations.getCount() - 1) {
            bDrawSpace = true;
        } else {
            bDrawSpace = false;
        }

        holder.bind((ChatItem) getItem(position), bDrawSpace);
        return holder.getItemView();
    }

    /**
     * Does nothing when the source was not a ChatManager.
     */
    public void unregister() {
        if(null != conversations) {
            conversations.unregisterListener(this);
        }
    }
}
