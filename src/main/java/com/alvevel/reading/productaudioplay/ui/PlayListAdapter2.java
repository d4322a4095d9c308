/*
 * Renders each PlayAudioItem of a data source as a playlist row for a list view. getView reuses
 * rows through a ViewHolder kept in the row's tag, then fills the same widgets in one of two ways.
 * Picture book products show a level badge, an icon beside the author and a tappable cover that
 * opens the book's detail page. Other audio shows its album title and a cover that ignores taps.
 * Every row gets a tap handler that reopens PlayAudioActivity at that row's index, and a
 * long-press handler that hands the item to the listener given at construction.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DiskCache;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.productaudioplay.model.AlbumInfo;
import com.alvevel.reading.productaudioplay.model.AudioInfo;
import com.alvevel.reading.productaudioplay.model.PlayAudioItem;

/**
 * 音频播放，播放列表adapter
 */
class PlayListAdapter2 extends DataSourceAdapter<PlayAudioItem> {

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row view's tag.
     */
    private class ViewHolder {
        private ImageView cover;
        private TextView name;
        private TextView level;
        private TextView author;
        private TextView downloaded;
    }

    public interface ItemLongClickListener {
        void onItemLongClick(final PlayAudioItem playAudioItem);
    }

    /**
     * May be null; the long-press handler checks it before calling.
     */
    private final ItemLongClickListener longClickListener;

    public PlayListAdapter2(Context context, DataSource<? extends PlayAudioItem> dataSource, ItemLongClickListener clickListener) {
        super(context, dataSource);
        this.longClickListener = clickListener;
    }

    @Override
    protected View createView(final int position, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the list is not given as the root when the layout is
            // built.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_play_list, null);
            viewHolder = new ViewHolder();
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.ivCover);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvProductName);
            viewHolder.level = (TextView) convertView.findViewById(R.id.tvLevel);
            viewHolder.author = (TextView) convertView.findViewById(R.id.tvAuthorName);
            viewHolder.downloaded = (TextView) convertView.findViewById(R.id.tvDownloaded);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the holder set when it was first inflated, since only the
            // branch above creates rows here.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Cast because getItem returns a general type; the item is captured final so the
        // long-press handler reports the item bound at this moment.
        final PlayAudioItem item = (PlayAudioItem) getItem(position);
        ImageLoader loader = AppComponents.getImageLoader();
        // A 4dp corner radius converted to pixels for the current screen density, shared by both
        // branches' cover loads.
        int roundSize = DisplayUtil.dpToPx(4.0F, context);
        Resources resources = context.getResources();
        // type 0 is a picture book product, anything else a plain audio
        if (item.getAudioType() == 0) {
            // In this branch the target is expected to be a ProductInfo with a non-null book; any
            // other target type throws ClassCastException.
            final ProductInfo productInfo = (ProductInfo) item.getTarget();
            final BookInfo book = productInfo.getBook();
            LevelInfo level = book.getLevelInfo();

            loader.loadRoundImage(book.getTinyCoverUrl(), viewHolder.cover, roundSize);
            if (level != null) {
                viewHolder.level.setText(level.getName());

                // mutate() gives this row its own copy of the background, so tinting it with this
                // level's color does not change the shared drawable used by rows with other
                // levels.
                GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_collection_level).mutate();
                drawable.setColor(LevelInfo.getLevelColor(context, level));
                viewHolder.level.setBackgroundDrawable(drawable);
                viewHolder.level.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a recycled row may still show a previous item's badge.
                viewHolder.level.setVisibility(View.GONE);
            }

            viewHolder.name.setText(book.getTitle());

            // The downloaded marker shows whether the audio URL is already in the disk cache,
            // checked each time the row is bound.
            if (DiskCache.getInstance().isCached(productInfo.getAudioModel().getUrl())) {
                viewHolder.downloaded.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloaded.setVisibility(View.GONE);
            }

            // Type 1 gets icon_official, 2 gets icon_introduction and 0 gets icon_personal; any
            // other type leaves drawable null, which clears an icon a recycled row had.
            Drawable drawable = null;
            if (productInfo.getAudioModel().getProductType() == 1) {
                drawable = resources.getDrawable(R.drawable.icon_official);
            } else if (productInfo.getAudioModel().getProductType() == 2) {
                drawable = resources.getDrawable(R.drawable.icon_introduction);
            } else if (productInfo.getAudioModel().getProductType() == 0) {
                drawable = resources.getDrawable(R.drawable.icon_personal);
            }
            viewHolder.author.setCompoundDrawablePadding(DisplayUtil.dpToPx(10.0F, context));
            viewHolder.author.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            if (productInfo.getAuthor() != null) {
                viewHolder.author.setText(productInfo.getAuthor().getNickname());
            } else {
                // Cleared so a recycled row doesn't keep the previous author's name.
                viewHolder.author.setText("");
            }

            viewHolder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    // Binds the book to reading state first and opens the detail page only from
                    // onComplete, so navigation waits for that call to finish.
                    ReadingStateManager.getInstance().bindBook(context, 17,
                            book, new ReadingStateManager.NoOpCallback() {
                                @Override
                                public void onComplete() {
                                    PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
                                }
                            });
                }
            });
        } else {
            final AudioInfo audioInfo = (AudioInfo) item.getTarget();
            // A null target loads a single space as the cover URL and shows it as the title; when
            // the target exists, getCover() is expected to be non-null.
            loader.loadRoundImage(audioInfo == null ? " " : audioInfo.getCover().getUrl(), viewHolder.cover, roundSize);
            viewHolder.level.setVisibility(View.GONE);
            viewHolder.name.setText(audioInfo == null ? " " : audioInfo.getTitle());

            if (DiskCache.getInstance().isCached(audioInfo == null ? " " : audioInfo.getUrl())) {
                viewHolder.downloaded.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloaded.setVisibility(View.GONE);
            }

            // Removes any author icon left by a picture book row that used this view before.
            viewHolder.author.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            viewHolder.author.setText(item.getAlbum().getTitle());

            // Undoes the cover handler that a picture book row may have set on this recycled view.
            viewHolder.cover.setOnClickListener(null);
            viewHolder.cover.setClickable(false);
        }

        // A new listener is set on every bind so the captured position matches the row's current
        // index. The tap logs an event and starts playback from that index of AlbumInfo's current
        // instance; the context must be an Activity or the cast fails.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "Ears_Playlist", "点击绘本横条");
                PlayAudioActivity.launch((Activity)context, AlbumInfo.getInstance(), position);
            }
        });


        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(item);
                }
                // Returning true consumes the long press even when there is no listener, so it
                // does not also fire the row's tap.
                return true;
            }
        });

        return convertView;
    }

}
