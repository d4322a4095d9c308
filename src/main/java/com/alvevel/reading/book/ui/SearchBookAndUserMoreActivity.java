/*
 * Shows the full result list for one search type, books for type 0 and users for any other value,
 * starting from the word the caller passed. initData reads the type and word from intent extras;
 * initViews builds either a BookSearchListLoader with a BookSearchResultAdapter or a
 * UserSearchRequest with a UserSearchResultAdapter, binds the pair to the list and loads it at
 * once. Only the pair for the current type is created, so every later branch on isBookSearch must
 * choose the same one. Typing re-keys that loader after a 200 ms debounce, and onDataLoaded
 * switches between the header and the empty message by loader count before refreshing the adapter.
 */
package com.alvevel.reading.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.ListLoader;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookSearchListLoader;
import com.alvevel.reading.book.data.UserSearchRequest;

public class SearchBookAndUserMoreActivity extends BaseActivity implements ListLoader.LoadListener {

    private int searchType;
    private String searchWord;
    private SearchBar searchBar;
    private QueryListView resultList;
    private TextView searchTypeName;
    private TextView noResultView;
    private BookSearchResultAdapter bookAdapter;
    private UserSearchResultAdapter userAdapter;
    private BookSearchListLoader bookQuery;
    private UserSearchRequest userQuery;

    private final Handler handler = new Handler();
    private Runnable searchRunnable;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_book_and_user_more;
    }

    /**
     * Type 0 opens the book list route and any other value the user list. The word is URL-encoded
     * into the route; PictureBookRouter decodes it.
     */
    public static void openMoreResults(Context context, int searchType, String searchWord) {
        Activity activity = com.alvevel.reading.util.ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }
        if (searchType == 0) {
            Router.getInstance().open(activity, String.format("/picturebook/search/book/more?search_word=%s", Uri.encode(searchWord)));
        } else {
            Router.getInstance().open(activity, String.format("/picturebook/search/user/more?search_word=%s", Uri.encode(searchWord)));
        }
    }

    /**
     * Puts the extras initData reads, with type 1 selecting the user list.
     */
    public static void openUserSearchMore(Activity activity, String searchWord) {
        Intent intent = new Intent(activity, SearchBookAndUserMoreActivity.class);
        intent.putExtra("com.alvevel.reading.search_type", 1);
        intent.putExtra("com.alvevel.reading.search_word", searchWord);
        activity.startActivity(intent);
    }

    /**
     * Same as openUserSearchMore, with type 0 selecting the book list.
     */
    public static void openBookSearchMore(Activity activity, String searchWord) {
        Intent intent = new Intent(activity, SearchBookAndUserMoreActivity.class);
        intent.putExtra("com.alvevel.reading.search_type", 0);
        intent.putExtra("com.alvevel.reading.search_word", searchWord);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // A missing type reads as 0, so the screen falls back to book search.
        this.searchType = this.getIntent().getIntExtra("com.alvevel.reading.search_type", 0);
        this.searchWord = this.getIntent().getStringExtra("com.alvevel.reading.search_word");
        // A missing word becomes empty, so the trim, length and setText calls below never see
        // null.
        if (this.searchWord == null) {
            this.searchWord = "";
        }
        return true;
    }

    @Override
    protected void getViews() {
        if (mNavBar instanceof SearchBar) {
            searchBar = (SearchBar)mNavBar;
        }
        resultList = findViewById(R.id.qlv);
        searchTypeName = findViewById(R.id.tvSearchTypeName);
        noResultView = findViewById(R.id.tvNoResult);
    }

    @Override
    protected void initViews() {
        if (this.isBookSearch()) {
            this.searchTypeName.setText(R.string.search_book);
        } else {
            this.searchTypeName.setText(R.string.search_user);
        }

        this.searchBar.setText(this.searchWord);
        // Places the cursor after the passed word, so typing continues it.
        this.searchBar.setSelection(this.searchWord.length());
        this.searchBar.setSearchMode(true);
        this.searchBar.setRightImageResource(R.drawable.icon_close_white_thin);

        if (this.isBookSearch()) {
            // The loader is keyed with the passed word and reloaded right away, so results appear
            // without any typing.
            this.bookQuery = new BookSearchListLoader(this.searchWord);
            this.bookAdapter = new BookSearchResultAdapter(this, this.bookQuery);
            this.bookAdapter.setKeyword(this.searchWord);
            this.resultList.bind(this.bookQuery, this.bookAdapter);
            this.bookQuery.reload();
        } else {
            this.userQuery = new UserSearchRequest(this.searchWord);
            this.userAdapter = new UserSearchResultAdapter(this, this.userQuery);
            this.userAdapter.setKeyword(this.searchWord);
            this.resultList.bind(this.userQuery, this.userAdapter);
            this.userQuery.reload();
        }
        resultList.disablePullFromStart();

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // Whitespace-only text is skipped; the adapter keyword is updated before the
                // reload so the new rows highlight the new word.
                if (!TextUtils.isEmpty(searchWord.trim())) {
                    if (isBookSearch()) {
                        bookAdapter.setKeyword(searchWord);
                        bookQuery.setKey(searchWord);
                        bookQuery.reload();
                    } else {
                        userAdapter.setKeyword(searchWord);
                        userQuery.setKeyword(searchWord);
                        userQuery.reload();
                    }
                }
            }
        };

        this.searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Cancels the current loader's request before rescheduling, so older text cannot
                // overwrite newer results.
                if (isBookSearch()) {
                    bookQuery.cancel();
                } else {
                    userQuery.cancel();
                }
                handler.removeCallbacks(searchRunnable);

                if (!TextUtils.isEmpty(charSequence)) {
                    searchWord = charSequence.toString();
                    handler.postDelayed(searchRunnable, 200);
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    searchBar.setRightImageResource(0);
                    // Empty text clears the loaded items and hides both the type header and the
                    // no-result message.
                    if (isBookSearch()) {
                        bookQuery.clearItems();
                    } else {
                        userQuery.clearItems();
                    }
                    searchTypeName.setVisibility(View.GONE);
                    noResultView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchBar.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                searchBar.clearText();
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    DisplayUtil.hideKeyboard(SearchBookAndUserMoreActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isBookSearch() {
        return this.searchType == 0;
    }

    /**
     * Relies on the loader for the current type having been created in initViews; the other loader
     * is null and is never touched.
     */
    @Override
    protected void registerListeners() {
        if (this.isBookSearch()) {
            this.bookQuery.setLoadListener(this);
        } else {
            this.userQuery.setLoadListener(this);
        }
    }

    @Override
    public void onDataLoaded(boolean success, boolean isAppend, String msg) {
        // The success flag, append flag and message are not used; a failed load that leaves no
        // items therefore shows the no-result message.
        if (this.isBookSearch()) {
            if (this.bookQuery.getCount() > 0) {
                this.searchTypeName.setVisibility(View.VISIBLE);
                this.noResultView.setVisibility(View.GONE);
            } else {
                this.searchTypeName.setVisibility(View.GONE);
                this.noResultView.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.userQuery.getCount() > 0) {
                this.searchTypeName.setVisibility(View.VISIBLE);
                this.noResultView.setVisibility(View.GONE);
            } else {
                this.searchTypeName.setVisibility(View.GONE);
                this.noResultView.setVisibility(View.VISIBLE);
            }
        }
        // The adapter is refreshed after the visibility change, for every load including appended
        // pages.
        if (this.isBookSearch()) {
            this.bookAdapter.notifyDataSetChanged();
        } else {
            this.userAdapter.notifyDataSetChanged();
        }
    }
}
