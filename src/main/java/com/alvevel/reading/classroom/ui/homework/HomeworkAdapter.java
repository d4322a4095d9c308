/*
 * Shows which users have and have not finished a homework topic, as one flat RecyclerView list
 * built from a TopicFinishStatus. The constructor turns the finished and unfinished id lists into
 * UserInfo lists once. getItemViewType maps each position to a title row, a member row or the
 * single gap row, and onBindViewHolder reverses the same arithmetic to find the user. Finished
 * members get a tappable avatar that opens a product detail page; unfinished members get a blur
 * overlay and no click.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.TopicFinishStatus;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;

import java.util.ArrayList;

public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.HomeworkViewHolder> {

    /**
     * One holder class serves all three row types; the three view fields are filled only for
     * member rows (type 0), so title and gap holders leave them null.
     */
    static class HomeworkViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;

        ImageView blurView;

        TextView nameView;

        public HomeworkViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    /**
     * Both lists are built once in the constructor, so later changes to the id lists are not
     * reflected in getItemCount or in the member rows.
     */
    private final ArrayList<UserInfo> finishedItems;
    private final ArrayList<UserInfo> unfinishedItems;
    private TopicFinishStatus homeworkData;

    public HomeworkAdapter(Context context, TopicFinishStatus homeworkData) {
        this.context = context;
        this.homeworkData = homeworkData;

        ArrayList<UserInfo> finishList = new ArrayList<>();
        // Each id adds one entry even if getUser returns null; binding then shows a blank name for
        // that row.
        for (Long userId : this.homeworkData.getFinishIds()) {
            finishList.add(this.homeworkData.getUser(userId));
        }

        ArrayList<UserInfo> unfinishList = new ArrayList<>();
        for (Long userId : this.homeworkData.getUnfinishIds()) {
            unfinishList.add(this.homeworkData.getUser(userId));
        }

        this.finishedItems = finishList;
        this.unfinishedItems = unfinishList;

        this.homeworkData = homeworkData;
    }

    @Override
    public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == 1) {
            TextView title = new TextView(context);
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            title.setPadding(DisplayUtil.dpToPx(10.0f, context), 0, 0, 0);
            title.setTextColor(context.getResources().getColor(R.color.text_color_50));
            title.setTextSize(18.f);
            final int height = DisplayUtil.dpToPx(49.0f, context);
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new HomeworkViewHolder(title);
        } else if (viewType == 2) {
            View gap = new View(context);
            gap.setBackgroundColor(context.getResources().getColor(R.color.bg_content));
            final int heightGap = DisplayUtil.dpToPx(15.0f, context);
            final int gapMargin = DisplayUtil.dpToPx(10.0f, context);
            final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightGap);
            // Negative left and right margins of 10dp make the gap band wider than a normal row,
            // extending past both horizontal edges of the item area.
            params.leftMargin = params.rightMargin = -gapMargin;
            gap.setLayoutParams(params);
            return new HomeworkViewHolder(gap);
        } else {
            final View v = LayoutInflater.from(context).inflate(
                    R.layout.item_homework_completeness, parent, false);
            final HomeworkViewHolder vh = new HomeworkViewHolder(v);
            vh.avatarView = (ImageView) v.findViewById(R.id.ivAvatar);
            vh.blurView = (ImageView) v.findViewById(R.id.ivBlur);
            vh.nameView = (TextView) v.findViewById(R.id.tvName);

            return vh;
        }
    }

    @Override
    public void onBindViewHolder(HomeworkViewHolder viewHolder, int position) {
        // Layout for F finished and U unfinished users: 0 is a title, 1..F are finished members,
        // F+1 is the gap, F+2 is a title, and F+3..F+U+2 are unfinished members.
        int type = getItemViewType(position);
        if (type == 1) {
            TextView title = (TextView) viewHolder.itemView;
            // There are only two title rows, so any title not at position 0 is the unfinished one;
            // both counts are read from homeworkData's id lists.
            if (position == 0) {
                final long finishCount = this.homeworkData.getFinishIds().size();
                title.setText(title.getContext().getString(R.string.homework_finish, finishCount));
            } else {
                final long unfinishCount = this.homeworkData.getUnfinishIds().size();
                title.setText(title.getContext().getString(R.string.homework_unfinished, unfinishCount));
            }
        } else if (type == 2) {
        } else {
            // Position 0 is never type 0, so position <= F means a finished member at index
            // position-1. Otherwise F plus the three non-member rows are subtracted. With F=2,
            // position 2 gives finishedItems[1] and position 5 gives unfinishedItems[0].
            final boolean finished = position <= finishedItems.size();
            final UserInfo item;
            if (finished) {
                item = finishedItems.get(position - 1);
            } else {
                item = unfinishedItems.get(position - finishedItems.size() - 3);
            }

            if (finished) {
                // Holders are recycled between finished and unfinished rows, so both branches
                // reset the blur visibility and the avatar listener.
                viewHolder.blurView.setVisibility(View.GONE);
                final UserInfo info = item;
                viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        if (info == null) {
                            return;
                        }
                        ProductDetailActivity.openDetailRoute(context, homeworkData.getProduct(info.getId()).getProductId());
                    }
                });
            } else {
                viewHolder.blurView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setOnClickListener(null);
            }


            // When the user record is missing, a single space is passed as the avatar URL, with
            // default_avatar as the loader's placeholder, and a single space is shown as the name.
            final String avatar = item == null ? " " : item.getAvatar();
            AppComponents.getImageLoader().displaySmall(avatar, viewHolder.avatarView, R.drawable.default_avatar);

            final String name = item == null ? " " : item.getName();
            viewHolder.nameView.setText(name);
        }
    }

    @Override
    public int getItemCount() {
        // There are always three rows besides the members (two titles and one gap), so both titles
        // appear even when a list is empty; F=0 and U=0 gives title, gap, title.
        return finishedItems.size() + unfinishedItems.size() + 3;
    }

    // 1: section title, 2: gap between the finished and unfinished sections, 0: member
    @Override
    public int getItemViewType(int position) {
        // With F=2 the gap is at 3 and the second title at 4; with F=0 they are at 1 and 2.
        if (position == 0 || position == finishedItems.size() + 2) {
            return 1;
        } else if (position == finishedItems.size() + 1) {
            return 2;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot rather than a particular user.
        return position;
    }
}
