package cn.obvalia.talk.ui.message.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.utils.ClipboardHelper;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.ui.ReportActivity;

import java.util.ArrayList;

/**
 * Fills one chat message row (view_item_chat_message_left/right): the sender's avatar and the
 * content box of the message's kind, which a subclass shows in showContent. A long press on a box
 * the subclass wires to this listener opens a menu; ids: 1 copy, 5 remove the translation,
 * 6 refresh, 7 share to a chat, 8 report.
 */
public abstract class MessageItemController implements View.OnLongClickListener {

    protected final Context context;
    protected final ChatMode mode;
    protected final View rootView;
    protected final ChatMessage message;
    protected final boolean isSelf;

    protected View pictureLayout;
    protected View textLayout;
    protected View voiceLayout;
    protected View commandLayout;
    protected View groupShareLayout;
    protected View spacerView;

    private PictureView avatarView;

    /**
     * Fills the row view with the item's message, through the controller of its kind.
     */
    public static MessageItemController bind(Context context, ChatMode mode, View view, ChatListItem item) {
        switch (item.message.getMessageType()) {
            case kPicture:
            case kFlashCard:
                return new PictureMessageController(context, mode, view, item);
            case kVoice:
                return new VoiceMessageController(context, mode, view, item);
            case kShareGroup:
            case kShareCheckInGroup:
                return new GroupShareMessageController(context, mode, view, item);
            case kPrepareLessonCommand:
                return new CommandMessageController(context, mode, view, item);
            default:
                // Plain text, and every other kind shown as its display text.
                return new TextMessageController(context, mode, view, item);
        }
    }

    public MessageItemController(Context context, ChatMode mode, View v, ChatListItem item) {
        this.context = context;
        this.mode = mode;
        this.rootView = v;
        this.message = item.message;
        this.isSelf = message.isSent();

        findViews();
        // The row may be reused from a message of another kind, so every box starts hidden.
        pictureLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        commandLayout.setVisibility(View.GONE);
        groupShareLayout.setVisibility(View.GONE);
        showAvatar();
        bindListeners();
        showContent();
    }

    protected void findViews() {
        pictureLayout = rootView.findViewById(R.id.vgPicture);
        textLayout = rootView.findViewById(R.id.vgText);
        voiceLayout = rootView.findViewById(R.id.vgVoice);
        commandLayout = rootView.findViewById(R.id.vgCommand);
        groupShareLayout = rootView.findViewById(R.id.vgGroupShare);
        spacerView = rootView.findViewById(R.id.vSpacer);
        avatarView = (PictureView) rootView.findViewById(R.id.pvAvatar);
    }

    /**
     * The peer's avatar opens the peer's page.
     */
    protected void bindListeners() {
        if (isSelf) {
            avatarView.setOnClickListener(null);
            return;
        }
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                UserDetailNavigator.openUserDetail(context, message.getPeerAccount());
            }
        });
    }

    /**
     * Shows this kind's box and fills it.
     */
    protected abstract void showContent();

    /**
     * Plain text messages can be copied.
     */
    protected void addCopyItems(ArrayList<XCEditSheet.Item> items) {
        if (MessageType.kText == message.getMessageType()) {
            items.add(new XCEditSheet.Item(1, context.getString(R.string.copy)));
        }
    }

    /**
     * Messages from others can be reported.
     */
    void addReportItem(ArrayList<XCEditSheet.Item> items) {
        if (!isSelf && message.getPeerAccount() != null) {
            items.add(new XCEditSheet.Item(8, context.getString(R.string.chat_report)));
        }
    }

    /**
     * 1 copies the display text, 7 shares it to a chat, 8 reports the message.
     */
    void onMenuItemClick(int i) {
        if (1 == i) {
            ClipboardHelper.copyToClipboard(context, message.getDisplayText());
        } else if (7 == i) {
            PalFishShareActivity.start(context, new ShareItem(message.getMessageType(), message.getDisplayText()), true);
        } else if (8 == i) {
            ReportActivity.start(context, message.getMsgId(), message.getContent(), message.getPeerAccount().getId());
        }
    }

    /**
     * Opens the menu: copy, remove translation (when one is shown under the text), refresh (pictures), share (text
     * and pictures), report. Nothing opens when the menu would be empty or the row has no activity.
     */
    @Override
    public boolean onLongClick(View v) {
        Activity activity = ActivityHelper.getActivity(context);
        if (activity == null) {
            return false;
        }

        ArrayList<XCEditSheet.Item> items = new ArrayList<>();
        addCopyItems(items);
        MessageType type = message.getMessageType();
        boolean picture = MessageType.kPicture == type || MessageType.kFlashCard == type;
        // The translation shows under a text box only.
        if (textLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(message.getExtra())) {
            items.add(new XCEditSheet.Item(5, context.getString(R.string.chat_remove_translation)));
        }
        if (picture) {
            items.add(new XCEditSheet.Item(6, context.getString(R.string.chat_refresh)));
        }
        if (picture || MessageType.kText == type) {
            items.add(new XCEditSheet.Item(7, context.getString(R.string.share)));
        }
        addReportItem(items);
        if (items.isEmpty()) {
            return false;
        }

        XCEditSheet.show(activity, null, items, new XCEditSheet.OnEditItemSelectedListener() {
            @Override
            public void onEditItemSelected(int id) {
                onMenuItemClick(id);
            }
        });
        return true;
    }

    private void showAvatar() {
        String avatar;
        if (isSelf) {
            avatar = AppComponents.getAccountManager().getAvatar();
        } else {
            UserInfo peer = message.getPeerAccount();
            avatar = peer == null ? null : peer.getAvatar();
        }
        AppComponents.getImageLoader().displayWithPlaceholder(avatar, avatarView, R.drawable.default_avatar);
    }
}
