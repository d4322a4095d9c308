/*
 * Builds and drives the group settings footer. It inflates the layout, finds its controls and
 * picks labels and click wiring by two tests: class group or plain group, and owner or member.
 * updateGroup must be called with current group info to fill the texts, counts and switches. The
 * host activity must forward onActivityResult so the avatar chain (pick, compress, crop, upload)
 * can finish. Server actions go through GroupApi and update local state only on success. Dismiss,
 * quit and upgrade also post an EnumValue event on EventBus and finish the activity.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient.FormFile;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.cydevex.util.image.DrawableLoader;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.MessageType;
import cn.weldalor.group.GroupChatItem;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.utils.ClipboardHelper;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.manager.GroupAdminItemsView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingsView implements View.OnClickListener,
        GroupManager.GroupInfoCallback {

    /**
     * Source of strings and resources, the launcher for other screens and result requests, and the
     * screen that is finished after dismiss, quit or upgrade.
     */
    private final Activity activity;
    /**
     * Replaced on each updateGroup. Callbacks and click handlers read this field when they run,
     * not the value at construction.
     */
    private GroupInfo groupInfo;

    private LinearLayout groupNameLayout;
    private TextView signView;
    private RelativeLayout groupSignLayout;
    private TextView nameView;

    private TextView quitButton;
    private RadioButton muteSwitch;
    private RadioButton needCheckSwitch;
    private TextView memberCountView;
    private ImageView changeSignView, changeNameView;

    private RelativeLayout upgradeLayout;
    private GroupAdminItemsView adminItemsView;
    private LinearLayout groupIconLayout;
    private ImageView changeIconView;
    private PictureView avatarView;
    private TextView checkNameView;
    private TextView groupIdView;
    private TextView inviteView;

    private TextView groupNameView;
    private TextView iconNameView;
    private TextView groupSignView;
    private TextView groupIdNameView;
    private TextView totalFlowerView;
    private TextView flowerRuleView;

    private ShareBuilder shareHelper;

    /**
     * avatarFile receives the compressed pick. clippedFile is where the crop screen writes its
     * output, and it is the file that gets uploaded. Both are derived from the same avatar path.
     */
    private final File avatarFile, clippedFile;
    private final View footerView;
    /**
     * These codes let onActivityResult tell a picture-pick result from a crop result.
     */
    private final int requestCodePick = 1000, requestCodeClip = 1001;
    /**
     * Timestamped copy of the compressed image, used as the crop source. It is deleted before each
     * new crop and by deletePictureFile.
     */
    private File pictureFile;

    private ViewGroup searchSettingLayout;
    private RadioButton searchSettingSwitch;

    public GroupSettingsView(Activity activity, GroupInfo groupInfo) {
        this.activity = activity;
        this.avatarFile = new File(AppComponents.getPathManager().getAvatarPath());
        this.clippedFile = new File(AppComponents.getPathManager().getAvatarPath() + ".clipped");
        this.footerView = LayoutInflater.from(activity).inflate(R.layout.view_group_member_footer, null);
        // Tagging the footer with this object lets code that holds only the view get the settings
        // object back through getTag.
        this.footerView.setTag(this);

        this.groupInfo = groupInfo;

        // initViews must run first, because initFooter uses every field it assigns.
        initViews();
        initFooter();
    }

    private void initViews() {
        shareHelper = new ShareBuilder(activity);
        groupNameLayout = (LinearLayout) footerView.findViewById(R.id.vgGroupName);
        signView = (TextView) footerView.findViewById(R.id.tvSign);
        groupSignLayout = (RelativeLayout) footerView.findViewById(R.id.vgGroupSign);
        nameView = (TextView) footerView.findViewById(R.id.tvName);
        quitButton = (TextView) footerView.findViewById(R.id.btnQuite);
        muteSwitch = (RadioButton) footerView.findViewById(R.id.imvMute);
        needCheckSwitch = (RadioButton) footerView.findViewById(R.id.imvNeedCheck);
        memberCountView = (TextView) footerView.findViewById(R.id.tvGroupMembers);
        changeSignView = (ImageView) footerView.findViewById(R.id.imvChangeSign);
        changeNameView = (ImageView) footerView.findViewById(R.id.imvChangeName);
        adminItemsView = (GroupAdminItemsView) footerView.findViewById(R.id.vgGroupManagerSetting);
        groupIconLayout = (LinearLayout) footerView.findViewById(R.id.vgGroupIcon);
        changeIconView = (ImageView) footerView.findViewById(R.id.imvChangeIcon);
        avatarView = (PictureView) footerView.findViewById(R.id.pvAvatar);
        checkNameView = (TextView) footerView.findViewById(R.id.tvCheckName);
        inviteView = (TextView) footerView.findViewById(R.id.tvInvite);

        groupNameView = (TextView) footerView.findViewById(R.id.tvGroupName);
        iconNameView = (TextView) footerView.findViewById(R.id.tvIconName);
        groupSignView = (TextView) footerView.findViewById(R.id.tvGroupSign);
        groupIdNameView = (TextView) footerView.findViewById(R.id.tvGroupIdName);

        groupIdView = (TextView) footerView.findViewById(R.id.tvGroupId);

        upgradeLayout = (RelativeLayout) footerView.findViewById(R.id.vgUpgrade);
        flowerRuleView = (TextView) footerView.findViewById(R.id.tvFlowerRule);
        totalFlowerView = (TextView) footerView.findViewById(R.id.tvTotalFlower);

        searchSettingSwitch = (RadioButton) footerView.findViewById(R.id.imvSearchSetting);
        searchSettingLayout = (ViewGroup) footerView.findViewById(R.id.vgSearchSetting);
    }

    /**
     * Runs once from the constructor. Its label, visibility and listener choices reflect the group
     * as it was passed in; updateGroup does not reapply them.
     */
    private void initFooter() {
        if (groupInfo.isClassGroup()) {
            groupIdNameView.setText(activity.getString(R.string.class_number));
            groupNameView.setText(activity.getString(R.string.class_name));
            iconNameView.setText(activity.getString(R.string.class_input_avatar));
            groupSignView.setText(activity.getString(R.string.class_instruction));
        } else {
            groupIdNameView.setText(activity.getString(R.string.im_group_id));
            groupNameView.setText(activity.getString(R.string.im_group_name));
            iconNameView.setText(activity.getString(R.string.im_group_avatar));
            groupSignView.setText(activity.getString(R.string.im_group_sign));
        }

        // Only the owner sees the edit icons and gets click listeners on the name, sign, icon and
        // upgrade rows. For members this code attaches no listener to those rows.
        if (groupInfo.isSelf()) {
            changeSignView.setVisibility(View.VISIBLE);
            changeNameView.setVisibility(View.VISIBLE);
            changeIconView.setVisibility(View.VISIBLE);
            groupSignLayout.setOnClickListener(this);
            groupNameLayout.setOnClickListener(this);
            groupIconLayout.setOnClickListener(this);
            upgradeLayout.setOnClickListener(this);

            if (groupInfo.isClassGroup()) {
                quitButton.setText(activity.getString(R.string.class_dismiss));
            } else {
                quitButton.setText(activity.getString(R.string.im_group_dismiss));
            }
        } else {
            if (groupInfo.isClassGroup()) {
                quitButton.setText(activity.getString(R.string.class_quit));
            } else {
                quitButton.setText(activity.getString(R.string.im_group_quit));
            }
        }

        // The upgrade row is shown only to the owner of a group that is not yet a class group.
        if (!groupInfo.isClassGroup() && groupInfo.isSelf()) {
            upgradeLayout.setVisibility(View.VISIBLE);
        } else {
            upgradeLayout.setVisibility(View.GONE);
        }

        if (groupInfo.isSelf()) {
            adminItemsView.setVisibility(View.VISIBLE);
        } else {
            adminItemsView.setVisibility(View.GONE);
        }

        muteSwitch.setOnClickListener(this);
        searchSettingSwitch.setOnClickListener(this);
        needCheckSwitch.setOnClickListener(this);
        memberCountView.setOnClickListener(this);
        inviteView.setOnClickListener(this);

        // Ownership is checked at click time against the current groupInfo, so the owner gets the
        // dismiss prompt and others get the quit prompt.
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (groupInfo.isSelf()) {
                    showDismissDialog();
                } else {
                    showQuitDialog();
                }
            }
        });

        // A long press copies whatever group number is shown. Returning true consumes the event.
        groupIdView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardHelper.copyToClipboard(activity, groupIdView.getText());
                return true;
            }
        });

        // The search setting appears only for a class group's owner. Its switch state is set here
        // so it is correct before the first updateGroup.
        if (groupInfo.isClassGroup() && groupInfo.isSelf()) {
            searchSettingLayout.setVisibility(View.VISIBLE);
            refreshSearchSetting();
        } else {
            searchSettingLayout.setVisibility(View.GONE);
        }

        flowerRuleView.setOnClickListener(this);

        // The result arrives in onClassRank and fills the total flower count.
        GroupManager.getInstance().fetchHomeworkClassRank(groupInfo.getDialogId(), this);
    }

    /**
     * Makes the admin items visible regardless of the owner check in initFooter, then hands over
     * the users and the click listener.
     */
    public void setAdminItems(List<UserInfo> userInfos, GroupAdminItemsView.ItemClickListener listener) {
        adminItemsView.setVisibility(View.VISIBLE);
        adminItemsView.setData(userInfos);
        adminItemsView.setOnItemClick(listener);
    }

    @Override
    public void onClassRank(ScoreInfo mScoreInfo) {
        if (mScoreInfo != null) {
            totalFlowerView.setText(String.valueOf(mScoreInfo.getScore()));
        }
    }

    /**
     * The switch reads as checked when the shadow is not disabled.
     */
    private void refreshSearchSetting() {
        if (groupInfo.isShadowDisabled()) {
            searchSettingSwitch.setChecked(false);
        } else {
            searchSettingSwitch.setChecked(true);
        }
    }

    /**
     * After the user confirms, the group is dismissed on the server. On success, membership is
     * cleared locally, the chat session is removed if one exists, the screen finishes and a
     * Dismiss event carrying the group is posted. On failure, the reason is shown as a toast.
     */
    private void showDismissDialog() {
        SDAlertDlg.show(activity.getString(R.string.group_dismiss_prompt), activity, new SDAlertDlg.ConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    ShareReport.reportEvent(TalkApplication.getInstance(), "Class_Event", "确定解散班级");
                    GroupApi.dismissGroup(groupInfo, new GroupApi.DismissCallback() {
                        @Override
                        public void onSuccess() {
                            AppComponents.getGroupManager().setGroupMembership(groupInfo.getDialogId(), false);
                            ChatItem groupSession = AppComponents.getChatManager()
                                    .findChat(new GroupChatItem(groupInfo));
                            if (groupSession != null) {
                                AppComponents.getChatManager().removeChat(groupSession);
                            }
                            activity.finish();
                            cn.cydevex.EnumValue diss = new cn.cydevex.EnumValue(GroupInfo.GroupAction.Dismiss);
                            diss.setValue(groupInfo);
                            EventBus.getDefault().post(diss);
                        }

                        @Override
                        public void onFailure(String reason) {
                            ToastUtil.show(reason);
                        }
                    });
                }
            }
        });
    }

    private void showUpgradeDialog() {
        SDAlertDlg.show(activity.getString(R.string.group_upgrade_prompt), activity, new SDAlertDlg.ConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    ShareReport.reportEvent(TalkApplication.getInstance(), "Class_Event", "确定升级群为班级");
                    GroupApi.upgradeClass(groupInfo, new GroupApi.ClassUpgradeCallback() {
                        @Override
                        public void onSuccess() {
                            // The local group gets type 1 before the Upgrade event is posted, so
                            // subscribers receive the updated object.
                            groupInfo.setGType(1);
                            cn.cydevex.EnumValue diss = new cn.cydevex.EnumValue(GroupInfo.GroupAction.Upgrade);
                            diss.setValue(groupInfo);
                            EventBus.getDefault().post(diss);
                            activity.finish();
                        }

                        @Override
                        public void onFailure(String reason) {
                            ToastUtil.show(reason);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as dismiss, but it calls exitGroup, reports no analytics event and posts a Quit
     * event.
     */
    private void showQuitDialog() {
        SDAlertDlg.show(activity.getString(R.string.group_quit_prompt), activity, new SDAlertDlg.ConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    GroupApi.exitGroup(groupInfo, new GroupApi.DismissCallback() {
                        @Override
                        public void onSuccess() {
                            AppComponents.getGroupManager().setGroupMembership(groupInfo.getDialogId(), false);
                            ChatItem groupSession = AppComponents.getChatManager()
                                    .findChat(new GroupChatItem(groupInfo));
                            if (groupSession != null) {
                                AppComponents.getChatManager().removeChat(groupSession);
                            }
                            activity.finish();
                            cn.cydevex.EnumValue diss = new cn.cydevex.EnumValue(GroupInfo.GroupAction.Quit);
                            diss.setValue(groupInfo);
                            EventBus.getDefault().post(diss);
                        }

                        @Override
                        public void onFailure(String reason) {
                            ToastUtil.show(reason);
                        }
                    });
                }
            }
        });
    }

    /**
     * A toggle's success callback sets one of these flags. The next updateGroup consumes one flag,
     * refreshes only that switch and skips the full rebind. If both flags are set, mute is handled
     * first and need-check on the following call.
     */
    private boolean muteRefreshPending = false, needCheckRefreshPending = false;

    /**
     * Takes the latest group and, unless a pending toggle refresh claims this call, rebinds the
     * number, name, sign, avatar, member-count label, invite visibility and all three switches.
     */
    public void updateGroup(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;

        if (muteRefreshPending) {
            muteRefreshPending = false;
            refreshMuteSwitch();
            return;
        }
        if (needCheckRefreshPending) {
            needCheckRefreshPending = false;
            refreshNeedCheck();
            return;
        }

        groupIdView.setText(this.groupInfo.getGroupNumber());
        nameView.setText(this.groupInfo.getGroupName());
        signView.setText(this.groupInfo.getSign());
        avatarView.setData(groupInfo.loadAvatar(activity));

        String nameStr = "";
        // The owner sees the fast-join row and a manage-style member label. Others see a
        // view-style label. The wording differs again for class groups.
        if (this.groupInfo.isSelf()) {
            footerView.findViewById(R.id.vgCheck).setVisibility(View.VISIBLE);
            if (this.groupInfo.isClassGroup()) {
                checkNameView.setText(activity.getString(R.string.class_group_fast_join_in));
                nameStr = activity.getString(R.string.class_member_manage, groupInfo.getMemberCount());
            } else {
                checkNameView.setText(activity.getString(R.string.im_group_fast_join_in));
                nameStr = activity.getString(R.string.im_group_member_manage, groupInfo.getMemberCount());
            }
        } else {
            footerView.findViewById(R.id.vgCheck).setVisibility(View.GONE);
            if (this.groupInfo.isClassGroup()) {
                nameStr = activity.getString(R.string.class_member_check, groupInfo.getMemberCount());
            } else {
                nameStr = activity.getString(R.string.im_group_member_all, groupInfo.getMemberCount());
            }
        }
        // The colour and bold spans run from the start to one character before the first
        // occurrence of the member count. For example, "Members 25" with count 25 gives index 8,
        // so characters 0 to 7 ("Members") are styled and " 25" stays plain.
        SpannableString sp = new SpannableString(nameStr);
        int endIndex = nameStr.indexOf(String.valueOf(groupInfo.getMemberCount()));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.text_color_33));
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        sp.setSpan(colorSpan, 0, endIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(styleSpan, 0, endIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        memberCountView.setText(sp);

        if (this.groupInfo.isClassGroup()) {
            inviteView.setVisibility(View.VISIBLE);
        } else {
            inviteView.setVisibility(View.GONE);
        }

        // The switches are refreshed after the texts so all three match the new group info.
        refreshSearchSetting();

        refreshMuteSwitch();
        refreshNeedCheck();
    }

    /**
     * The need-check switch is checked when the group is not fast-join.
     */
    private void refreshNeedCheck() {
        if (groupInfo.isFast()) {
            needCheckSwitch.setChecked(false);
        } else {
            needCheckSwitch.setChecked(true);
        }
    }

    /**
     * The mute switch is checked when the group is quiet.
     */
    private void refreshMuteSwitch() {
        if (groupInfo.isQuiet()) {
            muteSwitch.setChecked(true);
        } else {
            muteSwitch.setChecked(false);
        }
    }

    public View getFooterView() {
        return footerView;
    }

    /**
     * Removes the temporary crop-source copy if one was made. The field still points at the
     * deleted path afterwards.
     */
    public void deletePictureFile() {
        if (pictureFile != null && pictureFile.exists()) {
            pictureFile.delete();
        }
    }

    public void hideGroupIconView() {
        groupIconLayout.setVisibility(View.GONE);
    }

    /**
     * Type 1 uses the class share title and content. Any other type uses the generic group title
     * with an invite text built from the current user's nickname. Both link to the same class
     * share URL, filled with the account id and the dialog id. The share sheet opens only after
     * the group avatar bitmap loads; if loading fails, nothing is shown.
     */
    public void share(int shareType) {
        final String title, content, linkUrl, toastTip;
        if (shareType == 1) {
            title = String.format(activity.getString(R.string.class_share_title), groupInfo.getGroupName());
            content = activity.getString(R.string.class_share_content);
            linkUrl = String.format(ShareUrl.kClassShareBaseUrl.getUrl(), AppComponents.getAccountManager().getId(), groupInfo.getDialogId());
            toastTip = activity.getString(R.string.class_invite);
        } else {
            title = activity.getString(R.string.im_share_a_group_to_you);
            content = ShareBuilder.buildInviteText(AppComponents.getAccountManager().getNickname(), groupInfo.getGroupName());
            linkUrl = String.format(ShareUrl.kClassShareBaseUrl.getUrl(), AppComponents.getAccountManager().getId(), groupInfo.getDialogId());
            toastTip = activity.getString(R.string.im_group_share_to_friends);
        }
        AppComponents.getImageLoader().loadBitmapAsync(groupInfo.getAvatarUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bmp, String path) {
                if (success && bmp != null) {
                    shareHelper.setShareInfoFull(title, content, linkUrl, bmp,
                            groupInfo.getAvatarUrl(), false);
                    // A group whose cType is 11 is shared as a check-in group message. Every other
                    // group is shared as a plain group message, with the group info serialized as
                    // JSON.
                    ShareItem shareObject = new ShareItem(groupInfo.getCType() == 11
                            ? MessageType.kShareCheckInGroup : MessageType.kShareGroup,
                            groupInfo.infoToJson().toString());
                    shareHelper.setShareObject(shareObject);
                    shareHelper.show(toastTip, true);
                }
            }
        });
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        // The click is reported before dispatching on the view id.
        ClickTracker.reportClick(v);
        int id = v.getId();
        if (R.id.vgGroupName == id) {
            GroupModifyNameActivity.openByRoute(activity, groupInfo.getDialogId(), groupInfo.getGroupName());
        } else if (R.id.vgGroupSign == id) {
            GroupModifySignActivity.openByRoute(activity, groupInfo.getDialogId(), groupInfo.getSign());
        } else if (R.id.imvNeedCheck == id) {
            toggleNeedCheck();
        } else if (R.id.imvMute == id) {
            toggleMute();
        } else if (R.id.vgGroupIcon == id) {
            // Hides the keyboard, then opens a single-picture picker without a camera entry. The
            // result comes back in onActivityResult under requestCodePick.
            DisplayUtil.hideSoftInput(activity);
            PictureSelectOption option = new PictureSelectOption();
            option.maxCount = 1;
            option.showCameraEntry = false;
            SelectLocalPicturesActivity.launch(activity, option, requestCodePick);
        } else if (R.id.tvGroupMembers == id) {
            GroupMemberActivity.openByRoute(activity, groupInfo);
        } else if (R.id.tvInvite == id) {
            if (groupInfo.isClassGroup()) {
                ShareReport.reportEvent(activity, "Class_Event", "班级详情页-点击邀请同学");
            }
            // The invite always shares as type 1. The analytics event is sent only for class
            // groups, though the invite row is shown only for them.
            share(1);
        } else if (R.id.vgUpgrade == id) {
            showUpgradeDialog();
        } else if (R.id.imvSearchSetting == id) {
            // The local flag is flipped only after the server confirms. If the group currently
            // reports the shadow disabled, it is set to 1, otherwise to 0, and then the switch is
            // redrawn.
            GroupApi.setActiveShadow(groupInfo, new GroupApi.ActiveShadowCallback() {
                @Override
                public void onSuccess() {
                    groupInfo.setActiveShadow(groupInfo.isShadowDisabled() ? 1 : 0);
                    refreshSearchSetting();
                }

                @Override
                public void onFailure(String reason) {
                    ToastUtil.showError(reason);
                }
            });
        } else if (R.id.tvFlowerRule == id) {
            WebViewActivity.open(activity, WebPage.kGroupRules.getUrl());
        }
    }

    /**
     * On success, this sets the pending flag and tells the group manager to store the inverted
     * fast value. The switch itself is redrawn when updateGroup consumes the flag. On failure, the
     * reason is shown as a toast.
     */
    private void toggleNeedCheck() {
        GroupApi.setFast(groupInfo, new GroupApi.GenericCallback() {
            @Override
            public void onSuccess() {
                needCheckRefreshPending = true;
                AppComponents.getGroupManager().setGroupFast(groupInfo.getDialogId(),
                        !groupInfo.isFast());
            }

            @Override
            public void onFailure(String reason) {
                ToastUtil.show(reason);
            }
        });
    }

    private void toggleMute() {
        // The analytics event is sent only when muting is being turned on, meaning the group is
        // not quiet yet. The event category depends on whether the user is a teacher.
        if (!groupInfo.isQuiet()) {
            ShareReport.reportEvent(TalkApplication.getInstance(), TalkApplication.isTeacher()
                    ? "group_servicer" : "group_customer", "消息免打扰开启");
        }
        GroupApi.setQuiet(groupInfo, new GroupApi.GenericCallback() {
            @Override
            public void onSuccess() {
                muteRefreshPending = true;
                AppComponents.getGroupManager().setGroupQuiet(groupInfo.getDialogId(), !groupInfo.isQuiet());
            }

            @Override
            public void onFailure(String reason) {
                ToastUtil.show(reason);
            }
        });
    }

    /**
     * Compresses the picked file into avatarFile with a limit of 800 and starts the crop. If
     * compression fails, it stops; compressFile has already shown the error.
     */
    private void setPicturePath(String path) {
        File orig = new File(path);
        if (!compressFile(orig, avatarFile)) {
            return;
        }
        cropImage(avatarFile);
    }

    /**
     * Deletes the previous crop source and clipped output, then copies the image to a new
     * timestamped file so each crop starts from a distinct source. The crop is 800 by 800, written
     * as JPEG into clippedFile, and its result returns under requestCodeClip.
     */
    private void cropImage(File orig) {
        if (pictureFile != null) {
            pictureFile.delete();
        }
        if (clippedFile != null) {
            clippedFile.delete();
        }
        pictureFile = new File(orig.getPath() + "." + System.currentTimeMillis());
        StreamFiles.copy(orig, pictureFile);
        com.android.camera.CropImageIntentBuilder intentBuilder = new com.android.camera.CropImageIntentBuilder(800, 800, Uri.fromFile(clippedFile));
        intentBuilder.setOutlineColor(activity.getResources().getColor(R.color.main_blue));
        intentBuilder.setOutputFormat(Bitmap.CompressFormat.JPEG.toString());
        intentBuilder.setSourceImage(Uri.fromFile(pictureFile));
        Intent cropImageIntent = intentBuilder.getIntent(activity);
        activity.startActivityForResult(cropImageIntent, requestCodeClip);
    }

    /**
     * Returns false after showing a save-failed error toast, so the caller can stop.
     */
    private boolean compressFile(File from, File to) {
        if (!DrawableLoader.compress(from, to, 800)) {
            ToastUtil.showError(R.string.tips_save_photo_failed);
            return false;
        }
        return true;
    }

    /**
     * Uploads in two steps. First the clipped JPEG is sent to the avatar upload endpoint. Then the
     * same params object is reused: busstype is removed, and the dialog id plus the tiny and
     * origin URIs from the response are added before posting to the group avatar endpoint. The
     * loading dialog closes after the first request either way.
     */
    private void uploadAvatar() {
        LoadingDialog.show(activity);
        ArrayList<FormFile> files = new ArrayList<FormFile>();
        files.add(new FormFile(clippedFile, "data", "image/jpeg"));
        JSONObject params = new JSONObject();
        try {
            params.put("busstype", "palfish_avatar");
        } catch (JSONException e) {
            ToastUtil.show("");
        }
        ApiHelper.sendBatchRequest("/upload/avatar", files, params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    LoadingDialog.dismiss(activity);
                    JSONObject data = task.result.data;
                    try {
                        params.remove("busstype");
                        params.put("dialogid", groupInfo.getDialogId());
                        String tinyUri = data.optJSONObject("tiny").optString("uri");
                        String originUri = data.optJSONObject("origin").optString("uri");
                        params.put("avatar", tinyUri);
                        params.put("origavatar", originUri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiHelper.sendRequest("/im/group/avatar", params, new HttpTask.OnTaskFinishListener() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.success) {
                                // The server's reply is parsed into the local group, so its avatar
                                // data reflects the new picture.
                                groupInfo.parseDetail(task.result.data);
                            } else {
                                ToastUtil.showError(task.result.getErrorMessage());
                            }
                        }
                    });
                } else {
                    LoadingDialog.dismiss(activity);
                    ToastUtil.showError(task.result.getErrorMessage());
                }
            }
        });
    }

    /**
     * The host activity must forward its results here. A pick result uses the first picture in the
     * "pics" list, and a successful crop starts the upload. Other request codes and any result
     * that is not OK are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCodePick == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                List<LocalPictureLoader.PictureInfo> arraylist = (ArrayList<LocalPictureLoader.PictureInfo>)
                        data.getSerializableExtra("pics");
                if (null != arraylist && !arraylist.isEmpty()) {
                    LocalPictureLoader.PictureInfo pictureInfo = arraylist.get(0);
                    setPicturePath(pictureInfo.getPath());
                }
            }
        } else if (requestCodeClip == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                uploadAvatar();
            }
        }
    }
}
