/*
 * Drives the homework tab of one class, identified by the business id passed to newInstance.
 * onCreate builds the HomeworkList and its adapter. onActivityCreated reads the homework cap from
 * online config, adds the history footer, wires the click listeners and starts the first refresh.
 * Each finished load calls onLoadFinish, which recomputes the empty view, the assign button, the
 * history link, the verification header and the one-time notice dialogs from the list's flags. The
 * fragment also handles per-item actions (share, delete, product list), admin-update events from
 * EventBus, and local marking of finished topics.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.MessageType;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.manager.GroupAdminManager;
import com.alvevel.reading.classroom.manager.SelectAdminActivity;
import com.alvevel.reading.classroom.manager.SettingClassManagerActivity;
import com.alvevel.reading.classroom.homework.HomeworkApi;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.classroom.homework.HomeworkList;
import com.alvevel.reading.classroom.homework.HomeworkNoticeCache;
import com.alvevel.reading.classroom.homework.HomeworkTopic;
import com.alvevel.reading.classroom.ui.ApplyAuthListActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.ui.widgets.hint.BottomMultiStyleAdapter;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomeworkFragment extends Fragment implements DataSource.DataObserver,
        DataLoader.LoadListener,
        ShareHelper.ShareListener, HomeworkListAdapter.ItemActionListener {

    /**
     * Read from the "bussid" argument in onCreate and passed on to the list, the API calls and the
     * launched screens; it stays 0 when there are no arguments.
     */
    private long businessId;
    private HomeworkList homeworkList;
    private HomeworkListAdapter adapter;
    private View headerView;
    private QueryListView listView;

    private TextView assignButton;
    private View buttonContainer;
    private TextView applyView;
    private HomeworkNoticeCache noticeManager;
    /**
     * Set in onCreate to true only when noticeManager.shouldShowOnce returns false for this
     * business id, and cleared once the invite dialog has been shown.
     */
    private boolean showHistoryNotice;
    /**
     * Lets the assign dialog appear at most once per fragment instance, however many loads finish.
     */
    private boolean showAssignNotice = true;
    /**
     * Replaced in onActivityCreated from online config. It caps the homework count above which the
     * assign button hides, and it is passed to AssignHomeworkActivity.
     */
    private int maxHomeworkNum = 0;

    /**
     * historyView and footerView are assigned only in createFooterView, so both are null until
     * onActivityCreated adds the footer.
     */
    private TextView historyView;
    private View footerView;

    public static HomeworkFragment newInstance(long businessId) {
        HomeworkFragment fragment = new HomeworkFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate.
        bundle.putLong("bussid", businessId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            businessId = getArguments().getLong("bussid");
        }

        // The list and adapter are created before any view exists, so refreshList and the event
        // handlers have a list to act on even before onActivityCreated.
        homeworkList = new HomeworkList(businessId, 0);
        adapter = new HomeworkListAdapter(getActivity(), homeworkList, false);
        adapter.setListener(this);
        noticeManager = new HomeworkNoticeCache();
        showHistoryNotice = !noticeManager.shouldShowOnce(businessId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_homework, container, false);
        listView = (QueryListView) root.findViewById(R.id.id_stickynavlayout_innerscrollview);
        assignButton = (TextView) root.findViewById(R.id.tvButton);
        buttonContainer = root.findViewById(R.id.vgButton);
        headerView = root.findViewById(R.id.vgHeader);
        applyView = (TextView) root.findViewById(R.id.tvApply);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the default, the assign button stays visible while fewer than 20 homework items are
        // loaded.
        maxHomeworkNum = AppComponents.getOnlineConfig().getInt("homework_maxnum", 20);
        ListView list = listView.getRefreshableView();
        // This must run before setupClickListeners, which sets a listener on historyView, a field
        // assigned only while the footer is built.
        list.addFooterView(createFooterView());

        setupClickListeners();
        initAssignButton();

        // The list is bound and this fragment added as load listener before refresh, so the first
        // load reaches onLoadFinish.
        listView.bind(homeworkList, adapter);
        homeworkList.addLoadListener(this);
        homeworkList.refresh();
    }

    private void initAssignButton() {
        assignButton.setText(R.string.class_assign_homework_with_drawable);
        assignButton.setGravity(Gravity.CENTER);
    }

    private void setupClickListeners() {
        final Activity activity = getActivity();
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                assignHomework();
            }
        });

        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                HistoryHomeworkActivity.openHistory(activity, businessId);
            }
        });

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (getActivity() != null) {
                    ApplyAuthListActivity.applyAuth(getActivity(), homeworkList.getGroupInfo() != null ? homeworkList.getGroupInfo().getDialogId() : 0L);
                }
                ShareReport.reportEvent(getActivity(), "Class_Event", "TAB标签下申请立即申请认证点击");
            }
        });

        // onActivityCreated can run again for the same fragment when its view is rebuilt, and
        // EventBus rejects registering one subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void assignHomework() {
        LoadingDialog.show(getActivity());
        ShareReport.reportEvent(getActivity(), "Class_Event", "TAB作业-03点击布置作业");

        // The server decides whether a new assignment is allowed. A successful reply with no "ent"
        // object or with status 0 opens AssignHomeworkActivity with request code 1000; any other
        // status shows the server's msg. A failed request shows its error message.
        HomeworkApi.getAssignStatus(businessId, new HttpTask.OnTaskFinishListener() {

            @Override
            public void onTaskFinish(HttpTask task) {
                // The reply can arrive after the host activity is destroyed, so the callback
                // returns before touching dialogs or launching screens.
                if (BaseActivity.isDestroy(getActivity())) {
                    return;
                }

                LoadingDialog.dismiss(getActivity());

                if (task.result.success) {
                    JSONObject entObj = task.result.data.optJSONObject("ent");
                    if (entObj != null) {
                        int status = entObj.optInt("status");
                        if (status == 0) {
                            AssignHomeworkActivity.launchByUrl(getActivity(), businessId, maxHomeworkNum, 1000);
                        } else {
                            String msg = entObj.optString("msg");
                            ToastUtil.show(msg);
                        }
                    } else {
                        AssignHomeworkActivity.launchByUrl(getActivity(), businessId, maxHomeworkNum, 1000);
                    }
                } else {
                    ToastUtil.show(task.result.getErrorMsg());
                }

            }
        });
    }

    public void refreshList() {
        // homeworkList is null before onCreate, so a call that early does nothing.
        if (homeworkList != null) {
            homeworkList.refresh();
        }
    }

    public void onEventMainThread(EnumValue value) {
        // Only admin updates matter, and only while the list is empty, because the empty view is
        // where the add-admin tips and set-admin link are shown.
        if (value.getType() == SelectAdminActivity.AdminEvent.ADMIN_UPDATE) {
            if (homeworkList.getHomeworkCount() == 0) {
                homeworkList.refresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Writes the markShown record made when the invite dialog appeared, then removes the
        // subscriber registered in setupClickListeners.
        noticeManager.save();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the keyboard whenever the tab becomes visible while attached to an activity.
        if (isVisibleToUser && getActivity() != null) {
            DisplayUtil.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onLoadFinish(boolean hasMoreOrShouldShowMore, boolean success, String errorInfo) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (homeworkList.getHomeworkCount() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        if (homeworkList.getGroupInfo() != null) {
            // The button shows when the user owns the group or the publish flag is set, and the
            // count is below the cap: with a cap of 20, 19 items show it and 20 hide it. Only the
            // owner gets edit mode, even when the publish flag alone shows the button.
            if ((homeworkList.getGroupInfo().isSelf() || homeworkList.isShowPublishBtFlag()) && homeworkList.getHomeworkCount() < maxHomeworkNum) {
                buttonContainer.setVisibility(View.VISIBLE);
                adapter.setEditMode(homeworkList.getGroupInfo().isSelf());
                // The footer's bottom padding equals the button height, so the last rows and the
                // history link can scroll above the button.
                footerView.setPadding(0, 0, 0, (int) activity.getResources().getDimension(R.dimen.bottom_btn_height));
            } else {
                buttonContainer.setVisibility(View.GONE);
                adapter.setEditMode(false);
            }
        } else {
            buttonContainer.setVisibility(View.GONE);
            adapter.setEditMode(false);
        }

        if (homeworkList.hasHistory()) {
            historyView.setVisibility(View.VISIBLE);
        } else {
            historyView.setVisibility(View.GONE);
        }

        // The header shows only to the owner of a non-VIP group, unless that user is both VIP and
        // a school teacher.
        if (homeworkList.getGroupInfo() != null && !homeworkList.getGroupInfo().isVip()
                && homeworkList.getGroupInfo().isSelf()) {
            if (AppComponents.getVipInfo().isVip() && SelfProfileManager.getInstance().isSchoolTeacher()) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        } else {
            headerView.setVisibility(View.GONE);
        }

        showNoticeDialogs();
    }

    private void showNoticeDialogs() {
        final FragmentActivity activity = getActivity();
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // Both dialogs require the tab to be visible to the user, and both can be shown in the
        // same pass.
        if (homeworkList.isShowAssignedTipFlag() && getUserVisibleHint()
                && showAssignNotice) {
            showAssignNotice = false;
            HomeworkNoticeDlg.show(activity, 1, this.homeworkList.getMemberCn(), this.homeworkList.getFlowerCn(), new HomeworkNoticeDlg.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // Waits 300 ms after the confirm button before starting the follow-up action.
                    assignButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            assignHomework();
                        }
                    }, 300);
                }
            });
        }

        if (homeworkList.isShowInvitedTipFlag() && getUserVisibleHint()
                && showHistoryNotice) {
            showHistoryNotice = false;

            // Recorded in noticeManager here and written out by save in onDestroy.
            noticeManager.markShown(businessId);

            HomeworkNoticeDlg.show(activity, 2, this.homeworkList.getMemberCn(), this.homeworkList.getFlowerCn(), new HomeworkNoticeDlg.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    assignButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shareClass(2);
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * shareType 1 builds a class invite with a title formatted from the group name; any other
     * value uses the group-share title and an invite text built from the user's nickname. Both
     * build the same link from the current user id and the group's dialog id.
     */
    public void shareClass(int shareType) {
        final Activity activity = getActivity();
        final GroupInfo group = homeworkList.getGroupInfo();
        if (BaseActivity.isDestroy(activity) || group == null) {
            return;
        }

        String title, shareContent, link, buttonText;
        if (shareType == 1) {
            title = String.format(activity.getString(R.string.class_share_title), group.getGroupName());
            shareContent = activity.getString(R.string.class_share_content);
            link = String.format(ShareUrl.kClassShareBaseUrl.getUrl(), AppComponents.getAccountManager().getUserId(), group.getDialogId());
            buttonText = activity.getString(R.string.class_invite);
        } else {
            title = activity.getString(R.string.im_share_a_group_to_you);
            shareContent = ShareBuilder.buildInviteText(AppComponents.getAccountManager().getNickName(), group.getGroupName());
            link = String.format(ShareUrl.kClassShareBaseUrl.getUrl(), AppComponents.getAccountManager().getUserId(), group.getDialogId());
            buttonText = activity.getString(R.string.im_group_share_to_friends);
        }

        final ShareBuilder builder = new ShareBuilder(activity);

        // The share sheet opens only after the group avatar bitmap loads; if loading fails or
        // gives a null bitmap, nothing is shown.
        AppComponents.getImageLoader().loadBitmapAsync(group.getAvatarUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean loadSuc, Bitmap bitmap, String url) {
                if (loadSuc && bitmap != null) {
                    builder.setShareInfoFull(title, shareContent, link, bitmap, group.getAvatarUrl(), false);
                    // A cType of 11 selects the check-in group share message type; any other value
                    // uses the plain group share type.
                    builder.setShareObject(new ShareItem(group.getCType() == 11 ? MessageType.kShareCheckInGroup : MessageType.kShareGroup, group.infoToJson().toString()));
                    builder.show(buttonText, true);
                }
            }
        });
    }

    /**
     * Shows the empty container and hides the list. Without a view or an activity it does nothing.
     */
    private void showEmptyView() {
        if (getView() == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) return;

        final View emptyView = getView().findViewById(R.id.vgEmpty);
        final TextView emptyText = (TextView) emptyView.findViewById(R.id.tvEmpty);
        final View noticeView = emptyView.findViewById(R.id.vgNotice);
        final TextView historyText = (TextView) emptyView.findViewById(R.id.tvHistory);

        final TextView addAdminTips = (TextView) emptyView.findViewById(R.id.tvAddAmdinTips);
        final TextView setAdminText = (TextView) emptyView.findViewById(R.id.tvSetAdmin);
        emptyView.setVisibility(View.VISIBLE);

        // The owner sees the owner empty text and, when the add-admin flag is set, the tips and an
        // underlined set-admin link. A non-owner sees the owner text only when the publish flag is
        // set. When group info is null, these texts keep their previous state.
        if (homeworkList.getGroupInfo() != null) {
            if (homeworkList.getGroupInfo().isSelf()) {
                emptyText.setText(getActivity().getString(R.string.class_homework_owner_empty));

                if (homeworkList.isShowAddAdminFlag()) {
                    addAdminTips.setText(homeworkList.getAddAdminTips());
                    setAdminText.setVisibility(View.VISIBLE);
                    addAdminTips.setVisibility(View.VISIBLE);
                    setAdminText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    setAdminText.setVisibility(View.GONE);
                    addAdminTips.setVisibility(View.GONE);
                }
            } else {
                int emptyTextId = homeworkList.isShowPublishBtFlag() ? R.string.class_homework_owner_empty : R.string.class_homework_empty;
                emptyText.setText(getActivity().getString(emptyTextId));
                setAdminText.setVisibility(View.GONE);
                addAdminTips.setVisibility(View.GONE);
            }
        }


        // Fetches the group members first, then the admin list. The settings screen opens only
        // when the group has members; otherwise the loading dialog is just dismissed.
        setAdminText.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(getActivity(), "Class_Event", "作业页面立即设置管理员点击");
                if (homeworkList.getGroupInfo() != null) {
                    LoadingDialog.show(getActivity());
                    GroupManager.getInstance().fetchGroupMembers(
                            homeworkList.getGroupInfo().getDialogId(),
                            new GroupManager.Callback2() {
                                @Override
                                public void onDone() {
                                    final GroupInfo group = GroupManager.getInstance().
                                            getGroup(homeworkList.getGroupInfo().getDialogId());
                                    if (group.getMemberCount() > 0) {
                                        GroupAdminManager.getAdmins(
                                                homeworkList.getGroupInfo().getDialogId(),
                                                new GroupAdminManager.AdminListCallback() {
                                                    @Override
                                                    public void onSuccess(ArrayList<UserInfo> userInfos) {
                                                        if (getActivity() != null) {
                                                            LoadingDialog.dismiss(getActivity());
                                                            SettingClassManagerActivity.start(getActivity(),
                                                                    group, userInfos);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String error) {
                                                        ToastUtil.show(error);
                                                        if (getActivity() != null) {
                                                            LoadingDialog.dismiss(getActivity());
                                                        }
                                                    }
                                                });
                                    } else {
                                        LoadingDialog.dismiss(getActivity());
                                    }
                                }
                            }
                    );
                }
            }
        });

        // The history link takes priority over the hint bubble. The bubble shows only to the owner
        // or when the publish flag is set; otherwise neither is shown.
        if (homeworkList.hasHistory()) {
            noticeView.setVisibility(View.GONE);
            historyText.setVisibility(View.VISIBLE);
            historyText.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    HistoryHomeworkActivity.openHistory(activity, businessId);
                }
            });
        } else if (homeworkList.getGroupInfo() != null && (homeworkList.getGroupInfo().isSelf() || homeworkList.isShowPublishBtFlag())) {
            noticeView.setVisibility(View.VISIBLE);
            final HintTextView hintView = (HintTextView) emptyView.findViewById(R.id.tvEmptyHint);
            // The bubble text uses the owner or the admin string, filled with the member count and
            // the flower count from the list.
            HintAttrBuilder builder = new HintAttrBuilder(getActivity())
                    .setPadding(12, 12)
                    .setBg(android.support.v4.content.ContextCompat.getColor(activity, R.color.main_orange), 10)
                    .setHintLocation(0.8f)
                    .setStyleAdapter(new BottomMultiStyleAdapter())
                    .setWidth(DisplayUtil.dpToPx(198.0f, activity))
                    .setHint(R.drawable.icon_homework_add_hint)
                    .setText(activity.getString(homeworkList.getGroupInfo().isSelf() ? R.string.homework_assign_notice : R.string.homework_admin_assign_notice, homeworkList.getMemberCn(), homeworkList.getFlowerCn()))
                    .setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white))
                    .setLineSpace(DisplayUtil.dpToPx(2.0f, getContext()));
            builder.build(hintView);
        } else {
            noticeView.setVisibility(View.GONE);
        }

        listView.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        // Does nothing while the fragment has no view.
        if (getView() != null) {
            getView().findViewById(R.id.vgEmpty).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private View createFooterView() {
        // Inflated against the ListView with attach set to false, so it takes list layout params
        // but joins the list only through addFooterView.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_footer_history_homework, listView.getRefreshableView(), false);
        historyView = (TextView) footerView.findViewById(R.id.tvHistory);
        return footerView;
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {

    }

    @Override
    public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {

    }

    @Override
    public void onItemAction(final HomeworkInfo info) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ArrayList<XCEditSheet.EditItem> arrayList = new ArrayList<>();
        arrayList.add(new XCEditSheet.EditItem(0, activity.getString(R.string.orders_share)));
        arrayList.add(new XCEditSheet.EditItem(1, activity.getString(R.string.delete)));
        arrayList.add(new XCEditSheet.EditItem(2, activity.getString(R.string.class_homework_product_list)));
        XCEditSheet.show(activity, null, arrayList, new XCEditSheet.OnItemSelectedListener() {
            @Override
            public void onEditItemSelected(int type) {
                if (type == 0) {
                    ShareBuilder builder = new ShareBuilder(activity);
                    final String shareTitle = activity.getString(R.string.share);
                    cn.obvalia.talk.ui.utils.share.ShareHelper.shareHomework(activity,
                            builder, shareTitle, info, HomeworkFragment.this);
                } else if (1 == type) {
                    SDAlertDlg.show(activity.getString(R.string.homework_delete_tip), activity, new SDAlertDlg.OnDialogClickListener() {
                        @Override
                        public void onDialogClick(boolean confirm) {
                            if (confirm) {
                                // Runs only after the user confirms. On success, removeHomework
                                // updates the loaded list without a refresh; on failure, the error
                                // is shown as a toast.
                                HomeworkApi.deleteHomework(info.getWorkId(), new HomeworkApi.HomeworkCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ToastUtil.show(R.string.delete_suc);
                                        homeworkList.removeHomework(info);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        ToastUtil.show(error);
                                    }
                                });
                            }
                        }
                    }).setConfirmText(activity.getString(R.string.delete));
                } else if (2 == type) {
                    ClassHomeworkProductListActivity.LAUNCHER.launch(activity, businessId);
                }
            }
        });

    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    public void markHomeworkDone(long topicBussId) {
        // Searches every topic of every loaded homework and updates only the first topic whose id
        // matches. Status 1 and the incremented finish count are changed locally, with no reload
        // from the server.
        for (int i = 0; i < homeworkList.getHomeworkCount(); ++i) {
            for (int j = 0; j < homeworkList.getHomework(i).getTopics().size(); ++j) {
                final HomeworkTopic topic = homeworkList.getHomework(i).getTopics().get(j);
                if (topicBussId == topic.getTopicBussId()) {
                    ShareReport.reportEvent(TalkApplication.getInstance(), "Class_Event", "班内完成一次作业");
                    topic.setStatus(1);
                    topic.setFinishCount(topic.getFinishCount() + 1);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
