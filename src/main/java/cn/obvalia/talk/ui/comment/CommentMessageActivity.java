/*
 * Screen listing comment notices held by the app-wide comment message manager. Two static entry
 * points start it: one goes through the router with the chat item in params, and the other uses a
 * direct intent and also logs a page-entry event split by servicer or customer role. The activity
 * registers itself as a chat listener in onCreate and removes itself in onDestroy. Each change
 * callback makes the adapter re-read the manager's list. Pulling down ends the refresh animation
 * at once and shows a dialog whose left choice marks every message read.
 */
package cn.obvalia.talk.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.pulltorefresh.PullRefreshView;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.im.chat.ChatListener;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;

public class CommentMessageActivity extends BaseActivity implements PullRefreshView.OnRefreshListener, ChatListener {

    private QueryListView queryListView;
    private CommentMessageAdapter adapter;
    private CommentMessageManager messageManager;

    /**
     * Does nothing when the context cannot be resolved to an activity, because the router needs
     * one to open the notice route.
     */
    public static void openMessageNotice(Context context, ChatItem chatItem) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null == activity) {
            return;
        }
        Params params = new Params();
        params.put("chatinfo", chatItem);
        Router.getInstance().open(activity, "/im/messages/notice", params);
    }

    /**
     * The object is attached only when it is a ChatItem; anything else, including null, starts the
     * screen with no extra.
     */
    public static void launch(Activity activity, Object obj) {
        if (TalkApplication.isServicer()) {
            ShareReport.reportEvent(activity, "podcast_comment_servicer", "页面进入");
        } else {
            ShareReport.reportEvent(activity, "podcast_comment_customer", "页面进入");
        }
        Intent intent = new Intent(activity, CommentMessageActivity.class);
        if (obj instanceof ChatItem) {
            intent.putExtra("chat_info", (ChatItem) obj);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponents.getCommentMessageManager().addListener(this);
        // A chat item passed in the extra has its pending system notification cancelled, so the
        // notice goes away once this screen opens.
        if (getIntent().hasExtra("chat_info")) {
            ChatItem item = (ChatItem) getIntent().getSerializableExtra("chat_info");
            AppComponents.getChatManager().cancelNotification(item);
        }
    }

    @Override
    public void onMessagesChanged(long peerId) {
        adapter.refresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_podcast_comment;
    }

    @Override
    protected boolean initData() {
        messageManager = AppComponents.getCommentMessageManager();
        return true;
    }

    @Override
    protected void getViews() {
        queryListView = (QueryListView) findViewById(R.id.qvServicerCourse);
    }

    @Override
    protected void initViews() {
        // Depends on messageManager from initData and queryListView from getViews, so both must be
        // set before this runs.
        mNavBar.setLeftText(getString(R.string.podcast_comment_name));
        adapter = new CommentMessageAdapter(this, messageManager);
        ((ListView) queryListView.getRefreshableView()).setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener in onCreate, so the manager stops calling back into a
        // destroyed activity.
        AppComponents.getCommentMessageManager().removeListener(this);
    }

    @Override
    protected void registerListeners() {
        queryListView.setOnRefreshListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullRefreshView refreshView) {
        // Posted rather than called directly, so the pull view leaves its current refresh pass
        // before being told it is complete; this list has nothing to load.
        queryListView.post(new Runnable() {
            @Override
            public void run() {
                queryListView.onRefreshComplete();
            }
        });
        SDAlertDlg.show(getString(R.string.message_refresh_unread_count), this, new SDAlertDlg.OnDialogClickListener() {

            @Override
            public void onDialogClick(boolean left) {
                // Only the left button marks all messages read; the other choice leaves them as
                // they are.
                if (left) {
                    messageManager.markAllRead();
                }
            }

        })
                .setConfirmText(getString(R.string.ok));
    }

    @Override
    public void onPullUpToRefresh(PullRefreshView refreshView) {

    }

}
