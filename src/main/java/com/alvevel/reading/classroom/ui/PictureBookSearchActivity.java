/*
 * Searches picture books by keyword for a class and lets the user tick books up to a limit,
 * starting from the selection it was given. Typing is debounced, then the ClassSearchList source
 * is re-keyed and refreshed, and the select adapter shows the results. This activity observes the
 * source to toggle the no-result text. Selection changes arrive through the adapter's callback,
 * which keeps a map of picked books by id and updates the count on the OK button. OK returns the
 * ids and books with a close flag, while back finishes without a result.
 */
package com.alvevel.reading.classroom.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.data.ClassSearchList;

import java.util.ArrayList;
import java.util.HashMap;

public class PictureBookSearchActivity extends BaseActivity implements QueryList.OnQueryFinishedListener, PictureBookSelectAdapter.SelectListener {

    private QueryListView queryListView;
    private PictureBookSelectAdapter bookAdapter;
    private TextView noResultView;
    private TextView okButton;
    private SearchBar searchBar;

    private ClassSearchList bookRepository;
    private final Handler handler = new Handler();
    private Runnable searchRunnable;
    private String keyword;
    /**
     * This list is handed to the adapter, and the OK button count is read from its size.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, BookInfo> selectedBooks = new HashMap<>();
    private long classId;
    private int maxCount = 0;

    /**
     * Packs the current selection, class id and limit into extras and records the search route in
     * the router history. It then starts this screen for a result under the caller's request code.
     */
    public static void start(Activity activity, ArrayList<Long> idList, HashMap<Long, BookInfo> bookInfos,
                             long classId, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, PictureBookSearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("class_id", classId);
        bundle.putSerializable("selected_id", idList);
        bundle.putSerializable("selected_book", bookInfos);
        bundle.putSerializable("max_count", maxCount);
        intent.putExtras(bundle);
        Router.getInstance().addHistory(new Pair<>(PictureBookSearchActivity.class.getName(), "/im/group/homework/assign/search_book"));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        classId = intent.getLongExtra("class_id", 0);
        // The unchecked casts expect these extras to be an ArrayList and a HashMap, as start
        // stores them.
        selectedIds = (ArrayList<Long>) intent.getSerializableExtra("selected_id");
        selectedBooks = (HashMap<Long, BookInfo>)intent.getSerializableExtra("selected_book");
        maxCount = intent.getIntExtra("max_count", 0);
        return true;
    }

    @Override
    protected void getViews() {
        if (mNavBar instanceof SearchBar) {
            this.searchBar = (SearchBar) mNavBar;
        }
        queryListView = (QueryListView) findViewById(R.id.qlv);
        noResultView = (TextView) findViewById(R.id.tvNoResult);
        okButton = (TextView) findViewById(R.id.tvOk);
    }

    @Override
    protected void initViews() {
        updateOkButton();
        searchBar.setSearchMode(true);
        searchBar.setRightImageResource(R.drawable.icon_close_white_thin);

        bookRepository = new ClassSearchList(keyword);
        bookRepository.setBussId(classId);
        // The adapter gets the same selectedIds list and limit, so the adapter's selection and the
        // OK button count work from one list.
        bookAdapter = new PictureBookSelectAdapter(this, bookRepository, selectedIds,
                maxCount, this);
        bookAdapter.setKeyword(keyword);
        queryListView.bind(bookRepository, bookAdapter);
        // Results load through the search runnable, so pull-to-refresh from the top is turned off.
        queryListView.disablePullFromStart();

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // Whitespace-only input such as "   " trims to empty and starts no query.
                if (!TextUtils.isEmpty(keyword.trim())) {
                    bookAdapter.setKeyword(keyword);
                    bookRepository.setKey(keyword);
                    bookRepository.refresh();
                }
            }
        };

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke cancels the running query and any pending search, so only text
                // left unchanged for 200 ms is searched. Typing "cat" quickly gives one query for
                // "cat" rather than three.
                bookRepository.cancelQuery();
                handler.removeCallbacks(searchRunnable);
                if (!TextUtils.isEmpty(charSequence)) {
                    keyword = charSequence.toString();
                    // debounce typing before starting the search
                    handler.postDelayed(searchRunnable, 200);
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    // When the text is emptied, the clear icon is removed, the listed results are
                    // dropped and the no-result text is hidden, so the screen goes back to blank.
                    searchBar.setRightImageResource(0);
                    bookRepository.clear();
                    noResultView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                searchBar.clearText();
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and consumes the action, because the text
                // watcher already drives the query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DisplayUtil.hideKeyboard(PictureBookSearchActivity.this);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void registerListeners() {
        bookRepository.addDataObserver(this);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                finishPicking(true);
            }
        });
    }

    /**
     * With needClose, the result carries the ids, the books and a true close flag under RESULT_OK.
     * Without it no result is set, so the caller receives a canceled result with no data.
     */
    private void finishPicking(boolean needClose) {
        if (needClose) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_book", selectedBooks);
            bundle.putSerializable("selected_id", selectedIds);
            bundle.putBoolean("need_close", needClose);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_picture_book_search;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the picker without handing back any change to the selection.
        finishPicking(false);
    }

    @Override
    public void onQueryFinished(boolean succeeded, boolean refreshed, String message) {
        // The no-result text appears whenever a finished query leaves the source empty, whether
        // the query failed or found nothing.
        if (bookRepository.getCount() > 0) {
            noResultView.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.VISIBLE);
        }
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(boolean selected, BookInfo bookInfo) {
        // The button count comes from selectedIds, and the map of books is kept in step here by
        // book id.
        updateOkButton();
        if (selected) {
            selectedBooks.put(bookInfo.getBookId(), bookInfo);
        } else {
            selectedBooks.remove(bookInfo.getBookId());
        }
    }

    private void updateOkButton() {
        // With 2 picked and a limit of 5, the label argument is "2/5". With none picked, the
        // button is shown unselected and disabled.
        okButton.setText(getString(R.string.ok_with_number, String.valueOf(selectedIds.size()) + "/" + maxCount));

        if (selectedIds.size() == 0) {
            okButton.setSelected(false);
            okButton.setEnabled(false);
        } else {
            okButton.setSelected(true);
            okButton.setEnabled(true);
        }
    }
}
