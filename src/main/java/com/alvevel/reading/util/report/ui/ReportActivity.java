/*
 * This is the report screen. It lists report options from a ReportOptionModel, puts an editable
 * text footer under them, and submits the chosen option through ReportApi. start packs the target
 * ids and content into the Intent. initData reads them back and builds the model, initViews binds
 * the adapter, adds the footer and starts loading, and registerListeners wires the submit button
 * and the load listener. Each load result preselects the first option and sizes the list, and the
 * adapter's selection callback replaces that choice. A successful submit closes the screen with a
 * toast, while a failure only toasts the server's message.
 */
package com.alvevel.reading.util.report.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.list.ListLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.model.ReportApi;
import com.alvevel.reading.util.report.model.ReportOption;
import com.alvevel.reading.util.report.model.ReportOptionAdapter;
import com.alvevel.reading.util.report.model.ReportOptionModel;

public class ReportActivity extends BaseActivity implements ListLoader.LoadListener,
        ReportOptionAdapter.OnOptionSelectedListener, ReportApi.ReportCallback {

    private QueryListView listView;
    private ReportOptionModel dataSource;
    private TextView submitView;
    private OtherFootView footView;
    /**
     * This is the option submitReport sends. It is set to the first option after every load (null
     * when the list is empty) and replaced through onSelected.
     */
    private ReportOption selectedItem;

    private long bussId;
    private long reportId;
    private String reportContent;
    private int reportType;

    /**
     * Holds the pixel height last applied by adjustListHeight, which onKeyboardStateChange uses to
     * work out how far to scroll.
     */
    private int listHeight;

    /**
     * Report type is always 1 from this entry point, and a route history entry is recorded before
     * the activity is started.
     */
    public static void start(Context context, long bussId, String reportContent, long reportId) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("buss_id", bussId);
        intent.putExtra("report_type", 1);
        intent.putExtra("report_content", reportContent);
        intent.putExtra("report_id", reportId);
        Router.getInstance().addHistory(new Pair<String, String>(ReportActivity.class.getName(), "/im/report/msg"));
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // Missing extras fall back to 0, or to null for the content. reportType must be read
        // before the model is built, because the model takes it.
        bussId = getIntent().getLongExtra("buss_id", 0);
        reportType = getIntent().getIntExtra("report_type", 0);
        reportId = getIntent().getLongExtra("report_id", 0);
        reportContent = getIntent().getStringExtra("report_content");
        dataSource = new ReportOptionModel(reportType);
        return true;
    }

    @Override
    protected void getViews() {
        listView = (QueryListView) findViewById(R.id.lvReport);
        submitView = (TextView) findViewById(R.id.tvReport);
    }

    /**
     * The list gets the smaller of the space left under the root view (root height minus 152dp)
     * and its content height (50dp per option plus 120dp). For example, 6 options need
     * 300+120=420dp; on a 640dp root the cap is 488dp, so 420dp is used. This expects mRootView to
     * be laid out already.
     */
    private void adjustListHeight() {
        int screenHeight = mRootView.getHeight();
        int listMaxHeight = screenHeight - DisplayUtil.dpToPx(152, this);
        int dataListHeight = DisplayUtil.dpToPx(50, this) * dataSource.getCount() + DisplayUtil.dpToPx(120, this);
        int listHeight = Math.min(listMaxHeight, dataListHeight);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        listView.setLayoutParams(lp);
        this.listHeight = listHeight;
    }

    @Override
    protected void initViews() {
        ReportOptionAdapter adapter = new ReportOptionAdapter(this, dataSource, this);
        listView.bind(dataSource, adapter);
        listView.disablePullFromStart();
        // The footer is inflated with the inner ListView as its parent but not attached, so the
        // layout's params apply and addFooterView does the attaching. The layout root must be an
        // OtherFootView or the cast fails.
        footView = (OtherFootView) getLayoutInflater().inflate(R.layout.report_other_edit, (ViewGroup)(listView.getRefreshableView()), false);
        ((ListView)listView.getRefreshableView()).addFooterView(footView);
        // Results are handled in onListLoaded, which resizes the list and picks the default
        // option.
        dataSource.load();
        int paddingLeftRight = DisplayUtil.dpToPx(15, this);
        ((ListView)listView.getRefreshableView()).setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        // FOCUS_AFTER_DESCENDANTS on both the wrapper and the inner list lets the footer's edit
        // text take focus before the lists themselves.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ((ListView)listView.getRefreshableView()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected void registerListeners() {
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                submitReport();
            }
        });
        dataSource.setLoadListener(this);
    }

    /**
     * When the keyboard opens over a non-empty list, the list scrolls by (listHeight + 48dp) -
     * heightDiff if that is positive. For example, at 3px per dp: 1260 + 144 - 900 = 504px. In
     * every other case, including the keyboard closing, it scrolls back to the top.
     */
    @Override
    protected void onKeyboardStateChange(boolean isShow, int heightDiff) {
        if (isShow && dataSource.getCount() > 0) {
            int top = listHeight + DisplayUtil.dpToPx(48, this);
            int margin = DisplayUtil.dpToPx(20, this);
            int scrollY = top - heightDiff;
            if (scrollY > 0) {
                ((ListView)listView.getRefreshableView()).scrollBy(0, scrollY);
            }
        } else {
            ((ListView)listView.getRefreshableView()).scrollTo(0, 0);
        }
    }

    @Override
    public void onSelected(ReportOption item) {
        selectedItem = item;
    }

    @Override
    public void onSuccess() {
        finish();
        ToastUtil.show(R.string.report_user_msg);
    }

    @Override
    public void onFail(String message) {
        ToastUtil.show(message);
    }

    /**
     * Both outcomes preselect the first option, or null when nothing loaded. Only a success
     * resizes the list, and a failure explicitly enables the footer field.
     */
    @Override
    public void onListLoaded(boolean result, boolean isFromCache, String message) {
        if (result) {
            adjustListHeight();
            selectedItem = dataSource.getCount() > 0 ? dataSource.getOptionAt(0) : null;
        } else {
            footView.setEnabled(true);
            selectedItem = dataSource.getCount() > 0 ? dataSource.getOptionAt(0) : null;
        }
    }

    /**
     * Nothing is sent without a selected option. The footer text is sent with every report, not
     * only with type 0.
     */
    private void submitReport() {
        if (selectedItem == null) {
            return;
        }
        String text = footView.getText().toString();
        // Options of type 0 need the footer text. Empty text aborts with a toast; otherwise the
        // text is also stored on the option before submitting.
        if (selectedItem.getType() == 0) {
            if (TextUtils.isEmpty(text)) {
                ToastUtil.show(R.string.report_user_not_empty);
                return;
            }
            selectedItem.setContent(text);
        }
        // The option is sent in its toString form, and the result comes back to onSuccess or
        // onFail.
        ReportApi.submit(reportType, selectedItem.toString(), reportContent, reportId, bussId, text, this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_report;
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

}
