/*
 * Lays out photos as grid cells and opens a full-screen viewer when one is tapped. Exactly four
 * photos get a five-cell layout. getCount returns 5, view position 2 is an empty gap whose getItem
 * is null and whose image is hidden, and later positions shift back by one to reach the data. Each
 * cell is sized once when it is inflated: 150 dp when the grid has a single cell, and the
 * configured size in dp otherwise. A tap goes only to the supplied listener if there is one.
 * Otherwise every photo is converted to a Picture and ShowBigPictureActivity opens at the tapped
 * photo's data index.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {

    final private Context context;
    final private ArrayList<ImageItem> photos;
    final private int size;
    final private OnGridClickListener listener;
    final private int placeholderResId;

    public interface OnGridClickListener {
        void onItemClick();
    }

    public PhotoGridAdapter(Context context, ArrayList<ImageItem> photos) {
        // 106 is the default cell size in dp; the full constructor also uses it in place of a size
        // of 0.
        this(context, photos, 106);
    }

    public PhotoGridAdapter(Context context, ArrayList<ImageItem> photos, int size) {
        // Passes placeholder 0 and no listener, so a tap opens the viewer.
        this(context, photos, size, 0, null);
    }

    public PhotoGridAdapter(Context context, ArrayList<ImageItem> photos, int size, int placeholderResId,
                            OnGridClickListener listener) {
        super();
        this.context = context;
        this.photos = photos;
        if (size == 0) {
            this.size = 106;
        } else {
            this.size = size;
        }
        this.placeholderResId = placeholderResId;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // 四张图片时在第三格留一个空位，共五格
        if (photos == null) {
            return 0;
        }
        if (photos.size() == 4) {
            return 5;
        }
        return photos.size();
    }

    // 四张图片时，第三格之后的位置减一得到数据下标
    private int toDataPosition(int viewPosition) {
        // With four photos, view position 3 maps to data index 2 and position 4 maps to 3.
        if (photos != null && photos.size() == 4 && viewPosition >= 3) {
            return viewPosition - 1;
        }
        return viewPosition;
    }

    @Override
    public Object getItem(int viewPosition) {
        // getCount returns 0 for a null list, so this method only runs when a list exists.
        if (photos.size() == 4 && viewPosition == 2) {
            return null;
        }

        if (photos.size() == 4 && viewPosition > 2) {
            return photos.get(viewPosition - 1);
        }

        return photos.get(viewPosition);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoGridViewHolder viewHolder;
        View itemView;

        if (convertView == null) {
            viewHolder = new PhotoGridViewHolder();
            // Inflated without a parent, so explicit AbsListView layout params are set below to
            // give the cell its size.
            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_photo, null);
            viewHolder.image = (CornerImageView) itemView.findViewById(R.id.pvImage);
            viewHolder.extraIcon = (ImageView) itemView.findViewById(R.id.imvExtraIcon);
            itemView.setTag(viewHolder);

            int radius = DisplayUtil.dpToPx(6, context);
            viewHolder.image.setCorner(radius, radius, radius, radius);
            // The size is decided from getCount at inflate time, so a recycled cell keeps the size
            // it was first given.
            if (getCount() == 1) {
                itemView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dpToPx(150, context), DisplayUtil.dpToPx(150, context)));
            } else {
                itemView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dpToPx(size, context), DisplayUtil.dpToPx(size, context)));
            }
        } else {
            viewHolder = (PhotoGridViewHolder) convertView.getTag();
            itemView = convertView;
        }

        final Object item = getItem(position);
        if (item != null) {
            viewHolder.image.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(((ImageItem) item).getThumbnail(context).getUrl(), viewHolder.image);
        } else {
            // The gap cell hides its image, so it has nothing visible to tap.
            viewHolder.image.setVisibility(View.GONE);
        }

        // Set on every bind, because recycled cells reuse the same holder.
        viewHolder.extraIcon.setImageResource(placeholderResId);

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (listener != null) {
                    listener.onItemClick();
                    return;
                }

                if (photos == null) {
                    return;
                }
                ArrayList<Picture> pics = new ArrayList<>();
                for (ImageItem item : photos) {
                    pics.add(item.toPicture(context));
                }
                // Uses the data index because pics holds only real photos, with no gap entry.
                // Tapping view position 3 of four photos opens picture 2.
                ShowBigPictureActivity.show(context, pics, toDataPosition(position));
            }
        });

        return itemView;
    }

    class PhotoGridViewHolder {
        public CornerImageView image;
        public ImageView extraIcon;
    }
}
