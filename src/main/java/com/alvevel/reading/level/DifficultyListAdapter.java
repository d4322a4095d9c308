/*
 * RecyclerView adapter that lists the difficulty levels as round colored labels and keeps a single
 * selection. The selected index is stored here and changed either by a tap or by setSelectedIndex;
 * a tap also passes the new index to ItemSelectListener. Each row gets a right padding computed
 * from the screen width so that whole items spread evenly across it.
 */
package com.alvevel.reading.level;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.level.model.DifficultyInfo;

import java.util.ArrayList;

public class DifficultyListAdapter extends RecyclerView.Adapter<DifficultyListAdapter.ViewHolder> {
    /**
     * Any int is accepted; a value that matches no position leaves every label unselected.
     */
    private int selectedIndex;
    private ArrayList<DifficultyInfo> difficulties;
    private LayoutInflater inflater;
    private ItemSelectListener listener;

    /**
     * The list is kept by reference, not copied. It must be non-null because getItemCount() reads its size.
     */
    public DifficultyListAdapter(Context context, ArrayList<DifficultyInfo> difficulties,
                                     int selectedIndex, ItemSelectListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        this.difficulties = difficulties;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.difficulty_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every bind sets the selected state both ways, because holders are reused for other
        // positions.
        if (selectedIndex == position) {
            holder.textName.setSelected(true);
        } else {
            holder.textName.setSelected(false);
        }
        DifficultyInfo difficultyInfo = difficulties.get(position);
        holder.textName.setText(difficultyInfo.getName());
        holder.textName.setColor(difficultyInfo.getColor());
        // A new listener is attached on each bind and reads the position at click time, so it
        // stays right after the items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The click is ignored when getAdapterPosition() returns -1 (NO_POSITION). Otherwise
                // that value becomes the new selection, the list is redrawn, and the listener hears
                // about it.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedIndex = holder.getAdapterPosition();
                // A full redraw is needed so that the previously selected label is drawn
                // unselected.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(selectedIndex);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return difficulties.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_name)
        SelectRoundTextView textName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The padding is worked out once for each holder when it is created.
            itemView.setPadding(0, 0, computeRightPadding(), 0);
        }

        // spreads the width left over after whole items across the item paddings
        public int computeRightPadding() {
            // The width comes from the whole screen less 90dp, not from the parent view, in whole
            // 64dp items. At a density of 1 on a 400px screen: total 310, 4 items, extra 54.
            int totalSize = DisplayUtil.getScreenWidth(TalkApplication.getInstance()) - DisplayUtil.dpToPx(90.0F, TalkApplication.getInstance());
            int basePadding = DisplayUtil.dpToPx(20.0F, TalkApplication.getInstance());
            int itemWidth = DisplayUtil.dpToPx(64.0F, TalkApplication.getInstance());
            int itemNum = totalSize / itemWidth;
            int extraSize = totalSize - itemNum * itemWidth;
            // The bands run from the 20dp base: extra under 8dp shrinks it, 35 to 50dp grows it,
            // 50dp or more shrinks it, and 8 to 35dp leaves it. With extra 54 the third band gives
            // 20 - (64 - 54 + 10) / 4 = 15. A 411px screen gives extra 1, so 20 - 15 / 5 = 17.
            if (extraSize < DisplayUtil.dpToPx(8.0F, TalkApplication.getInstance())) {
                basePadding -= (DisplayUtil.dpToPx(16.0F, TalkApplication.getInstance()) - extraSize) / itemNum;
            } else if (extraSize > DisplayUtil.dpToPx(35.0F, TalkApplication.getInstance()) && extraSize < DisplayUtil.dpToPx(50.0F, TalkApplication.getInstance())) {
                basePadding += (extraSize - DisplayUtil.dpToPx(30.0F, TalkApplication.getInstance())) / itemNum;
            } else if (extraSize >= DisplayUtil.dpToPx(50.0F, TalkApplication.getInstance())) {
                basePadding -= (itemWidth - extraSize + DisplayUtil.dpToPx(10.0F, TalkApplication.getInstance())) / itemNum;
            }
            return basePadding;
        }
    }

    /**
     * An unchanged index skips the redraw.
     */
    public void setSelectedIndex(int index) {
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Gets the adapter position of the tapped item after the selection has changed.
     */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }
}
