/*
 * Shows a group's profile for one dialog id and lets the user join it, or open its chat if already
 * a member. The id arrives as the "dialog_id" extra, sent either by start or through the router
 * path built by openFromContext, and initData must have read it before initViews looks up the
 * cached GroupInfo. bindGroup fills the views from that GroupInfo and runs again when the group
 * manager reports changes or a Join event arrives, so the shared group field follows the latest
 * cache. The action button either opens the chat or runs submitApply, which posts the apply
 * request and turns the result into a chat, a toast or EventBus events.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassControl;
import com.alvevel.reading.classroom.ui.parentcontrol.ApplyClassControlDlg;
import com.alvevel.reading.util.ActivityUtils;

public class GroupApplyActivity extends BaseActivity implements GroupManager.Listener {

    private PictureView avatarView;
    private ImageView vipIcon;
    private TextView groupNameView;
    private TextView groupNameHintView;
    private TextView signView;
    private TextView actionButton;
    private TextView ownerNameView;
    private TextView ownerNameHintView;
    private TextView signHintView;

    /**
     * Non-zero once initData accepts the launch; it is the key for every group manager lookup and
     * for the apply request.
     */
    private long dialogId;
    /**
     * Latest cached copy of the group, null until the manager has one; replaced on each change
     * callback and each Join event.
     */
    private GroupInfo group;

    /**
     * Resolves the hosting Activity from the Context and opens this screen by router path; returns
     * without doing anything when no Activity can be resolved.
     */
    public static void openFromContext(Context context, long dialogId) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null == activity) {
            return;
        }

        // For dialog id 42 the path is /im/group/apply/42.
        Router.getInstance().open(activity, String.format("/im/group/apply/%d", dialogId));
    }

    public static void start(Context activity, long dialogId) {
        Intent intent = new Intent(activity, GroupApplyActivity.class);
        intent.putExtra("dialog_id", dialogId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // A missing extra reads as 0, which is rejected as no valid id.
        dialogId = getIntent().getLongExtra("dialog_id", 0);
        return dialogId != 0;
    }

    @Override
    protected void getViews() {
        avatarView = (PictureView) findViewById(R.id.pvAvatar);
        vipIcon = (ImageView) findViewById(R.id.ivV);
        groupNameView = (TextView) findViewById(R.id.tvGroupName);
        groupNameHintView = (TextView) findViewById(R.id.tvGroupNameHint);
        signView = (TextView) findViewById(R.id.tvSign);
        actionButton = (TextView) findViewById(R.id.tvButton);
        ownerNameView = (TextView) findViewById(R.id.tvOwnerName);
        ownerNameHintView = (TextView) findViewById(R.id.tvOwnerNameHint);
        signHintView = (TextView) findViewById(R.id.tvSignHint);
    }

    @Override
    protected void initViews() {
        // Clickable spans set on the owner name only receive taps when LinkMovementMethod is
        // installed on the view.
        ownerNameView.setMovementMethod(LinkMovementMethod.getInstance());
        // Binds whatever is cached now (bindGroup ignores null), then asks the manager for a fresh
        // profile; onGroupsChanged rebinds when the manager reports changes.
        group = AppComponents.getGroupManager().getGroup(dialogId);
        bindGroup(group);
        AppComponents.getGroupManager().fetchGroupProfile(dialogId, true);
        actionButton.setGravity(Gravity.CENTER);
    }

    private void bindGroup(GroupInfo info) {
        // A null group leaves every view as it is, so binding before the profile is cached does
        // nothing.
        if (null == info) {
            return;
        }
        avatarView.setData(info.loadAvatar(this));
        if (info.isVip()) {
            vipIcon.setVisibility(View.VISIBLE);
            vipIcon.setImageResource(R.drawable.icon_v_big);
        } else {
            vipIcon.setVisibility(View.GONE);
        }
        if (null != info.getGroupName()) {
            // Shows the name followed by the member count, e.g. a group named Reading with 12
            // members shows "Reading (12)"; a null name keeps the previous text.
            groupNameView.setText(info.getGroupName() + " (" + info.getMemberCount() + ")");
        }
        signView.setText(info.getSign());
        // Members see an already-joined label worded for a class or a group; others see either a
        // join or an apply label, chosen by isFast.
        if (info.isMember()) {
            if (info.isClassGroup()) {
                actionButton.setText(getString(R.string.im_already_in_class));
            } else {
                actionButton.setText(getString(R.string.im_already_in_group));
            }
        } else {
            if (group.isFast()) {
                actionButton.setText(R.string.im_join_group);
            } else {
                actionButton.setText(getString(R.string.im_apply_join_group));
            }
        }

        // The owner comes from the member cache; if absent or nameless the owner view keeps its
        // previous text.
        final UserInfo owner = AppComponents.getMemberInfoManager().getMember(info.getOwnerUid());
        if (owner != null && !TextUtils.isEmpty(owner.getName())) {
            // The span covers the whole name, from index 0 to its length, and a tap on it opens
            // the owner's user detail page.
            ownerNameView
                    .setText(SpanUtils.applyClickable(0, owner.getName().length(), owner.getName(),
                            getResources().getColor(R.color.text_color_clickable), false,
                            new View.OnClickListener() {
                                @Override
                                @AutoClick
                                public void onClick(View view) {
                                    ClickTracker.reportClick(view);
                                    UserDetailNavigator.openUserDetail(GroupApplyActivity.this, owner);
                                }
                            }));
        }

        // Class groups put the group name in the nav bar and use class wording for the three hint
        // labels; other groups use the invite title and generic group wording.
        if (info.isClassGroup()) {
            mNavBar.setLeftText(info.getGroupName());
            ownerNameHintView.setText(getString(R.string.class_owner_apply));
            signHintView.setText(getString(R.string.class_desc_apply));
            groupNameHintView.setText(getString(R.string.class_name_apply));
        } else {
            mNavBar.setLeftText(getString(R.string.im_group_invite));
            ownerNameHintView.setText(getString(R.string.simple_group_owner_apply));
            signHintView.setText(getString(R.string.simple_group_desc_apply));
            groupNameHintView.setText(getString(R.string.simple_group_name_apply));
        }
    }

    @Override
    protected void registerListeners() {
        // Paired with removeListener in onDestroy.
        AppComponents.getGroupManager().addListener(this);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Taps made before any group data is cached are ignored.
                if (null == group) {
                    return;
                }
                // Members go straight to the chat and this screen closes.
                if (group.isMember()) {
                    openChat();
                    GroupApplyActivity.this.finish();
                } else {
                    // With a class control password set, the apply only goes out from the dialog's
                    // onConfirmed callback; if that never fires, nothing is sent.
                    if (ClassControl.getInstance().hasPassword()) {
                        ApplyClassControlDlg.show(GroupApplyActivity.this, new ApplyClassControlDlg.ConfirmListener() {
                            @Override
                            public void onConfirmed() {
                                submitApply();
                            }
                        });
                    } else {
                        submitApply();
                    }
                }
            }
        });
    }

    private void submitApply() {
        // The loading dialog is dismissed as the first step of the response callback, whatever the
        // outcome.
        LoadingDialog.show(this);

        // The analytics event differs by group kind and, for non-class groups, by whether the
        // current user is a teacher.
        if (group.isClassGroup()) {
            ShareReport.reportEvent(this, "Class_Event", "申请加入班级");
        } else {
            ShareReport.reportEvent(TalkApplication.getInstance(),
                    TalkApplication.isTeacher() ? "group_servicer" : "group_customer",
                    "点击申请加入");
        }

        GroupApi.applyToJoin(this, dialogId, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(GroupApplyActivity.this);
                // Fast-join groups are joined at once: open the chat, mark membership locally,
                // broadcast Join, close. Other groups only get a pending-apply toast and the
                // screen stays open.
                if (task.result.success) {
                    if (group.isFast()) {
                        openChat();
                        group.changeMembership(true);
                        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(GroupInfo.GroupAction.Join));
                        GroupApplyActivity.this.finish();
                    } else {
                        ToastUtil.show(getString(R.string.im_apply_success_prompt));
                    }
                } else {
                    // Every failure broadcasts Join_Fail before the result code is examined.
                    de.greenrobot.event.EventBus.getDefault().post(new EnumValue(GroupInfo.GroupAction.Join_Fail));
                    // Result code 5 opens the chat and closes the screen, the same as a member's
                    // tap; any other code shows the server's error message.
                    if (task.result.code == 5) {
                        openChat();
                        GroupApplyActivity.this.finish();
                    } else if (task.result.code == 7) {
                        ToastUtil.show(task.result.getErrorMessage());
                    } else {
                        ToastUtil.show(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onGroupsChanged() {
        // Re-reads the cached group on each manager change so the button and labels follow
        // membership.
        group = AppComponents.getGroupManager().getGroup(dialogId);
        bindGroup(group);
    }

    private void openChat() {
        // Chat data is built from the group field, so callers need it to be non-null.
        ChatActivity.launch(this, new ChatItemData(AppComponents.getChatManager().createChatData(group)));
    }

    @Override
    public void onEventMainThread(EnumValue message) {
        super.onEventMainThread(message);
        // Only Join events are handled; they re-read the cache and rebind so the button can switch
        // to the member label.
        if (message.getType() == GroupInfo.GroupAction.Join) {
            group = AppComponents.getGroupManager().getGroup(dialogId);
            bindGroup(group);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops change callbacks once the activity is destroyed.
        AppComponents.getGroupManager().removeListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_apply;
    }
}
