/*
 * Lets the user search classes by name. Text changes are debounced: each edit cancels the running
 * query and any pending search, and 200 ms after the last non-empty edit the shared searchRunnable
 * sets the keyword on a RankSearchList and refreshes the list from the top. Clearing the text
 * clears the results instead. When a query finishes, the empty prompt is shown or hidden by item
 * count and the adapter redraws. keyword always holds the latest non-empty text and is read by the
 * delayed runnable.
 */
package cn.obvalia.talk.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.search.rank.RankSearchList;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;

public class SearchClassActivity extends BaseActivity implements QueryList.OnQueryFinishListener {

    /**
     * Used only to post and cancel searchRunnable, so removeCallbacks reaches the pending search.
     */
    private final Handler handler = new Handler();
    private SearchBar searchBar;
    private QueryListView groupList;
    private TextView emptyPrompt;
    private ClassSearchAdapter classAdapter;
    private RankSearchList searchAdapter;
    private String keyword;
    private Runnable searchRunnable;

    public static void openGroupSearch(Activity introduce) {
        // An entry event is reported, labelled by whether the user is a servicer, before the route
        // opens.
        ShareReport.reportEvent(TalkApplication.getAppContext(),
                TalkApplication.isServicer() ? "group_servicer" : "group_customer", "群搜索界面进入");
        Router.getInstance().open(introduce, "/im/group/search");
    }

    public static void launch(Activity context) {
        Intent intent = new Intent(context, SearchClassActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_group;
    }

    @Override
    protected void getViews() {
        // initViews calls searchBar directly, so the layout's navigation bar must be a SearchBar.
        if (mNavBar instanceof SearchBar) {
            searchBar = (SearchBar) mNavBar;
        }
        groupList = (QueryListView) findViewById(R.id.qvGroups);
        emptyPrompt = (TextView) findViewById(R.id.tvPrompt);
    }

    @Override
    protected void initViews() {

        searchBar.setSearchMode(true);
        searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
        searchBar.setHint(getString(R.string.im_group_search_hint));
        emptyPrompt.setText(getString(R.string.search_group_no_match));
        // The same RankSearchList is both the list's query source and the adapter's data source,
        // which lets the adapter look up scores in it.
        searchAdapter = new RankSearchList("/im/group/class/search");
        classAdapter = new ClassSearchAdapter(this, searchAdapter);
        classAdapter.setLabels(TalkApplication.isServicer() ? "group_servicer" : "group_customer" ,"群详情进入_搜索结果");
        groupList.bind(searchAdapter, classAdapter);
        emptyPrompt.setVisibility(View.GONE);
        // The keyboard is hidden half a second after setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBar.hideKeyboard(SearchClassActivity.this);
            }
        }, 500);

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable can still be pending after the screen is destroyed, so it returns
                // without querying.
                if (isDestroy()) {
                    return;
                }
                // Text made only of spaces, such as "  ", starts no query, even though it arms the
                // debounce.
                if (!TextUtils.isEmpty(keyword.trim())) {
                    searchAdapter.setSearchKey(keyword);
                    groupList.refreshFromTop();
                }
            }
        };
        if (null != searchBar) {
            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // The search key only hides the keyboard; queries come from the text
                        // watcher.
                        DisplayUtil.hideSoftInput(SearchClassActivity.this);
                        return true;
                    }
                    return false;
                }
            });
        }
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" then "b" within 200 ms posts a search for "a", removes
                // it, and posts one for "ab", so only one query runs.
                searchAdapter.cancelQuery();
                handler.removeCallbacks(searchRunnable);
                if (!TextUtils.isEmpty(s)) {
                    keyword = s.toString();
                    // Debounce the search while the user is typing
                    handler.postDelayed(searchRunnable, 200L);
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    // Resource 0 removes the close icon while the field is empty.
                    searchBar.setRightImageResource(0);
                    searchAdapter.clear();
                    emptyPrompt.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBar.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Clearing the text fires the watcher's empty branch, which clears the results and
                // hides the prompt.
                searchBar.clearText();
                searchBar.setHint(getString(R.string.im_group_search_hint));
            }
        });
    }

    @Override
    protected void registerListeners() {
        searchAdapter.registerOnQueryFinishListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in registerListeners, so a late query result does not reach
        // this destroyed screen.
        searchAdapter.unregisterOnQueryFinishListener(this);
    }

    @Override
    public void onQueryFinish(boolean success, boolean justFromDb, String errMsg) {
        // Fewer than one item shows the prompt, whether the query failed or returned nothing.
        if (searchAdapter.itemCount() < 1) {
            emptyPrompt.setVisibility(View.VISIBLE);
        } else {
            emptyPrompt.setVisibility(View.GONE);
        }

        // The list is redrawn after every finish, including failures and results read only from
        // the local database.
        classAdapter.notifyDataSetChanged();
    }
}
