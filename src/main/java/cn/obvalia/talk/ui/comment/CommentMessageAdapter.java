/*
 * Adapter that draws each comment notice from the manager's message list as a fixed-height row
 * with avatar, name, text and time. It reads the list afresh on every count and item call, so
 * notifyDataSetChanged alone is enough to show changes. Each message's content is parsed as JSON,
 * and its fields fill the text and decide where a click goes. A row click marks the message read
 * and redraws after a short delay. It then routes by message type to a user page, a product page,
 * a reader page or a route string carried in the JSON.
 */
package cn.obvalia.talk.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.MessageType;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;

import com.alvevel.reading.R;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.DrawableClickableTextView;

import org.json.JSONException;
import org.json.JSONObject;

class CommentMessageAdapter extends BaseAdapter {
    private final CommentMessageManager messageManager;
    private final Context context;

    public CommentMessageAdapter(Context context, CommentMessageManager messageManager) {
        this.messageManager = messageManager;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The size comes straight from the manager on each call, so rows follow the list without a
        // local copy.
        return messageManager.getMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return messageManager.getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Called by the activity whenever the manager reports a change.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Cached in each row view's tag, so the findViewById lookups run only when a row is first
     * inflated.
     */
    class ViewHolder {
        public PictureView cover;
        public DrawableClickableTextView name;
        public TextView content;
        public TextView time;
        public View rootView;
        public View divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            ViewHolder holder = new ViewHolder();
            // Inflated without a parent, so the row starts with no layout params and the block
            // below supplies them.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_comment_message, null);
            holder.cover = (PictureView) convertView.findViewById(R.id.pvCover);
            holder.name = (DrawableClickableTextView) convertView.findViewById(R.id.tvName);
            holder.content = (TextView) convertView.findViewById(R.id.tvContent);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.divider = convertView.findViewById(R.id.viewDivider);
            convertView.setTag(holder);
            // Each row is fixed at 70dp high and full width. Existing params
            // are reused if present.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (layoutParams == null) {
                // On a display with density 2, 70dp comes to 140 pixels.
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(70.0F, context));
            } else {
                layoutParams.height = DisplayUtil.dpToPx(70.0F, context);
            }

            convertView.setLayoutParams(layoutParams);
        }

        final ViewHolder tag = (ViewHolder) convertView.getTag();
        final ChatMessage message = (ChatMessage) getItem(position);
        tag.cover.setData(message.getPeerAccount().loadAvatar(context));
        // This first listener opens the sender's profile. If the content parses as JSON, it is
        // replaced below by one that checks the message type; if parsing fails, it stays.
        tag.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                UserDetailNavigator.openUserDetail(context, message.getPeerAccount());
            }
        });

        tag.name.setText(message.getPeerAccount().getDisplayName());
        try {
            // Content is expected to be a JSON object; the text shown is its content field, or an
            // empty string when that field is absent.
            final JSONObject json = new JSONObject(message.getContent());
            tag.content.setText(json.optString("content"));

            tag.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    // For these five types, tapping the avatar opens the sender's profile with the
                    // category from the JSON cate field (0 if missing). For any other type the tap
                    // is tracked but opens nothing.
                    if (message.getMessageType() == MessageType.kFollowMessage
                            || message.getMessageType() == MessageType.kReadingProductLike
                            || message.getMessageType() == MessageType.kGeneralComment
                            || message.getMessageType() == MessageType.kReadingNewProductRemind
                            || message.getMessageType() == MessageType.kFriendsBeVipNotice) {
                        UserDetailNavigator.openUserDetail(context,
                                new UserInfo(message.getPeerAccount().getId(), "", "", "", json.optInt("cate")));
                    }
                }
            });

            tag.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    // json is captured per row, so the click uses the data of the message bound
                    // when the row was drawn.
                    handleNoticeClick(tag.rootView, message, json);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            tag.content.setText("");
            tag.rootView.setOnClickListener(null);
        }

        tag.time.setText(TimeUtil.formatTime(message.getCreateTime()));

        // Only the last row shows its divider; for example, with 5 messages only position 4 has it
        // visible.
        if (position == getCount() - 1) {
            tag.divider.setVisibility(View.VISIBLE);
        } else {
            tag.divider.setVisibility(View.GONE);
        }

        // The name colour follows isReadVoice: text_color_92 when true, text_color_22 otherwise.
        if (message.isReadVoice()) {
            tag.name.setTextColor(context.getResources().getColor(R.color.text_color_92));
        } else {
            tag.name.setTextColor(context.getResources().getColor(R.color.text_color_22));
        }
        // Every branch sets both the drawable and its listener, because a recycled row would
        // otherwise keep the VIP icon of an earlier message.
        if (message.getMessageType() == MessageType.kFriendsBeVipNotice) {
            tag.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_vip, 0);
            tag.name.setDrawableClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    VipProfileActivity.startFromContext(context, 43);
                }
            });
        } else {
            tag.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tag.name.setDrawableClickListener(null);
        }
        return convertView;
    }

    /**
     * Reports a click event split by role, marks the message read in the manager, then opens a
     * target chosen by message type.
     */
    private void handleNoticeClick(View view, ChatMessage message, JSONObject json) {
        if (TalkApplication.isServicer()) {
            ShareReport.reportEvent(context, "podcast_comment_servicer", "点击评论提醒");
        } else {
            ShareReport.reportEvent(context, "podcast_comment_customer", "点击评论提醒");
        }
        messageManager.markMessageRead(message);
        // The redraw runs 500 ms later on the row's view so the new read colour shows; the
        // navigation below starts at once without waiting for it.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 500);
        // Follow notices open the user in the JSON uid field (0 if missing), product likes open
        // the product in productid, and VIP notices open the sender's reader page.
        if (message.getMessageType() == MessageType.kFollowMessage) {
            UserDetailNavigator.openUserDetail(context,
                    new UserInfo(json.optLong("uid"), "", "", "",
                            json.optInt("cate")));
        } else if (message.getMessageType() == MessageType.kReadingProductLike) {
            ProductDetailActivity.openDetailRoute(context,
                    json.optLong("productid"));
        } else if (message.getMessageType() == MessageType.kFriendsBeVipNotice) {
            ReadUserDetailActivity.openRoute(context, message.getPeerAccount().getId());
        } else {
            // Other types follow a route string from the JSON; an empty or absent route means the
            // click only marks the message read.
            String route = json.optString("route");
            if (null != route && route.length() > 0) {
                // The context is cast to Activity here, so the adapter must be built with an
                // activity context, as CommentMessageActivity does.
                Router.getInstance().open((Activity) context, route);
            }
        }
    }

}
