/*
 * Lists group application messages through GroupApplyAdapter below a fixed notice header. The
 * apply message manager's tick listener, added in registerListeners and removed in onDestroy,
 * drives refreshes, and onTick only refreshes when the tick value changes.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.group.GroupApplyMessageManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;

public class GroupApplyMessageActivity extends BaseActivity implements GroupApplyMessageManager.TimeTickListener {

    private ListView listView;
    private GroupApplyAdapter adapter;

    /**
     * Tick value that last caused a refresh; it starts at 0, so a tick carrying 0 never refreshes.
     */
    private long lastGroupId = 0;

    /**
     * Opens this screen by router path; does nothing when no Activity can be resolved from the
     * context.
     */
    public static void openFromContext(Context context) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null == activity) {
            return;
        }

        Router.getInstance().open(activity, "/im/messages/groupapply");
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, GroupApplyMessageActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void getViews() {
        listView = (ListView) findViewById(R.id.listApplyMessage);
    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(getString(R.string.apply_title));

        adapter = new GroupApplyAdapter(this);
        // The header is added before setAdapter and takes list position 0, so adapter rows start
        // at position 1 in ListView callbacks.
        listView.addHeaderView(buildNoticeView());
        listView.setAdapter(adapter);
    }

    private View buildNoticeView() {
        TextView view = new TextView(this);
        // 15dp padding on all four sides, converted to pixels for the current screen density.
        view.setPadding(DisplayUtil.dipToPx(15.0f, this), DisplayUtil.dipToPx(15.0f, this), DisplayUtil.dipToPx(15.0f, this), DisplayUtil.dipToPx(15.0f, this));
        view.setTextSize(12.0f);
        view.setTextColor(ContextCompat.getColor(this, R.color.text_color_92));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        view.setText(getString(R.string.group_apply_notice));
        // List children use AbsListView.LayoutParams; the notice spans the full width and is as
        // tall as its text.
        view.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    protected void registerListeners() {
        AppComponents.getGroupApplyMessageManager().addListener(this);
    }

    @Override
    public void onTick(long timeStamp) {
        // A repeated tick value is skipped, e.g. ticks 100, 100, 105 cause two refreshes.
        if (lastGroupId == timeStamp) {
            return;
        }

        lastGroupId = timeStamp;
        adapter.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppComponents.getGroupApplyMessageManager().removeListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_apply_message;
    }
}
