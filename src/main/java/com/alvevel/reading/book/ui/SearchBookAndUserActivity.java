/*
 * Searches books and users together as the user types, showing at most three of each and links to
 * the full lists. Each text change cancels the in-flight BookSearchApi call and the queued
 * runnable, then reposts searchRunnable 200 ms later, so only the last text of a burst is
 * searched. Results come back through onSearchSuccess or onSearchFailed, and renderResults
 * rebuilds both sections from scratch. initViews and the renderers use searchBar, which getViews
 * assigns only when the nav bar is a SearchBar. The more rows pass the current searchWord to
 * SearchBookAndUserMoreActivity.
 */
package com.alvevel.reading.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TextHighlighter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.BookSearchApi;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.data.SearchResult;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.util.ActivityUtils;

public class SearchBookAndUserActivity extends BaseActivity implements BookSearchApi.SearchCallback {

    /**
     * Last non-empty text typed; read by the debounced search, result highlighting and the more
     * rows, and kept unchanged when the bar is emptied.
     */
    private String searchWord;
    private SearchResult searchResult;

    private SearchBar searchBar;
    private TextView bookTab;
    private TextView userTab;
    private TextView noResultView;
    private View divider;
    private RelativeLayout bookMoreView;
    private RelativeLayout userMoreView;
    private LinearLayout bookContent;
    private LinearLayout userContent;

    /**
     * Created on the thread that builds the activity, so the debounced search and its removal both
     * run on that thread's queue.
     */
    private final Handler handler = new Handler();
    private Runnable searchRunnable;
    /**
     * Guards the first-search event so it is reported once per activity instance.
     */
    private boolean hasSearched = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_book_and_user;
    }

    @Override
    protected void getViews() {
        // When the nav bar is not a SearchBar, searchBar stays null and initViews fails on its
        // first use.
        if (mNavBar instanceof SearchBar) {
            searchBar = (SearchBar) mNavBar;
        }
        bookTab = findViewById(R.id.tvBook);
        userTab = findViewById(R.id.tvUser);
        noResultView = findViewById(R.id.tvNoResult);
        divider = findViewById(R.id.viewDivider);
        bookMoreView = findViewById(R.id.vgBookMore);
        userMoreView = findViewById(R.id.vgUserMore);
        bookContent = findViewById(R.id.vgBookContent);
        userContent = findViewById(R.id.vgUserContent);
    }

    @Override
    protected void initViews() {
        searchResult = new SearchResult();

        searchBar.setHint(getString(R.string.search_book_and_user));
        searchBar.getBackButton().setImageResource(R.drawable.btn_close);
        searchBar.setSearchMode(true);

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // Whitespace-only text is not sent; for example "  " passes the isEmpty check in
                // onTextChanged but is skipped here after trim.
                if (!TextUtils.isEmpty(searchWord.trim())) {
                    BookSearchApi.searchBooksAndUsers(searchWord, SearchBookAndUserActivity.this);
                }
            }
        };

        this.searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both the running request and any queued runnable are dropped before anything
                // else, so a stale result cannot arrive for older text.
                BookSearchApi.cancelSearch();
                handler.removeCallbacks(searchRunnable);

                if (!TextUtils.isEmpty(s)) {
                    searchWord = s.toString();
                    // Typing "cat" quickly gives three changes; each removes the previous
                    // runnable, so one search for "cat" runs 200 ms after the last key.
                    handler.postDelayed(searchRunnable, 200);
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    // Empty text removes the clear icon and renders an emptied result with
                    // clearDate true, so the no-result message stays hidden.
                    searchBar.setRightImageResource(0);
                    searchResult.clear();
                    renderResults(searchResult, true);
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
                // Clearing the text fires onTextChanged with empty text, which resets the results
                // through the branch above.
                searchBar.clearText();
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The search key only hides the keyboard and consumes the action, since searching
                // already happens while typing.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    DisplayUtil.hideKeyboard(SearchBookAndUserActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void registerListeners() {
        bookMoreView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Type 0 selects the book list and 1 the user list in openMoreResults.
                SearchBookAndUserMoreActivity.openMoreResults(SearchBookAndUserActivity.this, 0, searchWord);
            }
        });
        userMoreView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                SearchBookAndUserMoreActivity.openMoreResults(SearchBookAndUserActivity.this, 1, searchWord);
            }
        });

        searchBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                finish();
            }
        });
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on each onStart, so the keyboard is hidden 200 ms after the screen becomes
        // visible again as well as on first entry.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBar.hideKeyboard(SearchBookAndUserActivity.this);
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ShareReport.reportEvent(this, "Main_Page", "退出搜索");
    }

    @Override
    public void onSearchSuccess(SearchResult result) {
        // Only the first successful search of this instance sends the event; every success is
        // rendered.
        if (!hasSearched) {
            hasSearched = true;
            ShareReport.reportEvent(this, "Main_Page", "进入后有搜索");
        }
        this.renderResults(result, false);
    }

    @Override
    public void onSearchFailed(String message) {
        // A failure shows the message and leaves whatever results are already on screen.
        ToastUtil.show(message);
    }

    /**
     * Rebuilds both sections from the given result each call; clearDate true marks an intentional
     * reset, which hides the no-result message when both lists are empty.
     */
    private void renderResults(SearchResult result, boolean clearDate) {
        this.bookContent.removeAllViews();
        this.userContent.removeAllViews();

        // Both lists null or empty hides every section header, more row and the divider; only the
        // no-result message may remain.
        if ((result.getBooks() == null || result.getBooks().size() == 0) && (result.getUsers() == null || result.getUsers().size() == 0)) {
            this.bookTab.setVisibility(View.GONE);
            this.userTab.setVisibility(View.GONE);
            this.bookMoreView.setVisibility(View.GONE);
            this.userMoreView.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);

            if (!clearDate) {
                this.noResultView.setVisibility(View.VISIBLE);
            } else {
                this.noResultView.setVisibility(View.GONE);
            }
            return;
        }

        this.noResultView.setVisibility(View.GONE);

        if (result.getBooks() != null && result.getBooks().size() > 0) {
            this.bookTab.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.VISIBLE);
            int numberOfBookToRender = result.getBooks().size();
            // Shows at most three books and the more row whenever there are three or more; for
            // example 5 books give three rows plus more, exactly 3 give three rows plus more, and
            // 2 give two rows without it.
            if (numberOfBookToRender >= 3) {
                numberOfBookToRender = 3;
                this.bookMoreView.setVisibility(View.VISIBLE);
            } else {
                this.bookMoreView.setVisibility(View.GONE);
            }

            for (int i = 0; i < numberOfBookToRender; i++) {
                View bookView = LayoutInflater.from(this).inflate(R.layout.view_item_search_book_result, null);
                ImageView cover = bookView.findViewById(R.id.ivCover);
                TextView name = bookView.findViewById(R.id.tvName);

                TextView level = bookView.findViewById(R.id.tvLevel);

                this.bookContent.addView(bookView);
                BookInfo book = result.getBooks().get(i);
                AppComponents.getImageLoader().displayRounded(book.getTinyCoverUrl(), cover,
                        DisplayUtil.dp2px(4, this));
                name.setText(TextHighlighter.highlight(this.getResources().getColor(R.color.main_blue),
                        book.getTitle(), this.searchWord));
                // The level label is looked up in the result's level table by the book's level;
                // when the table is null the label is left unset.
                if (result.getLevels() != null) {
                    level.setText(String.valueOf(result.getLevels().get(book.getLevel()).getName()));
                }
                bookView.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        // The detail page opens only from onComplete, after the book has been
                        // bound in ReadingStateManager with the value 15.
                        ReadingStateManager.getInstance().bindBook(SearchBookAndUserActivity.this,
                                15, book, new ReadingStateManager.NoOpCallback() {
                                    @Override
                                    public void onComplete() {
                                        ShareReport.reportEvent(SearchBookAndUserActivity.this, "Main_Page", "搜索结果-点击绘本");
                                        PictureBookDetailActivity.startDetailFromContext((Context) SearchBookAndUserActivity.this, book.getBookId());
                                    }
                                });
                    }
                });
            }
        } else {
            this.bookTab.setVisibility(View.GONE);
            this.bookMoreView.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        }

        if (result.getUsers() != null && result.getUsers().size() > 0) {
            this.userTab.setVisibility(View.VISIBLE);
            int numberOfUserToRender = result.getUsers().size();
            // Users follow the same cap as books: three rows at most, with the more row shown from
            // three results up.
            if (numberOfUserToRender >= 3) {
                numberOfUserToRender = 3;
                this.userMoreView.setVisibility(View.VISIBLE);
            } else {
                this.userMoreView.setVisibility(View.GONE);
            }

            for (int i = 0; i < numberOfUserToRender; i++) {
                View userView = LayoutInflater.from(this).inflate(R.layout.view_item_search_user_result, this.userContent, false);
                ImageView cover = userView.findViewById(R.id.ivAvatar);
                TextView name = userView.findViewById(R.id.tvName);

                this.userContent.addView(userView);
                final UserInfo user = result.getUsers().get(i);
                // Avatars get a 1 dp border in the divider color, with the default avatar used as
                // the placeholder.
                int imageBound = DisplayUtil.dp2px(1, this);
                int color = getResources().getColor(R.color.color_divider);
                AppComponents.getImageLoader().displayWithBorder(user.getAvatar(),
                        cover, R.drawable.default_avatar, color, imageBound);
                name.setText(TextHighlighter.highlight(this.getResources().getColor(R.color.main_blue),
                        user.getName(), this.searchWord));
                userView.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        ShareReport.reportEvent(SearchBookAndUserActivity.this, "Main_Page", "搜索结果-点击用户");
                        ReadUserDetailActivity.openRoute((Context) SearchBookAndUserActivity.this, user.getId());
                    }
                });
            }
        } else {
            this.userTab.setVisibility(View.GONE);
            this.userMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves an Activity from the context and opens the search route; when no Activity can be
     * resolved nothing opens.
     */
    public static void openSearchPage(Context context) {
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }
        Router.getInstance().open(activity, "/picturebook/search");
    }

    public static void startSearchActivity(Activity activity) {
        // Starts this activity by explicit intent, without going through the router.
        Intent intent = new Intent(activity, SearchBookAndUserActivity.class);
        activity.startActivity(intent);
    }
}
