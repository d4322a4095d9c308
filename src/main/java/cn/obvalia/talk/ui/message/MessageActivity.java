/*
 * Conversation list screen: initData takes the shared ChatManager, initViews wraps it in a
 * MessageListAdapter inside a pull-to-refresh list, and onDestroy takes the adapter off the
 * manager's listeners. A search header, hidden at first, is added above the list, shown after
 * layout with the list scrolled by its height, and tapping it opens the search screen. Pulling
 * down does not reload data; it ends the refresh at once and offers a dialog that marks every
 * conversation read. Group upgrade events pin that group's chat and redraw the list.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.ui.widget.refresh.RefreshBase;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.ui.style.NavBarStyler;

public class MessageActivity extends BaseActivity implements View.OnClickListener,
        RefreshBase.OnRefreshListener {
    private QueryListView queryListView;
    private MessageListAdapter adapter;
    private ChatManager conversationList;

    @Override
    protected boolean initData() {
        // The shared ChatManager is both the adapter's data source and the target of
        // mark-all-read.
        conversationList = AppComponents.getChatManager();
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message;
    }

    @Override
    protected void getViews() {
        queryListView = (QueryListView) findViewById(R.id.qvMessages);
    }

    @Override
    protected void initViews() {
        NavBarStyler.apply(mNavBar);

        adapter = new MessageListAdapter(this, conversationList);
        // Tracking labels handed to the rows for click reporting.
        adapter.setLabels("Msg_List", "点击【播客评论】");
        ((ListView) queryListView.getRefreshableView()).setAdapter(adapter);

        // Inflated without a parent and hidden, so it occupies no space until the posted runnable
        // shows it.
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_message_search_header, null);
        headerView.setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(MessageActivity.this, "Msg_List", "点击搜索");
                SearchUserInfoActivity.launchFromContext(MessageActivity.this);
            }
        });

        ((ListView) queryListView.getRefreshableView()).addHeaderView(headerView);

        // Runs after the list has been laid out: shows the header, then scrolls the list by the
        // header's height over 100 ms.
        queryListView.post(new Runnable() {
            @Override
            public void run() {
                headerView.setVisibility(View.VISIBLE);
                int translationY = headerView.getHeight();
                ((ListView) queryListView.getRefreshableView()).smoothScrollBy(translationY, 100);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen destroyed before initViews ran; otherwise the adapter
        // would remain a ChatManager listener after the screen is gone.
        if (null != adapter) {
            adapter.unregister();
        }
    }

    @Override
    protected void registerListeners() {
        queryListView.setOnRefreshListener(this);
    }

    @Override
    public void onPullDownToRefresh(RefreshBase refreshBase) {
        // The refresh indicator is closed on the next frame, so pulling never waits on a load.
        queryListView.post(new Runnable() {
            @Override
            public void run() {
                queryListView.onRefreshComplete();
            }
        });

        // Only a confirmed dialog marks all conversations read; cancelling changes nothing.
        SDAlertDlg alertDlg = SDAlertDlg.showDlg(getString(R.string.message_refresh_unread_count), MessageActivity.this, new SDAlertDlg.OnAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean confirm) {
                if (confirm) {
                    conversationList.markAllRead();
                }
            }
        });
        alertDlg.setConfirmText(getString(R.string.ok));
    }

    @Override
    public void onPullUpToRefresh(RefreshBase refreshBase) {

    }

    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.reportClick(v);
    }

    /**
     * The entry event is reported before the Activity is resolved, so it is sent even when no
     * Activity is found and nothing opens.
     */
    public static void launchFromContext(Context context) {
        ShareReport.reportEvent(context, "Msg_List", "页面进入");
        Activity activity = ActivityUtils.findActivity(context);
        if (activity == null) {
            return;
        }

        Router.getInstance().open(activity, "/im/messages");
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // An Upgrade event carries the GroupInfo as its value; its chat is fetched or created,
        // pinned, and the list redrawn.
        if (event.getType() == GroupInfo.GroupAction.Upgrade) {
            GroupInfo info = (GroupInfo) event.getValue();
            AppComponents.getChatManager().setTop(AppComponents.getChatManager().getOrCreateGroupChat(info));
            adapter.notifyDataSetChanged();
        } else if(event.getType() == ChatEvent.kSetTop) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "Msg_List", "置顶成功");
        }
    }

    /**
     * Starts the screen by class, without the router path used by launchFromContext.
     */
    public static void start(Activity activity) {
        Intent it = new Intent(activity, MessageActivity.class);
        activity.startActivity(it);
    }
}
