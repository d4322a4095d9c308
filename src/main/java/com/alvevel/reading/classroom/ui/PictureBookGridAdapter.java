/*
 * Feeds a grid with one cell per book plus a trailing add cell. getView inflates or recycles a
 * cell through its GridViewHolder tag. It then fills the cell either as the add cell, when the
 * position equals the list size, or as a book cell with a cover, a delete icon and a level badge
 * tinted by level. Taps are reported through ClickTracker and passed to the ActionListener, whose
 * add and delete callbacks let the owner change the list. The adapter stores the list reference it
 * is given and never edits it.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;

import java.util.ArrayList;
import java.util.List;

public class PictureBookGridAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Stored by reference from the constructor, and getCount reads its size on each call, so
     * changes the owner makes show up once the grid is refreshed.
     */
    private List<BookInfo> books;

    /**
     * May be null; every click handler checks it before calling back.
     */
    private final ActionListener listener;

    public PictureBookGridAdapter(Context context, ArrayList<BookInfo> books, ActionListener listener) {
        this.context = context;
        this.books = books;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // one extra cell at the end for the "add" button
        return books.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot rather than a particular book.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        View cv = convertView;
        // A recycled cell already carries its holder in the tag, so the child views are looked up
        // by id only when a cell is first inflated.
        if (cv == null) {
            holder = new GridViewHolder();
            cv = LayoutInflater.from(context).inflate(R.layout.item_picture_book_grid, null);
            holder.deleteButton = cv.findViewById(R.id.delete);
            holder.image = cv.findViewById(R.id.image);
            holder.levelView = cv.findViewById(R.id.tvLevel);
            cv.setTag(holder);
        } else {
            holder = (GridViewHolder) cv.getTag();
        }
        ImageLoader loader = AppComponents.getImageLoader();

        int padding = DisplayUtil.dpToPx(4, context);

        // With three books, positions 0 to 2 are book cells and position 3 is the add cell.
        if (position == books.size()) {
            // Each property a book cell sets is reset here, because this view may have been a book
            // cell before it was recycled.
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);
            holder.image.setPadding(0, 0, 0, 0);
            holder.image.setBackgroundResource(0);
            // The loader call comes before setImageResource, so the add icon is the image left in
            // place.
            loader.displayRounded("", holder.image, padding);
            holder.image.setImageResource(R.drawable.icon_add);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    if (null != listener) {
                        listener.onAddClicked();
                    }
                }
            });
            holder.levelView.setVisibility(View.GONE);
        } else {
            final BookInfo book = books.get(position);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // The delete icon reports through onDeleteClicked.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    if (null != listener) {
                        listener.onDeleteClicked(book);
                    }
                }
            });
            // The 1dp padding lets the gray rounded background show as a thin frame around the
            // cover.
            int imgPadding = DisplayUtil.dpToPx(1, context);
            holder.image.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
            holder.image.setBackgroundResource(R.drawable.bg_corner_gray);
            loader.displayRounded(book.getTinyCoverUrl(), holder.image, padding);
            // Clears any add-cell click handler left on a recycled view, so tapping a cover does
            // nothing.
            holder.image.setOnClickListener(null);

            holder.levelView.setVisibility(View.VISIBLE);
            holder.levelView.setText(book.getLevelInfo().getName());
            // mutate() gives this badge its own drawable state; without it, setColor would tint
            // the shared drawable and change other badges built from the same resource.
            GradientDrawable gradientDrawable =
                    (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_homework_level).mutate();
            gradientDrawable.setColor(LevelInfo.getLevelColor(context, book.getLevelInfo()));
            holder.levelView.setBackgroundDrawable(gradientDrawable);
        }
        return cv;
    }

    /**
     * Caches the three child views of a cell and is stored as the cell's tag.
     */
    class GridViewHolder {
        public ImageView deleteButton;
        public ImageView image;
        public TextView levelView;
    }

    /**
     * Implemented by the owner of the list to add or remove books, since the adapter itself never
     * changes the list.
     */
    public interface ActionListener {
        void onAddClicked();

        void onDeleteClicked(BookInfo book);
    }
}
