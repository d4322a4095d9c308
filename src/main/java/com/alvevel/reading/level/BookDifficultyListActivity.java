/*
 * Shows reading difficulty levels as a horizontal strip kept in step with a ViewPager that holds
 * one book-list fragment per level, starting at the level the user last read. Selecting a level in
 * the strip moves the pager, and paging updates the strip's selection and scroll, so currentIndex
 * follows whichever moved last. Fragments report their book counts and button state back through
 * DetailListener, which drives the header. The chosen book filter is kept here as its display
 * string. Filter changes and configuration changes are broadcast on the default EventBus, and
 * getFilterType turns the filter into a number.
 */
package com.alvevel.reading.level;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import de.greenrobot.event.EventBus;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.explain.ui.LevelExplainListActivity;
import com.alvevel.reading.level.model.DifficultyInfo;
import com.alvevel.ui.widgets.ScrollSpeedLinearLayoutManager;

import java.util.ArrayList;

public class BookDifficultyListActivity extends BaseActivity implements BookSelectAlertView.OnBookSelectListener,
        DifficultyBooksDetailFragment.DetailListener, DifficultyListAdapter.ItemSelectListener {

    public static void open(Activity activity) {
        openWithGuide(activity, false);
    }

    /**
     * Passes the guide flag to the router as 1 or 0 in the query string.
     */
    public static void openWithGuide(Activity activity, boolean withGuide) {
        Router.getInstance().open(activity, String.format("/picturebook/difficulty/list?guide=%d", (withGuide ? 1 : 0)));
    }

    /**
     * Starts the activity directly, carrying the guide flag in the extra_guide intent extra that
     * initData reads.
     */
    public static void launch(Activity context, boolean guide) {
        Intent intent = new Intent(context, BookDifficultyListActivity.class);
        intent.putExtra("extra_guide", guide);
        context.startActivity(intent);
    }

    @BindView(R.id.tv_user_level_info)
    TextView tvUserLevelInfo;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_book_select)
    TextView tvBookSelect;
    @BindView(R.id.img_rule)
    ImageView imgRule;
    @BindView(R.id.difficulty_list)
    RecyclerView difficultyList;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.tvExplain)
    TextView tvExplain;
    @BindView(R.id.tvPk)
    TextView tvPk;
    @BindView(R.id.vgButtons)
    View vgButtons;

    private String bookFilter;
    private ArrayList<DifficultyInfo> levels;
    private DifficultyListAdapter adapter;
    /**
     * Index into levels of the level being shown; both the strip and the pager update it.
     */
    private int currentIndex;
    /**
     * Consumed by the first fragment the pager adapter builds.
     */
    private boolean showGuide;

    @Override
    protected boolean initData() {
        bookFilter = getString(R.string.all);
        // levels must hold at least one entry, because initViews reads levels.get(currentIndex)
        // right away.
        levels = DifficultyManager.getInstance().getDifficulties();
        currentIndex = findLastReadIndex();
        showGuide = getIntent().getBooleanExtra("extra_guide", false);
        return true;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        adapter = new DifficultyListAdapter(this, levels, currentIndex, this);
        LinearLayoutManager layoutManager = new ScrollSpeedLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        difficultyList.setLayoutManager(layoutManager);
        difficultyList.setAdapter(adapter);
        int picWidth = DisplayUtil.dpToPx(134.0F, this);
        int paddingLeft = (DisplayUtil.getWindowWidth(this) - picWidth) / 2;
        // The offset places the item half of the leftover width from the left edge, which centres
        // a 134 dp item. For example, a 1080-pixel window with a 402-pixel item gives (1080 - 402)
        // / 2 = 339.
        layoutManager.scrollToPositionWithOffset(currentIndex, paddingLeft);

        viewpager.setAdapter(new DifficultyBooksPagerAdapter(getSupportFragmentManager()));
        // Keeps one page on each side of the current one alive.
        viewpager.setOffscreenPageLimit(1);
        viewpager.setCurrentItem(currentIndex);
        ShareReport.reportEvent(this, "NewPiclist_Page", "级别" + levels.get(currentIndex).getName());
        imgRule.setImageBitmap(AppComponents.getImageLoader().loadBitmap(this, R.drawable.icon_read_rule));
        tvBookSelect.setText(bookFilter);
    }

    @Override
    protected void registerListeners() {
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                ShareReport.reportEvent(BookDifficultyListActivity.this, "NewPiclist_Page", getString(R.string.book_list_title, levels.get(i).getName()));
                adapter.setSelectedIndex(i);
                difficultyList.scrollToPosition(i);
                // Keeps the strip in step with swipes; onItemSelected handles the opposite
                // direction, from strip to pager.
                currentIndex = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Drives the pager from the strip. setCurrentItem then fires onPageSelected whenever the page
     * actually changes, which repeats these same updates.
     */
    @Override
    public void onItemSelected(int index) {
        currentIndex = index;
        difficultyList.scrollToPosition(index);
        adapter.setSelectedIndex(index);
        viewpager.setCurrentItem(index);
    }

    private int getLastReadDifficulty() {
        // The key is per user; when nothing is stored, difficulty 1 is used.
        return AppComponents.getPrefs().getInt("last_read_listen_difficulty" + AppComponents.getAccountManager().getUserId(), 1);
    }

    /**
     * Returns the position whose difficulty matches the last read one. For example, difficulties
     * 1, 2, 3 with 3 stored give index 2. When nothing matches, it falls back to the first level.
     */
    private int findLastReadIndex() {
        int last = getLastReadDifficulty();
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getDifficulty() == last) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The header always describes the pager's page, whichever fragment reported the counts (a
     * page reports as it is shown, before onPageSelected moves currentIndex).
     */
    private void updateHeader(long unlockCount, long total, final String url, boolean matchRecord) {
        DifficultyInfo info = levels.get(viewpager.getCurrentItem());
        String text = getString(R.string.difficulty_book_count_info, info.getName(), total, unlockCount);
        tvUserLevelInfo.setText(text);
        tvTitle.setText(getString(R.string.book_list_title, info.getName()));
        // An empty or null url hides the PK button; otherwise its click opens that url through the
        // router.
        if (TextUtils.isEmpty(url)) {
            tvPk.setVisibility(View.GONE);
        } else {
            tvPk.setVisibility(View.VISIBLE);
            tvPk.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    Router.getInstance().open(BookDifficultyListActivity.this, url);
                }
            });
        }

        if (matchRecord) {
            tvExplain.setVisibility(View.VISIBLE);
        } else {
            tvExplain.setVisibility(View.GONE);
        }

        // The button row is hidden only when both of its buttons are hidden.
        if (!matchRecord && TextUtils.isEmpty(url)) {
            vgButtons.setVisibility(View.GONE);
        } else {
            vgButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHeaderInfoChanged(long unlockCount, long total, String url, boolean matchRecord) {
        updateHeader(unlockCount, total, url, matchRecord);
    }

    @Override
    public void onShowGuide(final String guideText) {
        // The guide dialog is posted to run later on the UI thread, not inside the fragment's
        // callback.
        vgButtons.post(new Runnable() {
            @Override
            public void run() {
                FreshGuideDlg.show(BookDifficultyListActivity.this, R.drawable.book_guide_bg,
                        guideText, 1, null);
            }
        });
    }

    @OnClick(R.id.tv_book_select)
    public void onSelectBookFileter() {
        // The button stays marked as selected while the filter popup is open; onDismiss clears the
        // mark.
        tvBookSelect.setSelected(true);
        BookSelectAlertView.show(this, bookFilter, this, tvBookSelect);
    }

    @Override
    public void onFilterSelected(String filter) {
        if (filter != null) {
            bookFilter = filter;
            // The event carries only its type, not the new filter value; getFilterType exposes
            // that value as a number.
            EventBus.getDefault().post(new EnumValue(EventType.BOOK_SELECT_FILTER_CHANGE));
            tvBookSelect.setText(bookFilter);
            // Reports the chosen filter to analytics; a filter matching none of the three strings
            // is not reported.
            if (filter.equals(getString(R.string.all))) {
                ShareReport.reportEvent(this, "Piclist_Page", "全部");
            } else if (filter.equals(getString(R.string.read_unread))) {
                ShareReport.reportEvent(this, "Piclist_Page", "未听");
            } else if (filter.equals(getString(R.string.read_unrecorded))) {
                ShareReport.reportEvent(this, "Piclist_Page", "未录");
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_difficulty_book_list;
    }

    /**
     * Maps the display string to 0 for all, 1 for unread and 2 for unrecorded; any other string
     * also gives 0.
     */
    public int getFilterType() {
        if (bookFilter.equals(getString(R.string.all))) {
            return 0;
        } else if (bookFilter.equals(getString(R.string.read_unread))) {
            return 1;
        } else if (bookFilter.equals(getString(R.string.read_unrecorded))) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onDismiss() {
        tvBookSelect.setSelected(false);
    }

    private class DifficultyBooksPagerAdapter extends FragmentPagerAdapter {

        public DifficultyBooksPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The flag is cleared on the first call, whatever the position, so the guide is passed
            // only if position 0 is the first page built.
            boolean showGuide = BookDifficultyListActivity.this.showGuide && position == 0;
            BookDifficultyListActivity.this.showGuide = false;
            return DifficultyBooksDetailFragment.newInstance(levels.get(position), showGuide);
        }

        @Override
        public int getCount() {
            return levels.size();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts the change on the default EventBus. onConfigurationChanged runs only for
        // changes the activity handles itself instead of being recreated.
        EventBus.getDefault().post(new EnumValue(EventType.CONFIG_CHANGE));
    }

    @OnClick(R.id.img_rule)
    public void onClickRule() {
        WebViewActivity.open(this, WebPage.kReadRule.getUrl());
        ShareReport.reportEvent(this, "Piclist_Page", "阅读难度点击");
    }

    @OnClick(R.id.tvExplain)
    public void onClickExplain() {
        ShareReport.reportEvent(this, "Piclist_Page", "听讲解点击");
        ShareReport.reportEvent(this, "Piclist_Page", "名师讲解点击");
        // Uses currentIndex, the level last moved to by either the strip or the pager.
        LevelExplainListActivity.requestList(this, levels.get(currentIndex).getDifficulty());
    }

    public enum EventType {
        CONFIG_CHANGE,
        BOOK_SELECT_FILTER_CHANGE
    }
}
