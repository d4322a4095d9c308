/*
 * Shows two class ranking lists in a swipeable pager with a tab strip. Setup is split across
 * BaseActivity hooks. initData fills both tab titles and reports the first analytics event,
 * getViews finds the indicator and the pager, and initViews styles the strip and installs an
 * adapter that creates ClassRankListFragment types 0 and 1. initData must run before initViews,
 * which reads the titles. registerListeners links tab taps to page changes and page scrolling back
 * to the indicator. The right nav-bar button opens the ranking rules web page.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;

/**
 * 班级排行榜
 */
public class ClassRankActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private SimpleViewPagerIndicator tabIndicator;

    /**
     * Filled in initData. Index 0 is the seven-day title and index 1 the total title, matching the
     * fragment types and the adapter count of 2.
     */
    private final String[] tabTitles = new String[2];
    private FragmentPagerAdapter pagerAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_rank;
    }

    /**
     * Opens by router path; start opens this activity by explicit intent instead.
     */
    public static void openRankPage(Activity activity) {
        Router.getInstance().open(activity, "/im/group/rank");
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ClassRankActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // Page 0 is shown first, so its event is reported on entry.
        ShareReport.reportEvent(this, "Class_Hot", "7日榜点击");
        tabTitles[0] = getString(R.string.class_rank_sevenday);
        tabTitles[1] = getString(R.string.class_rank_total);
        return true;
    }

    @Override
    protected void getViews() {
        tabIndicator = (SimpleViewPagerIndicator) findViewById(R.id.spIndicator);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
    }

    @Override
    protected void initViews() {
        tabIndicator.setVisibility(View.VISIBLE);
        tabIndicator.setTitles(tabTitles, 18);
        tabIndicator.setIndicatorColor(ContextCompat.getColor(this, R.color.main_blue));
        tabIndicator.setEnableTabDivider(false);
        tabIndicator.setEnableDivider(true);
        tabIndicator.setEnableMiddleDivider(true);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 maps to list type 0 and any other position to type 1. getCount limits
                // positions to 0 and 1.
                if (position == 0) {
                    return ClassRankListFragment.newInstance(0);
                }
                return ClassRankListFragment.newInstance(1);
            }

            @Override
            public int getCount() {
                return 2;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    // 右上角按钮点击回调
    @Override
    protected void onNavBarRightViewClick() {
        WebViewActivity.open(this, WebPage.kClassRankRule.getUrl());
    }

    @Override
    protected void registerListeners() {
        tabIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int postion) {
                // Ignores a tap on a tab index the adapter does not have.
                if (pagerAdapter.getCount() > postion) {
                    viewPager.setCurrentItem(postion, true);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Passes the scroll offset to the indicator so it follows the swipe.
                tabIndicator.setScrollPosition(i, v);
            }

            @Override
            public void onPageSelected(int i) {
                // Each selected page reports its own analytics event.
                if (i == 0) {
                    ShareReport.reportEvent(ClassRankActivity.this, "Class_Hot", "7日榜点击");
                } else {
                    ShareReport.reportEvent(ClassRankActivity.this, "Class_Hot", "总榜点击");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
