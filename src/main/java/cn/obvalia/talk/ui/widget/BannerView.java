/*
 * Shows an auto-scrolling, swipeable banner with a row of dots at the bottom, sized from the
 * screen width and an aspect ratio. setList makes a list loader the adapter's data source and
 * registers for its updates. Each update rebuilds the dots, recomputes the size, and hides the
 * whole view when the list is empty. onPageSelected keeps the dots and currentPage in step.
 */
package cn.obvalia.talk.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.widget.AutoScrollViewPager;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.R;

public class BannerView extends FrameLayout implements ViewPager.OnPageChangeListener,
        BaseList.OnListUpdateListener {
    public BannerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Called from every constructor. The pager fills the frame and listens for page changes before
     * any adapter exists. The indicator row is added second, so it is drawn over the pager,
     * centred at the bottom with 5dp of bottom padding.
     */
    private void initView() {
        viewPager = new AutoScrollViewPager(getContext());
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(viewPager, params);
        viewPager.setOnPageChangeListener(this);

        indicatorLayout = new LinearLayout(getContext());
        indicatorLayout.setPadding(0, 0, 0, DisplayUtil.dpToPx(5, getContext()));
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addView(indicatorLayout, indicatorParams);
    }

    private AutoScrollViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * Width divided by height of a banner page. It is read only in updateSize, so a new value
     * takes effect at the next setMode, setList or list update.
     */
    private float aspectRatio;
    private boolean wideMode;

    private ApiListLoader dataSource;
    private BannerAdapter adapter;

    /**
     * Last page reported by onPageSelected, kept so rebuilt dots mark the same page.
     */
    private int currentPage;

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setMode(boolean wideMode) {
        this.wideMode = wideMode;
        updateSize();
    }

    /**
     * The adapter is created before updateSize runs, so that method can hand it a width. The dots
     * and size reflect the loader's item count at this moment, and onListUpdate refreshes them
     * later.
     */
    public void setList(ApiListLoader listLoader) {
        dataSource = listLoader;
        adapter = new BannerAdapter<>(getContext(), listLoader);
        viewPager.setAdapter(adapter);
        listLoader.registerOnListUpdateListener(this);

        updateIndicators();
        updateSize();
    }

    public void setIntervalMillSeconds(int ms) {
        viewPager.setIntervalMillSeconds(ms);
    }

    private void updateSize() {
        if (getContext() == null) {
            return;
        }

        // Wide mode with two or more items, on a 1080px screen: viewWidth is 648 and each side
        // padding is 648*0.2/0.6 = 216. The full-width pager therefore shows a 648px page with
        // 216px of each neighbour visible, because clipToPadding is off. With aspectRatio 2 the
        // height is 324.
        if (wideMode) {
            if (dataSource != null && dataSource.itemCount() > 1) {
                // 多于一张时，两侧露出相邻页
                int screenWidth = DisplayUtil.getScreenWidth(getContext());
                int viewWidth = (int) (screenWidth * 0.6);
                viewPager.getLayoutParams().height = (int) (viewWidth / aspectRatio);
                viewPager.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                viewPager.setClipToPadding(false);
                viewPager.setPadding((int) (viewWidth * 0.2 / 0.6), 0, (int) (viewWidth *
                        0.2 / 0.6), 0);
                if (adapter != null) {
                    adapter.onItemChanged(viewWidth);
                }
            } else {
                // Wide mode with one item or none: the pager itself shrinks to 648px on a 1080px
                // screen and is centred by the CENTER gravity set in initView.
                int screenWidth = DisplayUtil.getScreenWidth(getContext());
                int viewWidth = (int) (screenWidth * 0.6);
                viewPager.getLayoutParams().height = (int) (viewWidth / aspectRatio);
                viewPager.getLayoutParams().width = viewWidth;
                viewPager.setClipToPadding(true);
                viewPager.setPadding(0, 0, 0, 0);
                if (adapter != null) {
                    adapter.onItemChanged(LayoutParams.MATCH_PARENT);
                }
            }
        } else {
            // Normal mode is full width, with height screenWidth / aspectRatio, e.g. 1080 / 2 =
            // 540.
            int screenWidth = DisplayUtil.getScreenWidth(getContext());
            viewPager.getLayoutParams().height = (int) (screenWidth / aspectRatio);
            viewPager.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            viewPager.setClipToPadding(true);
            viewPager.setPadding(0, 0, 0, 0);
            if (adapter != null) {
                adapter.onItemChanged(LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Recreates one dot per item. With one item or none the row is hidden. Every dot but the last
     * gets a 5dp right margin, and the dot at currentPage starts selected.
     */
    private void updateIndicators() {
        indicatorLayout.removeAllViews();
        if (dataSource != null && dataSource.itemCount() > 1) {
            indicatorLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < dataSource.itemCount(); ++i) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                                .WRAP_CONTENT);
                if (i != dataSource.itemCount() - 1) {
                    params.rightMargin = DisplayUtil.dpToPx(5, getContext());
                }
                imageView.setBackgroundResource(R.drawable.indicator_bg);
                indicatorLayout.addView(imageView, params);
                imageView.setSelected(currentPage == i);
            }
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); ++i) {
            indicatorLayout.getChildAt(i).setSelected(i == position);
        }
        currentPage = position;
    }

    @Override
    public void onListUpdate(boolean succeed, boolean isEmpty, String msg) {
        if (dataSource != null && dataSource.itemCount() > 0) {
            updateIndicators();
            updateSize();
            setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }
    }
}
