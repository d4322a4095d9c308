/*
 * Full-screen overlay holding the album list; tapping outside the list asks the owning activity to
 * toggle the catalog panel.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alvevel.reading.R;

public class PictureCatalogsView extends FrameLayout {
    private final ListView catalogList;
    private final SelectLocalPicturesActivity activity;

    public PictureCatalogsView(SelectLocalPicturesActivity activity, Context context) {
        super(context);

        this.activity = activity;
        LayoutInflater.from(context).inflate(R.layout.view_picture_catalogs, this, true);
        catalogList = (ListView) findViewById(R.id.listCatalog);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // Only the press starts this check. The raw screen position is compared with the list's
        // visible rectangle, and a press outside it toggles the panel and is consumed, while all
        // other events return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            catalogList.getGlobalVisibleRect(rect);
            if (!rect.contains(rawX, rawY)) {
                this.activity.toggleCatalogPanel();
                consumed = true;
            }
        }

        return consumed;
    }

    public ListView getListCatalog() {
        return catalogList;
    }
}
