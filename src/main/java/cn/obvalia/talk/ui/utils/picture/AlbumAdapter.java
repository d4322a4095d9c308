/*
 * Turns a list of album records into rows of a list view, using one catalog item view per album.
 * getView reuses a view the list hands back, or builds a new one with the shared image loader. It
 * then binds that view to the album, the current thumbnail size and the select flag. Replacing the
 * albums or the thumbnail size refreshes the whole list.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.util.image.ImageLoader;

import java.util.ArrayList;

class AlbumAdapter extends BaseAdapter {

    private final Context context;
    /**
     * May be null, in which case getCount reports zero rows and the list asks for no items.
     */
    private ArrayList<LocalPictureLoader.AlbumInfo> albums;
    private int thumbSize;
    private final boolean allowSelect;
    private final ImageLoader imageLoader;

    public AlbumAdapter(Context context, ArrayList<LocalPictureLoader.AlbumInfo> albums,
                        ImageLoader imageLoader, int thumbSize,
                        boolean allowSelect) {
        this.context = context;
        this.albums = albums;
        this.imageLoader = imageLoader;
        this.thumbSize = thumbSize;
        this.allowSelect = allowSelect;
    }

    public void setAlbums(ArrayList<LocalPictureLoader.AlbumInfo> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureCatalogItemView view;
        if (convertView != null) {
            // Recycled views are cast straight to the catalog item type, because this adapter
            // creates no other kind of view.
            view = (PictureCatalogItemView) convertView;
        } else {
            view = new PictureCatalogItemView(context, imageLoader);
        }

        LocalPictureLoader.AlbumInfo album = (LocalPictureLoader.AlbumInfo) getItem(position);
        view.bind(album, thumbSize, allowSelect);
        return view;
    }
}
