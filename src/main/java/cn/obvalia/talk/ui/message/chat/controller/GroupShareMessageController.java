/*
 * Renders a shared-group card in a chat row. showContent makes the card visible, and
 * refreshGroupShare parses the message content as JSON into a GroupInfo. It then picks a title and
 * description by whether the group is a class group, fills the avatar and text views, and sets a
 * click that opens the group apply screen for the group's dialog id. The views it fills are
 * fetched in findViews, so findViews must run before showContent.
 */
package cn.obvalia.talk.ui.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;
import cn.obvalia.talk.ui.utils.ShareBuilder;

import com.alvevel.reading.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupShareMessageController extends MessageItemController {

    public GroupShareMessageController(Context context, ChatMode mode, View v, ChatListItem item) {
        super(context, mode, v, item);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Long presses on the card go to this controller, which serves as the long-click listener.
        groupShareLayout.setOnLongClickListener(this);
    }

    @Override
    protected void showContent() {
        groupShareLayout.setVisibility(View.VISIBLE);
        refreshGroupShare();
    }

    private PictureView groupAvatarView;
    private TextView descView;
    private TextView titleView;
    private TextView nameView;

    @Override
    protected void findViews() {
        super.findViews();

        // All four fields stay null until findViews runs, and refreshGroupShare uses every one of
        // them.
        groupAvatarView = (PictureView) rootView.findViewById(R.id.pvGroupAvatar);
        descView = (TextView) rootView.findViewById(R.id.tvGroupDesc);
        titleView = (TextView) rootView.findViewById(R.id.tvSharePrompt);
        nameView = (TextView) rootView.findViewById(R.id.tvName);
    }

    /**
     * The content is group-info JSON. On a parse failure the title, description and click
     * listener are cleared.
     */
    private void refreshGroupShare() {
        try {
            final GroupInfo groupInfo = new GroupInfo().parseInfo(new JSONObject(message.getContent()));
            String title;
            String description;
            if (groupInfo.isClassGroup()) {
                // For class groups, the title resource is used as a format pattern with the group
                // name as its only argument, and the description is a fixed string.
                title = String.format(context.getString(R.string.class_share_title), groupInfo.getGroupName());
                description = context.getString(R.string.class_share_content);
            } else {
                title = context.getString(R.string.im_share_a_group_to_you);
                // The invite text uses the sharer's nickname: the local account's when this side
                // sent the message, otherwise the peer's.
                description = ShareBuilder.buildInviteText(message.isSent() ? AppComponents.getAccountManager().getNickname() : message.getPeerAccount().getNickname(),
                        groupInfo.getGroupName());
            }
            titleView.setText(title);
            groupAvatarView.setData(groupInfo.loadAvatar(context));
            // On this card the name view is hidden and the description is capped at three lines.
            nameView.setVisibility(View.GONE);
            descView.setMaxLines(3);
            descView.setText(description);

            // groupInfo is final so the anonymous listener can capture it; a click opens the apply
            // screen for that group's dialog id.
            groupShareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    GroupApplyActivity.start(context, groupInfo.getDialogId());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing the title, the description and the click keeps a reused row from showing or
            // opening a group from an earlier bind.
            titleView.setText("");
            descView.setText("");
            groupShareLayout.setOnClickListener(null);
        }
    }
}
