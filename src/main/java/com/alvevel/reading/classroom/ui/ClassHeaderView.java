/*
 * Builds the header of the class screen. After inflation it binds views with ButterKnife, sets up
 * the banner and the teacher-specific texts, then asks a ClassHaveList to refresh and gets the
 * result in onQueryFinish. A successful query either shows the empty-state panel, whose enter
 * button opens class creation or the recommended-class list, or fills vgMyClasses with one
 * reusable item view per class. The showAuthApply flag is shared state: it starts true, becomes
 * false once any loaded class is VIP, and is passed, with the list's award text, to the invite,
 * recommend and join screens.
 */
package com.alvevel.reading.classroom.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.group.GroupCreateActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.BannerView;

import com.alvevel.reading.R;
import com.alvevel.reading.advert.AdvertListRequest;
import com.alvevel.reading.classroom.data.ClassHaveList;
import com.alvevel.reading.classroom.homework.AssignStatus;
import com.alvevel.reading.user.profile.SelfProfileManager;

public class ClassHeaderView extends LinearLayout
        implements QueryList.OnQueryFinishListener {

    @BindView(R.id.vgEmptyTip)
    View vgEmptyTips;

    @BindView(R.id.tvEmptyEnter)
    TextView tvEmptyEnter;

    @BindView(R.id.tvEmptyDesc)
    TextView tvEmptyDesc;

    @BindView(R.id.vgApplyAuth)
    View vgApplyAuth;

    @BindView(R.id.vgMyClasses)
    LinearLayout vgMyClasses;
    @BindView(R.id.bvBanner)
    BannerView bannerView;
    @BindView(R.id.tvInvite)
    TextView tvInvite;

    /**
     * Starts true and is only ever set to false, in updateClassList, when a loaded class reports
     * isVip. It decides whether vgApplyAuth is shown and is forwarded to every screen opened from
     * this header.
     */
    private boolean showAuthApply = true;

    /**
     * Created in every constructor, so loadClasses can run at any point after construction. Its
     * award text and per-group status feed the invite screens and the item views.
     */
    private final ClassHaveList myClassData;

    public ClassHeaderView(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        myClassData = new ClassHaveList();
    }
    @TargetApi(21)
    public ClassHeaderView(Context context, @Nullable AttributeSet attr, int defStyle, int theme) {
        super(context, attr, defStyle, theme);
        myClassData = new ClassHaveList();
    }

    public ClassHeaderView(Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        myClassData = new ClassHaveList();
    }
    public ClassHeaderView(Context context) {
        super(context);
        myClassData = new ClassHaveList();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding must come before the two calls below, because both use the bound views.
        ButterKnife.bind(this);

        updateHeaderState();
        loadClasses();
    }

    private void updateHeaderState() {
        updateBanner();
        // Only a school teacher who may create classes gets the create wording in the empty state
        // and loses the invite button.
        if (SelfProfileManager.getInstance().isSchoolTeacher() && AppComponents.getVipInfo().canCreateClass()) {
            tvInvite.setVisibility(GONE);
            tvEmptyEnter.setText(R.string.class_empty_create);
            tvEmptyDesc.setText(R.string.my_class_empty_create_tip);
        }
    }

    private void updateBanner() {
        if (AppComponents.getVipInfo().showClassBanner()) {
            bannerView.setAspectRatio(3.0487804f);
            // The advert list is attached to the banner before refresh, in the same order
            // loadClasses uses for the class list.
            AdvertListRequest advertRequest = new AdvertListRequest(1);
            bannerView.setList(advertRequest);
            advertRequest.refresh();
            boolean isPad = DisplayUtil.isPad(getContext());
            // Phones get setMode(true) and pads get setMode(false). updateBannerMode applies the
            // same rule again.
            bannerView.setMode(!isPad);
        }
    }

    /**
     * Reapplies the pad/phone banner mode without reloading the adverts.
     */
    public void updateBannerMode() {
        boolean isPad = DisplayUtil.isPad(getContext());
        bannerView.setMode(!isPad);
    }

    /**
     * Registers this view as the listener and then refreshes, so the result arrives in
     * onQueryFinish.
     */
    public void loadClasses() {
        myClassData.registerOnQueryFinishListener(this);
        myClassData.refresh();
    }

    @OnClick({R.id.vgApplyAuth, R.id.tvInvite})
    public void invite(View v) {
        if (v.getId() == R.id.tvInvite) {//邀请模式
            ShareReport.reportEvent(getContext(), "Class_Hot", "进班奖贝壳 按钮点击");
        } else {//加入模式
            ShareReport.reportEvent(getContext(), "Class_Hot", "加入班级点击");
            ShareReport.reportEvent(getContext(), "Class_Hot", "班级首页加入学校班级按钮点击");
        }
        Activity activity = ActivityHelper.getActivity(this);
        if (activity != null) {
            if (v.getId() == R.id.tvInvite) {
                PhoneInviteTeacherActivity.createInviteGroup(activity, myClassData.getAwardText(), showAuthApply);
            } else {
                EnterClassListActivity.openRecommend(activity, myClassData.getAwardText(), showAuthApply);
            }
        }
    }

    @OnClick(R.id.tvRank)
    public void clickRank() {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity != null) {
            ShareReport.reportEvent(activity, "Class_Event", "班级排行榜点击");
            ClassRankActivity.openRankPage(activity);
        }
    }

    @Override
    public void onQueryFinish(boolean successful, boolean empty, String errorMsg) {
        if (!successful) {
            ToastUtil.show(errorMsg);
        } else {
            updateClassList();
        }
    }

    private void updateClassList() {
        // A count of zero or less shows the empty state and hides both the class list and the
        // apply panel.
        if (myClassData.itemCount() <= 0) {
            vgEmptyTips.setVisibility(VISIBLE);
            vgMyClasses.setVisibility(GONE);
            vgApplyAuth.setVisibility(View.GONE);
            // The enter button uses the same teacher-and-can-create test as updateHeaderState, so
            // its action matches the text set there.
            tvEmptyEnter.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (SelfProfileManager.getInstance().isSchoolTeacher() && AppComponents.getVipInfo().canCreateClass()) {
                        GroupCreateActivity.openCreate((Activity) getContext());
                    } else {
                        ShareReport.reportEvent(getContext(), "Class_Hot", "新加入班级点击");
                        EnterClassListActivity.openRecommend((Activity) getContext(), myClassData.getAwardText(), showAuthApply);
                    }
                }
            });
        } else {
            // Returning here leaves every view as it was.
            if (getContext() == null) {
                return;
            }
            vgEmptyTips.setVisibility(GONE);
            vgMyClasses.setVisibility(VISIBLE);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            // Existing children are reused by index in bindClassItem. For example, a list that
            // shrinks from 5 classes to 3 rebinds children 0 to 2, and the loop below then removes
            // children 3 and 4.
            int size = myClassData.itemCount();
            for (int i = 0; i < size; ++i) {
                GroupInfo group = (GroupInfo) myClassData.itemAt(i);

                bindClassItem(layoutInflater, i, group, myClassData.getStatus(group.getDialogId()));
                // Nothing in this view sets the flag back to true, so one VIP class hides the
                // apply panel on every later update too.
                if (group.isVip()) {
                    showAuthApply = false;
                }
            }
            // drop item views left over from a longer previous list
            while (size < vgMyClasses.getChildCount()) {
                vgMyClasses.removeViewAt(size);
            }
            // The panel shows only when no VIP class was seen and the user is not a teacher able
            // to create classes, which is the opposite of the create-mode test.
            if (showAuthApply && (!SelfProfileManager.getInstance().isSchoolTeacher() || !AppComponents.getVipInfo().canCreateClass())) {
                vgApplyAuth.setVisibility(VISIBLE);
            } else {
                vgApplyAuth.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the child at index when there is one; otherwise it inflates a new item without
     * attaching it and adds it at the end, so children stay in list order. The click listener is
     * replaced on each bind, so it opens whichever group is now at that position.
     */
    private void bindClassItem(LayoutInflater layoutInflater, int index, final GroupInfo group, AssignStatus status) {
        MyClassListItem itemView;
        if (index < vgMyClasses.getChildCount()) {
            itemView = (MyClassListItem) vgMyClasses.getChildAt(index);
        } else {
            itemView = (MyClassListItem) layoutInflater.inflate(R.layout.my_class_list_item, vgMyClasses, false);
            vgMyClasses.addView(itemView);
        }
        itemView.bindData(group, status);
        itemView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Before launching, the group is stored in GroupManager and marked as joined, then
                // a group chat item is fetched or created for it. Type 1 is set on the chat data
                // as given.
                GroupManager.getInstance().updateGroup(group.infoToJson());
                GroupManager.getInstance().setGroupMembership(group.getDialogId(), true);
                ChatItem chatItem = ChatManager.getInstance().getOrCreateGroupChat(group);

                ChatItemData chatItemData = new ChatItemData(chatItem);
                chatItemData.setType(1);

                Activity activity = ActivityHelper.getActivity(ClassHeaderView.this);
                if (null != activity) {
                    ChatActivity.launch(activity, chatItemData);
                }
            }
        });
    }
}
