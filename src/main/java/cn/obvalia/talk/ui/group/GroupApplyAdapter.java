/*
 * Shows pending requests to join groups in a ListView, one row per message from the shared
 * group-apply message manager's sorted list. Each row shows the applicant's avatar, their name and
 * the target group. A row can be accepted with its button or deleted from a sheet opened by a long
 * press. Both actions go through handleApply, which sends the decision to the server. On success
 * it removes the message from the manager and calls refresh, so the adapter re-reads the list and
 * redraws.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.group.GroupApplyMessage;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import com.alvevel.reading.R;

import java.util.ArrayList;

class GroupApplyAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Read from the manager here and again in refresh; nothing else reassigns it. getCount returns
     * 0 while it is null.
     */
    private ArrayList<GroupApplyMessage> applies = AppComponents.getGroupApplyMessageManager().getSortedMessages();

    public GroupApplyAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        if (null == applies) {
            return 0;
        }

        return applies.size();
    }

    @Override
    public Object getItem(int position) {
        if (applies != null) {
            return applies.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        if (applies != null) {
            // Row ids are the message's ask id, not its position.
            return applies.get(position).getAskId();
        }

        return 0;
    }

    /**
     * Call after the manager's messages change. Re-fetching the sorted list and then calling
     * notifyDataSetChanged makes the ListView query getCount and getView again.
     */
    public void refresh() {
        applies = AppComponents.getGroupApplyMessageManager().getSortedMessages();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A new row caches its subviews in a ViewHolder kept in the view's tag, so findViewById
        // runs only once for each inflated row.
        if (null == convertView) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_item_group_apply_message, null);
            holder.messageLayout = (LinearLayout) view.findViewById(R.id.vgMessage);
            holder.avatar = (PictureView) view.findViewById(R.id.pvAvatar);
            holder.nameText = (TextView) view.findViewById(R.id.tvName);
            holder.contentText = (TextView) view.findViewById(R.id.tvContent);
            holder.acceptButton = (TextView) view.findViewById(R.id.tvAccept);
            view.setTag(holder);

            // A row inflated with a null parent gets no list layout params, so a full-width,
            // 65dp-high size is set here.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtil.dpToPx(65.0f, context));
            view.setLayoutParams(layoutParams);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // The listeners below are created again on every bind and capture this position's message,
        // so a recycled view acts on the message it now shows.
        final GroupApplyMessage apply = applies.get(position);
        holder.avatar.setData(apply.getUser().getAvatar(context));
        holder.nameText.setText(apply.getUser().getName());

        // The label is picked by the device language rather than from string resources, and the
        // group name is appended after it.
        String content = DisplayUtil.isChineseLanguage() ? "请求加入" : "Apply to join ";
        content += apply.getGroup().getGroupName();
        holder.contentText.setText(content);
        holder.messageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ArrayList<XCEditSheet.EditItem> items = new ArrayList<>();
                items.add(new XCEditSheet.EditItem(1, context.getString(R.string.delete)));
                // The context is cast to Activity, so the adapter must be built with an Activity.
                // The sheet's only item has id 1, which maps to handleApply with 2, the delete
                // decision.
                XCEditSheet.show((Activity) context, null, items, new XCEditSheet.OnItemSelectedListener() {
                    @Override
                    public void onEditItemSelected(int index) {
                        if (1 == index) {
                            handleApply(apply, 2);
                        }
                    }
                });

                // Returning true consumes the long press.
                return true;
            }
        });

        // The accept button's style, text and colour are set again on every bind, including for
        // recycled rows.
        holder.acceptButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bn_green_selector));
        holder.acceptButton.setText(DisplayUtil.isChineseLanguage() ? "接受" : "Accept");
        holder.acceptButton.setTextColor(context.getResources().getColor(R.color.white));

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // A user id of 0 opens no detail page.
                if (apply.getUser().getUserId() != 0) {
                    UserDetailNavigator.openUserDetail(context, apply.getUser());
                }
            }
        });

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                handleApply(apply, 1);
            }
        });

        return view;
    }

    // agree is 1 to accept the apply, 2 to delete it
    private void handleApply(final GroupApplyMessage apply, final int agree) {
        // On failure the server's message is shown as a toast and the row stays in the list.
        GroupApi.operateApply(context, apply, agree, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    AppComponents.getGroupApplyMessageManager().removeMessage(apply);
                    refresh();
                } else {
                    ToastUtil.show(task.result.getMessage());
                }
            }
        });
    }

    /**
     * Holds a row's subviews; stored in that row's tag.
     */
    private class ViewHolder {
        public LinearLayout messageLayout;
        public PictureView avatar;
        public TextView nameText;
        public TextView contentText;
        public TextView acceptButton;
    }
}
