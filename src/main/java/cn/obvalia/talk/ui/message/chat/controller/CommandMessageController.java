/*
 * Shows a command message in a chat row. showContent makes the command layout visible and binds
 * the prepare button, whose click reports itself and then parses the message content as JSON,
 * printing the stack trace if parsing fails. findViews must have run before showContent, because
 * the button field stays null until then.
 */
package cn.obvalia.talk.ui.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;

import com.alvevel.reading.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessageController extends MessageItemController {

    public CommandMessageController(Context context, ChatMode mode, View v, ChatListItem item) {
        super(context, mode, v, item);
    }

    private Button prepareCommandButton;

    @Override
    protected void findViews() {
        super.findViews();
        // The button is looked up in this row's root view; without this lookup, bindCommandClick
        // would throw on a null field.
        prepareCommandButton = (Button) rootView.findViewById(R.id.btnPrepareCommand);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The controller itself is the long-click listener, so long presses on the command layout
        // go to its inherited menu handling.
        commandLayout.setOnLongClickListener(this);
    }

    @Override
    protected void showContent() {
        commandLayout.setVisibility(View.VISIBLE);
        bindCommandClick();
    }


    private void bindCommandClick() {
        // Setting the listener replaces any earlier one, so each showContent binds the button to
        // the current message.
        prepareCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                try {
                    // only checks that the content parses
                    new JSONObject(message.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
