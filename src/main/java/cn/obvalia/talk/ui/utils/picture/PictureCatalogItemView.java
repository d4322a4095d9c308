/*
 * Renders one album row in a picture-folder list. bind fills in the cover, name and picture count
 * and highlights the selected album. The cover loads asynchronously through the shared
 * ImageLoader, which calls back onLoaded. The catalog field ties the two together, so a callback
 * only paints the thumbnail if it belongs to the album currently bound.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.image.ImageLoader;

import com.alvevel.reading.R;

class PictureCatalogItemView extends LinearLayout implements ImageLoader.Callback {
    private final TextView pictureCount;
    private final TextView catalogName;
    private final ImageView thumbnail;
    private LocalPictureLoader.AlbumInfo catalog;

    private final ImageLoader imageLoader;

    public PictureCatalogItemView(Context context, ImageLoader imageLoader) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_picture_catalog_item, this, true);
        thumbnail = (ImageView) findViewById(R.id.imgThumbnail);
        catalogName = (TextView) findViewById(R.id.textCatalogName);
        pictureCount = (TextView) findViewById(R.id.textPictureCount);
        this.imageLoader = imageLoader;
    }

    public void bind(LocalPictureLoader.AlbumInfo catalog, int selectedCatalog, boolean scrolling) {
        this.catalog = catalog;

        // Clears the previous cover first, because a recycled row would otherwise show another
        // album's image until the new load finishes.
        thumbnail.setImageBitmap(null);
        this.imageLoader.load(this.catalog, scrolling, catalog.coverPath, catalog.coverId, this);
        catalogName.setText(this.catalog.bucketName);
        pictureCount.setText("(" + this.catalog.count + ")");

        // The selected album gets the fixed pressed color; other rows get the selector so they
        // still react to touch.
        if (selectedCatalog == this.catalog.bucketId) {
            setBackgroundResource(R.color.bg_picture_catalog_pressed);
        } else {
            setBackgroundResource(R.drawable.picture_catalog_selector);
        }
    }

    @Override
    public void onLoaded(Object o, Bitmap bitmap) {
        if (null == bitmap) {
            return;
        }

        // The identity check drops results for an album this row was bound to earlier; a matching
        // cover gets its corners rounded by 3 dp.
        if (catalog == o) {
            thumbnail.setImageBitmap(BitmapUtils.roundedCorners(bitmap,
                    DisplayUtil.dp(3.0F, getContext()), true));
        }
    }
}
