/*
 * Shows who grabbed one shell packet. start packs the packet, its owner, a VipStatus and a flag
 * into the Intent. initData unpacks them, builds a ShellPaperDetailRequest for the packet id,
 * starts a refresh and, if asked, fetches experience. initViews binds the list to that request,
 * adds a header bound from the Intent data and, for the sender of an unfinished packet, a footer.
 * When the last page arrives, onQueryFinish updates the header's follow state and the footer text
 * from the response.
 */
package com.alvevel.reading.shellpager.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.data.list.HtmlAdapter;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.shellpager.model.ShellPaperDetailRequest;
import com.alvevel.reading.vip.model.VipStatus;

public class ShellPaperDetailActivity extends BaseActivity implements HtmlAdapter.OnQueryFinishListener, AchievementManager.DeltaListener {
    private UserInfo fromUser;
    private VipStatus avatarInfo;
    private ShellPaperDetailRequest request;
    private ShellPaperDetailHead head;
    private ShellPaper shellPaper;

    private TextView footerTips;

    @BindView(R.id.list)
    QueryListView queryList;

    @Override
    protected void getViews() {
    }

    /**
     * The extra keys must match those read in initData: "hbid" carries the whole ShellPaper and
     * "avator_url" carries the VipStatus.
     */
    public static void start(Activity context, UserInfo owner, VipStatus vip, ShellPaper paper, boolean needCheckExp) {
        Intent intent = new Intent(context, ShellPaperDetailActivity.class);
        intent.putExtra("hbid", paper);
        intent.putExtra("from_open", owner);
        intent.putExtra("avator_url", vip);
        intent.putExtra("check_exp", needCheckExp);
        Router.getInstance().open(context, "/im/shellpaper/detail");
        context.startActivity(intent);
    }


    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "Shell_Packet", "领取详情页面进入");
        // The activity must be started through start, since a missing "hbid" leaves shellPaper
        // null and getId below would throw.
        fromUser = (UserInfo) getIntent().getSerializableExtra("from_open");
        avatarInfo = (VipStatus) getIntent().getSerializableExtra("avator_url");
        shellPaper = (ShellPaper) getIntent().getSerializableExtra("hbid");

        request = new ShellPaperDetailRequest(shellPaper.getId());
        request.refresh();

        // A missing flag reads as false, so experience is fetched only when the caller asks for
        // it.
        if (getIntent().getBooleanExtra("check_exp", false)) {
            // Passing this registers the activity as the listener, so onDelta runs when the fetch
            // reports a change.
            AchievementManager.getInstance().fetchExpFromSource(this);
        }

        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_shell_pager_detail;
    }

    @Override
    protected void initViews() {
        // The adapter and the list share the request, so list rows come from the items parseItem
        // builds.
        ShellpaperDetailAdapter adapter = new ShellpaperDetailAdapter(this, request);
        queryList.bind(request, adapter);
        queryList.disablePullFromStart();

        // The list is passed as parent only for layout params; attachToRoot is false because
        // addHeaderView attaches the header below.
        head = (ShellPaperDetailHead) LayoutInflater.from(this).inflate(
                R.layout.shell_paper_detail_head,
                (ViewGroup) queryList.getRefreshableView(),
                false
        );
        queryList.getRefreshableView().addHeaderView(head);
        addFooterTip();
        // The header is first bound from the Intent's copy of the packet, before the server's
        // version arrives.
        head.bindData(
                shellPaper,
                avatarInfo.isVip(),
                fromUser
        );
    }

    private void addFooterTip() {
        // The footer appears only for the sender while parts remain, e.g. 3 of 5 grabbed shows it
        // and 5 of 5 does not; its text stays empty until the query finishes.
        if (shellPaper.getGrabCount() < shellPaper.getPartCount() &&
                shellPaper.getUid() == AppComponents.getAccountManager().getUserId()) {
            footerTips = new TextView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            footerTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            footerTips.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
            int padding = DisplayUtil.dpToPx(12, this);
            footerTips.setPadding(0, padding, 0, padding);
            footerTips.setGravity(Gravity.CENTER);
            queryList.getRefreshableView().addFooterView(footerTips);
        }
    }

    @Override
    protected void registerListeners() {
        request.registerOnQueryFinishListener(this);
    }

    @Override
    public void onQueryFinish(boolean noMore, boolean firstPage, String reason) {
        // Acts only when noMore is true, using the packet and follow state parsed from the
        // response.
        if (noMore) {
            ShellPaper paper = request.getShellPaper();
            request.getVipInfo(paper.getUid()).isVip();
            head.bindFollow(paper, request.isFollow());
            // isSingle is read from the Intent's copy, and footerTips is null when addFooterTip
            // skipped the footer.
            if (!shellPaper.isSingle() && null != footerTips) {
                footerTips.setText(
                        request.getBackTips()
                );
            }
        }
    }

    @Override
    public void onDelta(int delta) {
        AchievementManager.getInstance().showPendingRewards(this);
    }
}
