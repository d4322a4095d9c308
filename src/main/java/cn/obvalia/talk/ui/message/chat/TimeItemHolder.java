/*
 * Inflates a one-line row for time and tip text and stores itself as the row's tag so ChatAdapter
 * can reuse it. setTime sets the text shown.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.reading.R;

class TimeItemHolder {
    private final View rootView;
    private TextView timeView;

    public TimeItemHolder(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_time, null);
        rootView.setTag(this);
        bindViews();
    }

    /**
     * Called from the constructor, so timeView is ready before setTime.
     */
    private void bindViews() {
        timeView = (TextView) rootView.findViewById(R.id.tvTime);
    }

    public View getView() {
        return rootView;
    }

    public void setTime(String time) {
        timeView.setText(time);
    }
}
