/*
 * Builds one chat message row, using the right-side layout for sent messages and the left-side one
 * for received ones. MessageItemController fills the row, both for the first item and for each
 * later rebind.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alvevel.reading.R;

import cn.obvalia.talk.ui.message.chat.controller.MessageItemController;

class ChatMessageHolder {
    private final View view;
    private final Context context;
    private final ChatAdapter.ChatMode mode;

    public ChatMessageHolder(Context context,
                             ChatAdapter.ChatMode mode,
                             ChatMessageList.ChatListItem item) {
        this.context = context;
        this.mode = mode;
        if (item.message.isSent()) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_chat_message_right, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_chat_message_left, null);
        }
        // The tag lets ChatAdapter get this holder back from a recycled convertView.
        view.setTag(this);
        MessageItemController.bind(context, mode, view, item);
    }

    public View getView() {
        return view;
    }

    public void bind(ChatMessageList.ChatListItem item) {
        MessageItemController.bind(context, mode, view, item);
    }
}
