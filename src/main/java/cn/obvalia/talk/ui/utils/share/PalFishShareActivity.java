/*
 * Lets the user share a ShareItem into existing chats. initData builds the candidate list from the
 * chat manager, the search bar filters it, and the bar's right button cycles between single
 * selection, multiple selection and sending. In transmit mode, text or pictures go straight into
 * each chosen session; otherwise a single chosen chat is opened with the share attached, or
 * several chats receive it as media. Each finished share fires the static ShareListener once and
 * closes the activity.
 */
package cn.obvalia.talk.ui.utils.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import cn.cydevex.EnumValue;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.widget.SearchBar;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;

import java.util.ArrayList;

public class PalFishShareActivity extends BaseActivity {

    @Override
    protected boolean initData() {
        shareObject = (ShareItem) getIntent().getSerializableExtra("object");
        // transmit defaults to true when the extra is missing.
        transmit = getIntent().getBooleanExtra("transmit", true);

        ArrayList<ChatItem> dataSource = new ArrayList<>();
        for (int i = 0; i < AppComponents.getChatManager().getChatCount(); i++) {
            ChatItem item = AppComponents.getChatManager().getChat(i);
            // Only single and group chats are offered, and the three listed ids are always left
            // out.
            if ((item.getChatType() != ChatType.kGroupChat && item.getChatType() != ChatType.kSingleChat)
                    || item.getId() == 2001 || item.getId() == 602244 || item.getId() == 10169983) {
                continue;
            }
            // A group being shared is never offered to group chats, only to single chats.
            if (shareObject.getType() == MessageType.kShareGroup && item.getChatType() == ChatType.kGroupChat) {
                continue;
            }
            dataSource.add(item);
        }

        adapter = new ShareChatListAdapter(this, dataSource);
        adapter.setSelectionMode(false);
        return true;
    }

    @Override
    protected void getViews() {
        messageList = (ListView) findViewById(R.id.lvMessage);
    }

    @Override
    protected void initViews() {
        // registerListeners depends on searchBar and adapter, which are assigned here and in
        // initData.
        if (mNavBar instanceof SearchBar) {
            searchBar = (SearchBar) mNavBar;
        }
        messageList.setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {
        searchBar.setHint(getString(R.string.search));
        searchBar.setSearchMode(true);
        searchBar.setRightText(getString(R.string.multi_selection));
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke refilters the adapter, with a null text treated as empty.
                adapter.filter(charSequence == null ? "" : charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        adapter.setSelectionListener(new ShareChatListAdapter.ItemSelectionListener() {
            @Override
            public void onSelectionChanged(ChatItem item, boolean selected, boolean byUser) {
                // On selection, the right button shows single_selection while the selected set is
                // empty; otherwise it shows the send label with the count, for example send_num
                // with 3.
                if (selected) {
                    if (adapter.getSelectedItems().isEmpty()) {
                        searchBar.setRightText(getString(R.string.single_selection));
                    } else {
                        searchBar.setRightText(getString(R.string.send_num, adapter.getSelectedItems().size()));
                    }
                } else {
                    // When the report is not a selection, the tapped chat becomes the only target.
                    // Without transmit, the chat screen opens with the share info attached; with
                    // transmit, the item is sent directly.
                    if (!transmit) {
                        ChatItemData data = new ChatItemData(item);
                        data.setShareInfo(shareObject);
                        ChatActivity.launch(PalFishShareActivity.this, data);
                        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(ShareEvent.ShareSuccess));
                        invokeShareCallback();
                        finish();
                    } else {
                        ArrayList<ChatItem> selectedItems = new ArrayList<>();
                        selectedItems.add(item);
                        sendToChats(selectedItems);
                    }
                }
            }
        });
    }

    public void invokeShareCallback() {
        // Cleared after one call, so the listener hears the result at most once.
        if (null != shareCallback) {
            shareCallback.onShareReturn(true, ShareConfig.SharePlatform.kPalfish);
            shareCallback = null;
        }
    }

    public static void openShareRoute(Context context, ShareItem object, boolean transmit) {
        Activity root = ActivityUtils.getActivity(context);
        if (root == null) {
            return;
        }
        Params params = new Params();
        params.put("content", object);
        // The route's type is 1 for transmit and 0 otherwise, and the item travels under the
        // content key rather than the object extra that start uses.
        Router.getInstance().open(root, String.format("/share/palfish?type=%d", transmit ? 1 : 0), params);
    }

    public static void share(Context context, ShareItem object) {
        openShareRoute(context, object, false);
    }

    public static void shareWithCallback(Context context, ShareItem object, ShareHelper.ShareListener listener) {
        // The listener is stored in the static field after the route opens, and is told at once
        // that this platform was chosen.
        openShareRoute(context, object, false);
        shareCallback = listener;
        if (shareCallback != null) {
            shareCallback.onShareClick(ShareConfig.SharePlatform.kPalfish);
        }
    }

    public static void start(Context context, Object object, boolean transmit) {
        // Objects that are not a ShareItem are ignored and nothing starts.
        if (object instanceof ShareItem) {
            Intent intent = new Intent(context, PalFishShareActivity.class);
            intent.putExtra("object", (ShareItem) object);
            intent.putExtra("transmit", transmit);
            context.startActivity(intent);
        }
    }

    private void sendToChats(ArrayList<ChatItem> chatItems) {
        for (ChatItem item : chatItems) {
            ChatSession session = AppComponents.getChatManager()
                    .getChatSession(item);
            // Only text and picture shares send anything here; other types still toast success and
            // close.
            if (shareObject.getType() == MessageType.kText) {
                session.sendText(shareObject.getContent(), 1);
            } else if (shareObject.getType() == MessageType.kPicture) {
                session.sendPicture(shareObject.getContent(), shareObject.isChecked(), 1);
            }
        }
        ToastUtil.showToast(R.string.send_success);
        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(ShareEvent.ShareSuccess));
        invokeShareCallback();
        finish();
    }

    private void sendObject() {
        for (ChatItem item : adapter.getSelectedItems()) {
            ChatSession session = AppComponents.getChatManager()
                    .getChatSession(item);
            // Unlike sendToChats, any share type goes through sendMedia, and no toast is shown.
            session.sendMedia(shareObject.getType(), shareObject.isChecked(), shareObject.getContent(), 1);
        }

        invokeShareCallback();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static listener is dropped so a closed screen leaves no callback behind for later
        // shares.
        shareCallback = null;
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (adapter == null) {
            return;
        }

        // Three states: outside selection mode, a click enters it; in it with nothing picked, a
        // click leaves it; with picks, a click sends to all of them.
        if (adapter.isSelectionMode()) {
            if (adapter.getSelectedItems().isEmpty()) {
                adapter.setSelectionMode(false);
                searchBar.setRightText(getString(R.string.multi_selection));
            } else {
                if (!transmit) {
                    sendObject();
                } else {
                    sendToChats(adapter.getSelectedItems());
                }
            }
        } else {
            adapter.setSelectionMode(true);
            searchBar.setRightText(getString(R.string.single_selection));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat_infos;
    }

    private ListView messageList;
    private SearchBar searchBar;
    private ShareChatListAdapter adapter;
    private ShareItem shareObject;
    private boolean transmit;

    /**
     * Static so shareWithCallback can set it without an instance; every instance reads and clears
     * the same value.
     */
    private static ShareHelper.ShareListener shareCallback;

    public enum ShareEvent {
        ShareSuccess
    }
}
