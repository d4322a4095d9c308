/*
 * Builds one conversation row: the constructor inflates the layout, stores itself as the view's
 * tag so MessageListAdapter can reuse it, caches child views and attaches click and long-click
 * listeners once. bind swaps in the current ChatItem and redraws time, cover, unread badge, title
 * icon, content, mute, badge icons and divider; the listeners read the message field at click
 * time, so they act on the most recently bound item. A tap routes by chat type to the group-apply
 * screen, a notice detail or the chat screen; a long press offers pin or unpin and delete for
 * ordinary chats.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.message.notice.NoticeMessage;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.comment.CommentMessageActivity;
import cn.obvalia.talk.ui.group.GroupApplyMessageActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.widget.RedPointNumberView;

import com.alvevel.reading.R;

import java.util.ArrayList;

/**
 * 消息列表项视图
 */
class MessageItemHolder {

    private final Context context;
    /**
     * Set by bind; the listeners need at least one bind before any click.
     */
    private ChatItem message;
    private final View itemView;

    private View divider;
    private PictureView coverView;
    private ImageView vipIcon;
    private PictureView roleView;
    private RedPointNumberView unreadCountView;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private ImageView muteIcon;

    /**
     * Tracking key and value sent when a notice row is opened; the key also tags the extra
     * single-chat event.
     */
    private String eventKey;
    private String eventValue;

    public MessageItemHolder(Context context, String eventKey, String eventValue) {
        this.context = context;
        // Inflated without a parent; the adapter returns this view as the row itself.
        itemView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_info, null);
        itemView.setTag(this);
        this.eventKey = eventKey;
        this.eventValue = eventValue;

        bindViews();
        setupClickListener();
    }

    private void bindViews() {
        divider = itemView.findViewById(R.id.vgDivider);
        coverView = (PictureView) itemView.findViewById(R.id.pvCover);
        vipIcon = (ImageView) itemView.findViewById(R.id.ivV);
        roleView = (PictureView) itemView.findViewById(R.id.pvRole);
        unreadCountView = (RedPointNumberView) itemView.findViewById(R.id.vUnreadCount);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        contentView = (TextView) itemView.findViewById(R.id.tvContent);
        timeView = (TextView) itemView.findViewById(R.id.tvTime);
        muteIcon = (ImageView) itemView.findViewById(R.id.imvMute);
    }

    private void setupClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Group-apply rows open the apply list; notice rows open their detail only when
                // the type is not followed-podcast and push is enabled for it; every other chat
                // opens ChatActivity with a ChatItemData wrapping the item.
                if (message.getChatType() == ChatType.kGroupApply) {
                    GroupApplyMessageActivity.openFromContext(context);
                } else if (message.getChatType() == ChatType.kNotice) {
                    ShareReport.reportEvent(context, "Msg_List", "点击消息提醒");
                    if (message.getMessageType() != MessageType.kFollowedPodcastMessage && ChatManager.getInstance().isPushEnabled(message.getMessageType())) {
                        // The extra tracking event is sent only when a key was supplied.
                        if (!TextUtils.isEmpty(eventKey)) {
                            ShareReport.reportEvent(context, eventKey, eventValue);
                        }
                        CommentMessageActivity.openMessageNotice(context, message);
                    }
                } else {
                    ChatItemData chatItem = new ChatItemData(message);
                    ChatActivity.launch(context, chatItem);
                }

                // A single chat with id 2001 also reports this extra event, after the navigation
                // above.
                if (message.getChatType() == ChatType.kSingleChat &&
                        message.getId() == 2001L) {
                    ShareReport.reportEvent(context, eventKey, "点击官方账号-小助手");
                }
            }
        });
        setupLongClickListener();
    }

    private void setupLongClickListener() {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed, so group-apply and notice rows
                // get no menu.
                if (message.getChatType() == ChatType.kGroupApply
                        || message.getChatType() == ChatType.kNotice) {
                    return false;
                }

                ArrayList<XCEditSheet.EditItem> arr = new ArrayList<>();

                // Chats with id 4 or 2001 get no pin item, only delete.
                if (message.getId() != 4L && message.getId() != 2001L) {
                    String topItemStr;
                    if (message.isTop()) {
                        topItemStr = context.getString(R.string.cancel_top);
                    } else {
                        topItemStr = context.getString(R.string.top);
                    }
                    // Item ids: 2 toggles pinning and 1 deletes; onEditItemSelected branches on
                    // these same numbers.
                    arr.add(new XCEditSheet.EditItem(2, topItemStr));
                }

                String deleteItemStr = context.getString(R.string.delete);
                arr.add(new XCEditSheet.EditItem(1, deleteItemStr));

                // The cast requires the holder to have been built with an Activity context.
                XCEditSheet.show((Activity) context, null, arr,
                        new XCEditSheet.OnEditItemSelectedListener() {
                            @Override
                            public void onEditItemSelected(int i) {
                                if (1 == i) {
                                    AppComponents.getChatManager().removeChat(message);
                                } else if (2 == i) {
                                    // Pin state is read again when the item is chosen, and the
                                    // toast matches the action taken.
                                    if (message.isTop()) {
                                        AppComponents.getChatManager().cancelTop(message);
                                        ToastUtil.showMessage(context.getString(R.string.cancel_topped_successfully));
                                    } else {
                                        AppComponents.getChatManager().setTop(message);
                                        ToastUtil.showMessage(context.getString(R.string.topped_successfully));
                                    }
                                }
                            }
                        });

                // Consuming the long press keeps the normal click from also firing.
                return true;
            }
        });
    }

    /**
     * Looks the group up by the chat's id and reports whether it is a class group.
     */
    private boolean isGroupRecord() {
        GroupInfo groupInfo = AppComponents.getGroupManager().getGroup(message.getId());
        return groupInfo.isClassGroup();
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Every view is set on each call, so a recycled holder never shows the previous item's state;
     * drawSapce controls the divider below the row.
     */
    public void bind(ChatItem message, boolean drawSapce) {
        this.message = message;
        // Clears the old cover first; group-apply and notice rows then set an image resource
        // instead of data.
        coverView.setData(null);

        // With a draft, the later of draft time and last message time is shown; draft at 1000 and
        // last message at 900 shows 1000. Unknown message types show no time.
        if (message.hasDraft()) {
            long time = Math.max(message.getDraftTime(), message.getLastTime());
            timeView.setText(TimeUtil.formatTime(time));
        } else if (message.getMessageType() != MessageType.kUnknown) {
            timeView.setText(TimeUtil.formatTime(message.getLastTime()));
        } else {
            timeView.setText("");
        }

        if (this.message.getChatType() == ChatType.kGroupApply) {
            coverView.setImageResource(R.drawable.group_apply_info);
        } else if (this.message.getChatType() == ChatType.kNotice) {
            coverView.setImageResource(((NoticeMessage) this.message).getCoverIcon());
            // When a notice's text equals the default moments text, the time is replaced with the
            // current time.
            if (context.getString(R.string.moments_message_default_content).equals(message.getMessageText(context))) {
                timeView.setText(TimeUtil.formatTime(System.currentTimeMillis()));
            }
        } else {
            coverView.setData(message.getAvatar(context));
        }

        unreadCountView.setData(message.getUnreadCount());
        nameView.setText(message.getTitle(context));

        // Group chats get a title icon: check-in when the group's type equals kMutexGroup's value,
        // the class icon for class groups, otherwise the plain group icon; other chats have the
        // icon cleared.
        if (message.getChatType() == ChatType.kGroupChat) {
            if (AppComponents.getGroupManager().getGroup(message.getId()).getCType() == ChatType.kMutexGroup.getValue()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_in_group, 0, 0, 0);
            } else if (isGroupRecord()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.class_icon, 0, 0, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_icon, 0, 0, 0);
            }
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        // A draft takes precedence over any message summary.
        if (message.hasDraft()) {
            setDraftText(contentView, message.getDraft());
        } else {

            if (message.getChatType() == ChatType.kGroupChat) {
                // Prefixes the mention label and passes the range 0 to the label's length, with
                // the red colour, to SpanUtils.applyColor, so only the prefix is coloured.
                if (message.isAtMe()) {
                    String youAreMentioned = context.getString(R.string.you_are_mentioned);
                    String s = youAreMentioned + message.getSummary(context);
                    CharSequence spannableString = SpanUtils.applyColor(0, youAreMentioned.length(), s,
                            context.getResources().getColor(R.color.main_red));
                    contentView.setText(spannableString);
                } else {
                    contentView.setText(message.getSummary(context));
                }

            } else {
                contentView.setText(message.getMessageText(context));
            }
        }

        // Mute icon only for group chats whose group is quiet.
        if (message.getChatType() == ChatType.kGroupChat &&
                AppComponents.getGroupManager().getGroup(message.getId()).isQuiet()) {
            muteIcon.setVisibility(View.VISIBLE);
        } else {
            muteIcon.setVisibility(View.GONE);
        }

        // View type 3 shows the V icon and no role logo; type 0 shows neither; any other type
        // loads a role logo from online config keyed by that view type.
        if (this.message.getViewType() == 3) {
            vipIcon.setVisibility(View.VISIBLE);
            vipIcon.setImageResource(R.drawable.icon_v);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        if (this.message.getViewType() == 0 || this.message.getViewType() == 3) {
            roleView.setVisibility(View.GONE);
        } else {
            roleView.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(
                    AppComponents.getOnlineConfig().getGovLogo(this.message.getViewType()),
                    roleView, 0);
        }

        if (drawSapce) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the draft label, a space and the text, colouring only the label; with a 2-character
     * label the span covers 0 to 2 and the space stays uncoloured, and INCLUSIVE_EXCLUSIVE lets
     * text inserted at the start take the colour but not text at the label's end.
     */
    private void setDraftText(TextView tv, String text) {
        Resources resources = tv.getResources();
        String draftLablel = resources.getString(R.string.draft);
        String s = draftLablel + " " + text;

        SpannableString spannableString = new SpannableString(s);
        ForegroundColorSpan spanColor = new ForegroundColorSpan(resources.getColor(R.color.main_red));
        spannableString.setSpan(spanColor, 0, draftLablel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
    }
}
