/*
 * Lets the user pick picture books for a class from a list filtered by one of 26 letter tabs, up
 * to a limit. Ids are kept as a list and the book objects as a map keyed by id. The ClassLevelList
 * source is reloaded for each tab's difficulty and shown through the select adapter, whose
 * callback updates the map and the confirm count. The search icon opens the search screen with the
 * current selection, and its result replaces this screen's selection and can close both screens at
 * once. Confirm returns the ids and books to the caller.
 */
package com.alvevel.reading.classroom.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.data.ClassLevelList;

import java.util.ArrayList;
import java.util.HashMap;

public class PictureBookSelectActivity extends BaseActivity
        implements TabLayout.OnTabSelectedListener, PictureBookSelectAdapter.SelectListener {

    private QueryListView listView;
    private TabLayout tabLayout;
    private PictureBookSelectAdapter bookListAdapter;
    private TextView confirmButton;
    private ClassLevelList bookRepository;

    private ArrayList<Long> selectedIds = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, BookInfo> selectedBooks = new HashMap<>();
    private int maxCount = 0;
    private long classId;

    /**
     * Takes the same extras as the search screen and records the select route in the router
     * history. The result comes back to the caller's onActivityResult under requestCode.
     */
    public static void start(Activity activity, ArrayList<Long> idList, HashMap<Long, BookInfo> bookInfos,
                             long classId, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, PictureBookSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_id", idList);
        bundle.putSerializable("selected_book", bookInfos);
        bundle.putSerializable("max_count", maxCount);
        bundle.putLong("class_id", classId);
        intent.putExtras(bundle);
        Router.getInstance().addHistory(new Pair<>(PictureBookSelectActivity.class.getName(),
                "/im/group/homework/assign/select_book"));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        classId = intent.getLongExtra("class_id", 0);
        selectedIds = (ArrayList<Long>) intent.getSerializableExtra("selected_id");
        // A missing id list becomes an empty one, so the button count and the adapter always have
        // a list to read.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        selectedBooks = (HashMap<Long, BookInfo>)intent.getSerializableExtra("selected_book");
        maxCount = intent.getIntExtra("max_count", 0);
        return true;
    }

    @Override
    protected void getViews() {
        listView = (QueryListView) findViewById(R.id.id_stickynavlayout_innerscrollview);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        confirmButton = (TextView) findViewById(R.id.tvButton);
    }

    @Override
    protected void initViews() {
        mNavBar.setRightImageResource(R.drawable.icon_search);
        updateConfirmButton();
        setupTabs();
        bookRepository = new ClassLevelList(classId);
        // Difficulty 1 matches the first tab, A.
        bookRepository.setDifficulty(1);
        bookListAdapter = new PictureBookSelectAdapter(this, bookRepository,
                selectedIds, maxCount, this);
        listView.bind(bookRepository, bookListAdapter);
        listView.setLoadMoreOnLastItemVisible(true);
        int padding = DisplayUtil.dp2px(12, this);
        listView.getRefreshableView().setPadding(padding, 0,
                padding, DisplayUtil.dp2px(50, this));
        listView.refreshFromTop();
    }

    private void setupTabs() {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,
                R.color.main_blue));
        tabLayout.setSelectedTabIndicatorHeight(DisplayUtil.dp2px(3, this));
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.text_color_99),
                ContextCompat.getColor(this, R.color.main_blue)
        );
        // one tab per letter A-Z
        for (int i = 0; i < 26; ++i) {
            TabLayout.Tab tab = tabLayout.newTab();
            // Adding 65 turns the index into its capital letter: 0 gives "A", 2 gives "C" and 25
            // gives "Z".
            tab.setText(String.valueOf((char)(i + 65)));
            tabLayout.addTab(tab);
        }

        // This is posted so it runs on a later pass of the main loop, after the tabs added above
        // are attached to the strip.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                adjustTabPadding();
            }
        });
    }

    /**
     * Treats the TabLayout's first child as the strip that holds one view per tab. Each tab gets a
     * fixed width of 24dp with no side padding and a 12dp margin on both sides, so it takes 48dp
     * of the scrolling strip.
     */
    private void adjustTabPadding() {
        LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
        int margin = DisplayUtil.dp2px(12, this);
        int padding = DisplayUtil.dp2px(0, this);
        for (int i = 0; i < mTabStrip.getChildCount(); ++i) {
            View tabView = mTabStrip.getChildAt(i);
            tabView.setPadding(padding, 0, padding, 0);
            int width = DisplayUtil.dp2px(24, this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    tabView.getLayoutParams();
            layoutParams.width = width + padding * 2;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            tabView.setLayoutParams(layoutParams);
            tabView.invalidate();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_picture_book_select;
    }

    @Override
    protected void registerListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                finishPicking();
            }
        });

        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The old query is cancelled and the rows are cleared before the difficulty changes, so
        // rows from the previous letter are not kept. The tab at position 2 ("C") loads difficulty
        // 3.
        bookRepository.cancelQuery();
        bookRepository.clear();
        bookRepository.setDifficulty(tab.getPosition() + 1);
        listView.refreshFromTop();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Returns RESULT_OK with the current ids and book map on every call, including when called
     * after a search result.
     */
    private void finishPicking() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_book", selectedBooks);
        bundle.putSerializable("selected_id", selectedIds);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled return from search, such as the back key there, carries no data and leaves
        // this screen's selection unchanged.
        if (data != null && resultCode == RESULT_OK) {
            // The search screen was started with this screen's lists, so the lists it returns take
            // their place.
            selectedBooks = (HashMap<Long, BookInfo>) data.getSerializableExtra("selected_book");
            selectedIds = (ArrayList<Long>) data.getSerializableExtra("selected_id");
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }

            // If the user pressed OK on the search screen, this screen also finishes at once and
            // hands the combined selection to its own caller. Otherwise the button and the adapter
            // are moved onto the new list.
            if (data.getBooleanExtra("need_close", false)) {
                finishPicking();
            } else {
                updateConfirmButton();
                bookListAdapter.setSelectedIds(selectedIds);
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        PictureBookSearchActivity.start(this, selectedIds, selectedBooks,
                classId, maxCount, 1001);
    }

    @Override
    public void onSelectionChanged(boolean selected, BookInfo bookInfo) {
        // The count comes from selectedIds, the list given to the adapter. The map is kept in step
        // here by book id, so unticking book 42 removes key 42.
        updateConfirmButton();
        if (selected) {
            selectedBooks.put(bookInfo.getBookId(), bookInfo);
        } else {
            selectedBooks.remove(bookInfo.getBookId());
        }
    }

    private void updateConfirmButton() {
        // With 3 of 10 picked, the label argument is "3/10". The button stays disabled while
        // nothing is picked.
        confirmButton.setText(getString(R.string.ok_with_number,
                String.valueOf(selectedIds.size()) + "/" + maxCount));
        confirmButton.setGravity(Gravity.CENTER);

        if (selectedIds.size() == 0) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }
}
