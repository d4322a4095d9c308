/*
 * Shows a grid of chosen photos with an add tile, up to a maximum count. While fewer than maxCount
 * photos are held, getCount adds one extra cell, and getItem returns an empty ImageItem for it.
 * getView draws that empty item as the add icon, which opens the local picture picker for the
 * slots that remain. Each real photo gets a thumbnail and a delete button that removes it and
 * refreshes the grid. Callers read the photo list through getPhotos and grow it through addPhotos.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

public class InnerPhotoAdapter extends BaseAdapter {

    /**
     * Upper bound on the number of photos held, and the base for the picker's count of remaining
     * slots.
     */
    private final int maxCount;
    /**
     * Null until addPhotos first creates it. getPhotos returns this same list, so callers see
     * later changes to it.
     */
    private ArrayList<ImageItem> photos;
    private final LayoutInflater inflater;
    private InnerPhotoListener listener;

    public interface InnerPhotoListener {
        void onPhotoRemoved();
        void onAddPhotoRequested();
    }

    public InnerPhotoAdapter(Context context, ArrayList<ImageItem> photos, int maxCount) {
        inflater = LayoutInflater.from(context);
        this.photos = photos;
        this.maxCount = maxCount;
    }

    public ArrayList<ImageItem> getPhotos() {
        // Returns a fresh empty list instead of null, but that list is not stored, so adding to it
        // does not reach the adapter.
        if (photos == null) {
            return new ArrayList<>();
        }
        return photos;
    }

    public void addPhotos(ArrayList<ImageItem> photos) {
        // Null or empty input changes nothing and skips the refresh.
        if (photos == null || photos.size() < 1) {
            return;
        }

        if (this.photos == null) {
            this.photos = new ArrayList<>();
        }

        // Adds only as many as fit. With maxCount 9, 7 held and 5 offered, nCount is min(5, 2) =
        // 2, so the toast shows the limit and only the first two are added.
        int nCount = Math.min(photos.size(), maxCount - this.photos.size());
        if (nCount < photos.size()) {
            ToastUtil.showText("最多可以有" + maxCount + "张图片");
        }

        this.photos.addAll(photos.subList(0, nCount));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds one cell for the add tile while there is room. With maxCount 9, 3 photos give 4
        // cells and 9 photos give 9 cells; a null list gives only the add tile.
        return photos == null ?
                1 : (photos.size() < maxCount ? photos.size() + 1 : photos.size());

    }

    @Override
    public Object getItem(int position) {
        // Any position past the photo list, which can only be the trailing add cell, maps to an
        // empty ImageItem that getView draws as the add tile.
        return (photos == null || photos.isEmpty()) ?
                new ImageItem() : ((position < photos.size()) ? photos.get(position) : new ImageItem());
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private String addImageUrl = "";

    private String emptyImageUrl = "";

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is stored as the view's tag on inflate, so recycled rows skip the
        // findViewById lookups.
        InnerPhotoViewHolder holder = null;
        if (convertView == null) {
            holder = new InnerPhotoViewHolder();
            convertView = inflater.inflate(R.layout.view_item_innerphoto_thumbnail, parent, false);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
            holder.thumbnail = (PictureView) convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        } else {
            holder = (InnerPhotoViewHolder) convertView.getTag();
        }

        final ImageItem item = (ImageItem) getItem(position);
        if (item.isEmpty()) {
            holder.thumbnail.setImageResource(R.drawable.icon_add);
            holder.deleteButton.setVisibility(View.GONE);
            // Clears any delete listener a recycled photo row may still carry.
            holder.deleteButton.setOnClickListener(null);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    PictureSelectOption option = new PictureSelectOption();
                    // Asks the picker only for the slots left, for example 9 minus 7 held gives 2.
                    option.maxCount = photos == null ? maxCount : maxCount - photos.size();
                    option.scene = PictureSelectOption.PickerScene.kInnerPhoto;
                    // The inflater's context must be an Activity for this cast to succeed; the
                    // request code is 0.
                    SelectLocalPicturesActivity.launch((Activity) inflater.getContext(),
                            option, 0);
                    if (listener != null) {
                        listener.onAddPhotoRequested();
                    }
                }
            });
            if (!TextUtils.isEmpty(addImageUrl)) {
                ShareReport.reportEvent(inflater.getContext(), addImageUrl, emptyImageUrl);
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            String thumbPath = item.getPath();
            if (item.isLocalFile()) {
                // A local path is turned into a file URI, because the picture is requested as an
                // ordinary URI.
                thumbPath = Uri.fromFile(new File(thumbPath)).toString();
            }
            holder.thumbnail.setData(AppComponents.getPictureManager().getPicture(TalkApplication.getInstance(),
                    PictureManager.Type.kOrdinaryUri, thumbPath));
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // Removes the item captured when this row was bound, not the one at a
                    // position, so the deleted photo is always the one shown.
                    photos.remove(item);
                    if (listener != null) {
                        listener.onPhotoRemoved();
                    }
                    notifyDataSetChanged();
                }
            });
            // Clears any add-tile click a recycled row may still carry.
            holder.thumbnail.setOnClickListener(null);
        }

        return convertView;
    }

    class InnerPhotoViewHolder {
        public PictureView thumbnail;
        public ImageView deleteButton;
    }
}
