/*
 * Turns the rows of a chat data source into views, picking a holder by each row's ChatItemType.
 * Time and tip rows share TimeItemHolder, sent and received messages use ChatMessageHolder, and
 * shell paper notices use ShellpaperNoticeItemHolder. Each holder stores itself as its view's tag,
 * so a recycled convertView is turned back into its holder and rebound to the new row. The chat
 * mode is passed to every message holder.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;

public class ChatAdapter extends DataSourceAdapter<ChatMessageList.ChatListItem> {
    private final ChatMode mode;
    private View.OnTouchListener touchListener;

    public enum ChatEvent {
        kEventVoiceMessageEnd,
        kEventVoiceMessageNext,
        kEventDumpAdapter
    }

    public enum ChatMode {
        kInChat,
        kInCall
    }

    public ChatAdapter(Context context, DataSource<? extends ChatMessageList.ChatListItem> ds, ChatMode mode) {
        super(context, ds);
        this.mode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        // The type's ordinal is the view type, so the list reuses a row only for a row of the same
        // type, and the tag casts below find the holder class they expect.
        return dataSource.itemAt(position).type.ordinal();
    }


    @Override
    public int getViewTypeCount() {
        // Counts every ChatItemType value, so each ordinal returned above falls within the range
        // the adapter requires.
        return ChatMessageList.ChatItemType.values().length;
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        ChatMessageList.ChatListItem item = dataSource.itemAt(position);
        if (ChatMessageList.ChatItemType.kTime == item.type || ChatMessageList.ChatItemType.kTip == item.type) {
            TimeItemHolder holder;
            if (null == convertView) {
                holder = new TimeItemHolder(context);
            } else {
                holder = (TimeItemHolder) convertView.getTag();
            }

            holder.setTime(item.text);
            return holder.getView();
        } else if (ChatMessageList.ChatItemType.kMessageSend == item.type
                || ChatMessageList.ChatItemType.kMessageReceived == item.type) {
            ChatMessageHolder holder;
            if (null == convertView) {
                holder = new ChatMessageHolder(context, mode, item);
                // The touch listener is attached only when a message row is first created, so
                // setTouchListener must be called before rows are built for them to get it.
                holder.getView().setOnTouchListener(touchListener);
            } else {
                holder = (ChatMessageHolder) convertView.getTag();
            }

            holder.bind(item);
            return holder.getView();
        } else if (ChatMessageList.ChatItemType.kRedPaperNotice == item.type) {
            ShellpaperNoticeItemHolder holder;
            if (null == convertView) {
                holder = new ShellpaperNoticeItemHolder(context, parent);
            } else {
                holder = (ShellpaperNoticeItemHolder) convertView.getTag();
            }

            holder.bind(item);
            return holder.getView();
        }

        return null;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
    }
}
