/*
 * Searches the conversation list: initData copies only single and group chats from the shared
 * ChatManager into a list that a SearchResultAdapter shows. Each text change in the search bar
 * filters the adapter, switches the bar's right-hand clear icon, and swaps between the list and
 * the empty message by result count. The nav bar is expected to be a SearchBar, which initViews
 * uses directly.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatType;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;

import java.util.ArrayList;

public class SearchUserInfoActivity extends BaseActivity{

    private ArrayList<ChatItem> sessions;
    private ListView listView;
    private TextView emptyView;
    private SearchBar searchBar;
    private SearchResultAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_at_member_list;
    }

    @Override
    protected boolean initData() {
        ChatManager pushMessageManager = AppComponents.getChatManager();
        sessions = new ArrayList<>();
        // The list is built once here, so chats added to the manager later are not searched.
        for (int i = 0;i < pushMessageManager.getCount();i++) {
            ChatItem item = pushMessageManager.getChat(i);
            if (item.getChatType() == ChatType.kSingleChat || item.getChatType() == ChatType.kGroupChat) {
                sessions.add(item);
            }
        }
        return true;
    }

    @Override
    protected void getViews() {
        // searchBar stays null when the nav bar is of another type.
        if (mNavBar instanceof SearchBar) {
            searchBar = (SearchBar) mNavBar;
        }
        listView = (ListView) findViewById(R.id.qvMemberInfo);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    protected void initViews() {
        adapter = new SearchResultAdapter(this, sessions);
        listView.setAdapter(adapter);

        searchBar.setHint(getString(R.string.search_message_list));
        searchBar.setSearchMode(true);
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence is filtered as empty text.
                adapter.filter(s == null ? "" : s.toString());
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    searchBar.setRightImageResource(0);
                }

                // Visibility follows the filtered count: an empty result hides the list and shows
                // the empty text.
                if (adapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the bar clears the entered text.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                searchBar.clearText();
            }
        });
    }

    @Override
    protected void registerListeners() {

    }

    /**
     * Opens the search screen by router path; does nothing when the context has no Activity.
     */
    public static void launchFromContext(Context context) {
        Activity activity = ActivityUtils.findActivity(context);
        if (activity == null) {
            return;
        }
        Router.getInstance().open(activity, "/im/messages/search");
    }

    public static void start(Activity activity) {
        Intent it = new Intent(activity, SearchUserInfoActivity.class);
        activity.startActivity(it);
    }
}
