/*
 * Binds photo items from a data source to square grid cells, and tracks which photos the user has
 * picked while in edit mode. updateItemSize has to run before cells are first created, because a
 * cell's size is fixed into its layout params when the view is inflated, and recycled views keep
 * that size. setEditMode and toggleSelection change state and then redraw the list. createView
 * reads editMode and selectedIds to set each cell's flag. Tapping a flag also changes selectedIds
 * directly, without a redraw, and getSelectedIds returns that live list.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.data.picture.PhotoItem;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

import java.util.ArrayList;

/**
 * 头像墙适配器
 */
class PhotoGridAdapter extends DataSourceAdapter<PhotoItem> {
    /**
     * Edge length in pixels of each square cell. It stays 0, giving zero-sized cells, until
     * updateItemSize runs.
     */
    private int photoSize = 0;
    private LayoutInflater inflater;
    private boolean editMode = false;
    /**
     * Photo ids of the current selection. The list is handed out by getSelectedIds and cleared
     * whenever edit mode changes.
     */
    private final ArrayList<Long> selectedIds = new ArrayList<>();

    public PhotoGridAdapter(Context context, DataSource<? extends PhotoItem> loader) {
        super(context, loader);
        inflater = LayoutInflater.from(this.context);
        selectedIds.clear();
    }

    /**
     * Splits the screen width among the columns after taking out the gaps. For example, 1080 px, 3
     * columns and a 10 px gap give (1080 - 20) / 3 = 353 px, and integer division drops the
     * remainder. A columnNumber of 0 would divide by zero.
     */
    public void updateItemSize(int columnNumber, int spaceBetween) {
        photoSize = (DisplayUtil.getScreenWidth(context) - spaceBetween * (columnNumber - 1)) / columnNumber;
    }

    /**
     * The selection is cleared on every switch, so entering or leaving edit mode always drops
     * earlier picks.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * The selection is keyed by photo id rather than by position, so a second toggle of the same
     * item removes the id it added.
     */
    public void toggleSelection(int position) {
        PhotoItem item = (PhotoItem) getItem(position);
        if (selectedIds.contains(item.getPhotoId())) {
            selectedIds.remove(item.getPhotoId());
        } else {
            selectedIds.add(item.getPhotoId());
        }

        notifyDataSetChanged();
    }

    @Override
    protected View createView(final int position, final View convertView, final ViewGroup parent) {
        PhotoViewHolder holder;
        View view = null;
        final PhotoItem photo = (PhotoItem) getItem(position);
        // Only new views are inflated and sized. Recycled views get their holder back from the
        // view tag.
        if (convertView == null) {
            holder = new PhotoViewHolder();
            // Inflating with a null parent leaves the layout params normally unset, so the branch
            // below builds new AbsListView params at photoSize.
            view = inflater.inflate(R.layout.view_servicer_photo, null);
            holder.picture = (PictureView) view.findViewById(R.id.pvPicture);
            holder.flagView = (ImageView) view.findViewById(R.id.imvFlag);
            holder.editAvatar = view.findViewById(R.id.vgEditAvatar);
            view.setTag(holder);

            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(photoSize, photoSize);
            } else {
                layoutParams.height = photoSize;
                layoutParams.width = photoSize;
            }

            view.setLayoutParams(layoutParams);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
            view = convertView;
        }
        
        // Clears any picture left from the item this recycled cell showed before.
        holder.picture.setData(null);
        // Position 0 holding a photo with user id 0 is drawn as the add-photo slot: a fixed
        // background and no picture.
        if (position == 0 && photo.getUserId() == 0) {
            holder.picture.setBackgroundResource(R.drawable.bn_add_photo);
        } else {
            // Resetting the background to 0 removes an add-photo background that a recycled cell
            // may still carry.
            holder.picture.setBackgroundResource(0);
            holder.picture.setData(photo.getPictureUrl(context));
        }
        // The edit-avatar marker is hidden first. It becomes visible only outside edit mode, at
        // position 1, when the photo belongs to the signed-in user.
        holder.editAvatar.setVisibility(View.GONE);
        if (editMode) {
            holder.flagView.setVisibility(View.VISIBLE);
        } else {
            holder.flagView.setVisibility(View.GONE);
            if (position == 1 && photo.getUserId() == AppComponents.getAccountManager().getUserId()) {
                holder.editAvatar.setVisibility(View.VISIBLE);
            }
        }

        // The flag's selected state is taken from selectedIds on every bind, so recycled cells
        // show this photo's selection.
        if (selectedIds.contains(photo.getPhotoId())) {
            holder.flagView.setSelected(true);
        } else {
            holder.flagView.setSelected(false);
        }
        // A final copy lets the anonymous listener reach this cell's holder.
        final PhotoViewHolder finalHolder = holder;
        holder.flagView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The flag's state is flipped first, and selectedIds is then brought in line with
                // it. The contains checks stop duplicate ids and the removal of absent ones. No
                // redraw is needed because the flag already shows the new state.
                finalHolder.flagView.setSelected(!finalHolder.flagView.isSelected());

                if (finalHolder.flagView.isSelected() && !selectedIds.contains(photo.getPhotoId())) {
                    selectedIds.add(photo.getPhotoId());
                } else if (!finalHolder.flagView.isSelected() && selectedIds.contains(photo.getPhotoId())) {
                    selectedIds.remove(photo.getPhotoId());
                }
            }
        });

        return view;
    }

    /**
     * Returns the adapter's own list, so a later setEditMode or toggle changes what the caller
     * holds.
     */
    public ArrayList<Long> getSelectedIds()
    {
        return selectedIds;
    }

    private class PhotoViewHolder {
        private PictureView picture;
        private ImageView flagView;
        private View editAvatar;
    }
}
