/*
 * Lists books for picking, either as search results or as a level list, and marks each row as
 * selected or not. The constructor used fixes mode: 2 with a ClassSearchList, 1 with a
 * ClassLevelList. Mode then decides whether the title is highlighted and which list supplies an
 * earlier assignment record. Each row shows the cover, the title, a line with either the earlier
 * assignment date or the book's level, and a select icon. Tapping the icon toggles the book's id
 * in selectedIds, capped at maxCount, and reports the change through SelectListener; tapping the
 * cover opens the book's detail page.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TextHighlighter;
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.classroom.data.ClassLevelList;
import com.alvevel.reading.classroom.data.ClassSearchList;
import com.alvevel.reading.classroom.homework.ReadRecord;

import java.util.ArrayList;

class PictureBookSelectAdapter extends DataSourceAdapter<BookInfo> {

    private final SelectListener listener;

    /**
     * The caller's list, kept by reference and changed in place by the select toggle, so the
     * caller sees each addition and removal.
     */
    private ArrayList<Long> selectedIds;

    /**
     * Upper bound on the size of selectedIds, checked only when adding; removing is always
     * allowed.
     */
    private int maxCount;

    /**
     * Read only in mode 2, and null until setKeyword is called.
     */
    private String keyword;

    /**
     * 1 when built from a ClassLevelList, 2 when built from a ClassSearchList; only the matching
     * one of searchList and levelList is set, and the other stays null.
     */
    private int mode;
    private ClassSearchList searchList;
    private ClassLevelList levelList;

    public PictureBookSelectAdapter(Context context, ClassSearchList dataSource,
                                    ArrayList<Long> selectedIds,
                                    int maxCount,
                                    SelectListener listener) {
        super(context, dataSource);
        this.selectedIds = selectedIds;
        this.maxCount = maxCount;
        this.listener = listener;
        this.mode = 2;
        this.searchList = dataSource;
    }

    public PictureBookSelectAdapter(Context context,
                                    ClassLevelList dataSource,
                                    ArrayList<Long> selectedIds,
                                    int maxCount,
                                    SelectListener listener) {
        super(context, dataSource);
        this.selectedIds = selectedIds;
        this.maxCount = maxCount;
        this.listener = listener;
        this.mode = 1;
        this.levelList = dataSource;
    }

    /**
     * Swaps in a new shared list and redraws, so every row's icon reflects the new set.
     */
    public void setSelectedIds(ArrayList<Long> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so rows pick up the new keyword only when they are next
     * drawn.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected View createView(final int position, View convertView, ViewGroup parent) {
        final SelectViewHolder holder;
        View itemView = convertView;
        if (itemView == null) {
            holder = new SelectViewHolder();
            itemView =
                    LayoutInflater.from(context).inflate(R.layout.item_picture_book_select, parent, false);
            holder.avatarView = itemView.findViewById(R.id.ivCover);
            holder.nameView = itemView.findViewById(R.id.tvName);
            holder.levelView = itemView.findViewById(R.id.tvLevel);
            holder.selectIcon = itemView.findViewById(R.id.ivSelectIcon);
            itemView.setTag(holder);
        } else {
            holder = (SelectViewHolder) itemView.getTag();
        }
        // getItem comes from DataSourceAdapter and is cast to BookInfo here.
        final BookInfo book = (BookInfo) getItem(position);

        ImageLoader loader = AppComponents.getImageLoader();
        int padding = DisplayUtil.dpToPx(4, context);
        loader.displayRounded(book.getTinyCoverUrl(), holder.avatarView, padding);

        // search mode highlights the keyword in the title
        if (mode == 2) {
            holder.nameView.setText(TextHighlighter.highlight(context.getResources().getColor(
                    R.color.main_blue), book.getTitle(), keyword));
        } else {
            holder.nameView.setText(book.getTitle());
        }
        // A non-null record means the book was assigned before, and its date takes the place of
        // the level text.
        ReadRecord record;

        if (mode == 2) {
            record = searchList.getAssign(book.getBookId());
        } else {
            record = levelList.getAssign(book.getBookId());
        }
        if (record != null) {
            String info = context.getString(R.string.class_assign_already_format);
            // getTime is multiplied by 1000L before formatting, and the long literal keeps the
            // product in long arithmetic so it cannot overflow an int.
            holder.levelView.setText(String.format(info,
                    TimeFormatter.formatDate(record.getTime() * 1000L)));
            int color = context.getResources().getColor(R.color.main_orange);
            holder.levelView.setTextColor(color);
        } else if (book.getLevelInfo() != null) {
            {
                holder.levelView.setText(String.valueOf(book.getLevelInfo().getName()));
                int color = context.getResources().getColor(R.color.text_color_80);
                holder.levelView.setTextColor(color);
            }

        } else {
            // Cleared explicitly so a recycled row does not keep the previous book's text.
            holder.levelView.setText("");
        }

        // Set on every bind, because a recycled icon may still carry another book's selected
        // state.
        if (isSelected(book.getBookId())) {
            holder.selectIcon.setSelected(true);
        } else {
            holder.selectIcon.setSelected(false);
        }
        // A new listener is attached on each bind so it captures this row's book and holder.
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                boolean isAdd;
                // Example with maxCount 3: a selected book is removed whatever the size; an
                // unselected one is added only while fewer than 3 ids are held, and otherwise a
                // toast names the limit and the listener is not called.
                if (isSelected(book.getBookId())) {
                    isAdd = false;
                    holder.selectIcon.setSelected(false);
                    selectedIds.remove(book.getBookId());
                } else {
                    if (selectedIds.size() >= maxCount) {
                        ToastUtil.show(context.getString(R.string.max_homework_count, maxCount));
                        return;
                    }
                    isAdd = true;
                    holder.selectIcon.setSelected(true);
                    selectedIds.add(book.getBookId());
                }
                // Reached only when the selection actually changed; listener is called without a
                // null check, so it must be non-null.
                listener.onSelectionChanged(isAdd, book);
            }
        });

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
            }
        });
        return itemView;
    }

    /**
     * Linear search over selectedIds, with the long boxed for the comparison.
     */
    private boolean isSelected(long bookId) {
        return selectedIds.contains(bookId);
    }

    private class SelectViewHolder {
        private TextView nameView;
        private TextView levelView;
        private ImageView avatarView;
        private ImageView selectIcon;
    }

    public interface SelectListener {
        void onSelectionChanged(boolean add, BookInfo book);
    }
}
