/*
 * Shows one center-cropped image page per item of a DataSource in a ViewPager, loading each
 * picture from the item's title and opening the item's subtitle through the Router on click. The
 * constructor registers the adapter as the source's observer, and both change callbacks call
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every refresh makes the
 * pager destroy and rebuild its pages, so no stale page survives a data change.
 */
package cn.obvalia.talk.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.TextSource;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;
import com.alvevel.reading.advert.AdvertItem;
import com.alvevel.reading.classroom.ui.ClassDiscoverActivity;

public class BannerAdapter<T extends TextSource> extends PagerAdapter implements DataSource
        .DataObserver {


    private final DataSource<T> dataSource;
    private final Context context;
    // -1 means each page takes the full pager width
    private int imageWidth = -1;

    public BannerAdapter(Context context, DataSource<T> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        // Registering here means item and data changes reach the pager from the start, through
        // onItemChanged and onDataChanged.
        dataSource.registerObserver(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    public void onItemChanged(int index) {
        notifyDataSetChanged();
    }

    @Override
    public float getPageWidth(int position) {
        if (imageWidth == -1) {
            return super.getPageWidth(position);
        } else {
            // Example: an imageWidth of 540 on a 1080 px wide screen gives 0.5, so each page takes
            // half the pager width. The divisor is the screen width, not the pager width.
            return imageWidth * 1.0f / DisplayUtil.getScreenWidth(context);
        }
    }


    @Override
    public Object instantiateItem(ViewGroup parent, final int position) {
        final T item = dataSource.itemAt(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The item's title is passed to the loader as the image source, and its subtitle is used
        // as the route in the click handler.
        AppComponents.getImageLoader().loadImage(item.getTitle(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (context instanceof ClassDiscoverActivity) {
                    ShareReport.reportEvent(context, "Class_Hot", "广告位点击");
                }

                if (item instanceof AdvertItem) {
                    ShareReport.reportEvent(context, "VIP_Album",
                            ((AdvertItem) item).getDesc());
                }
                // The context is cast to Activity, so the adapter must be built with an Activity
                // context or a click throws ClassCastException.
                Router.getInstance().open((Activity) context, item.getSubtitle());
            }
        });
        // The same ImageView is the page key, which isViewFromObject checks by identity and
        // destroyItem removes.
        parent.addView(imageView);
        return imageView;
    }

    @Override
    public int getCount() {
        return dataSource == null ? 0 : dataSource.itemCount();
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
