/*
 * Shows a newly created class with its avatar, number, name and signature. It opens the share
 * panel once on arrival and again from the invite button, and the done button goes straight to the
 * class chat. The group arrives as a Serializable under "group_data", and initData returns false
 * when it is absent. Long-pressing the number copies it to the clipboard. A successful share is
 * reported either from the ShareHelper callback or from the PalFishShareActivity event
 * notification.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.group.GroupSettingsView;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ClipboardHelper;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;

import com.alvevel.reading.R;

public class ClassCreateSuccessActivity extends BaseActivity implements View.OnClickListener,
        ShareHelper.ShareListener, ShareBuilder.ShareCallback {
    private GroupInfo mGroup;
    private TextView doneButton;
    private ImageView avatarView;
    private TextView numberView;
    private TextView nameView;
    private TextView descView;
    private TextView inviteView;

    /**
     * Opens the created-group page by route path with the group under "group"; launchFromData
     * instead builds the intent directly.
     */
    public static void openCreated(Activity activity, GroupInfo group) {
        Params params = new Params();
        params.put("group", group);
        Router.getInstance().open(activity, "/im/group/created", params);
    }

    public static void launchFromData(Context context, Object object) {
        // Any object that is not a GroupInfo is ignored, and nothing starts.
        if (object instanceof GroupInfo) {
            Intent intent = new Intent(context, ClassCreateSuccessActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("group_data", (GroupInfo) object);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        Bundle bundle = getIntent().getExtras();
        // With no extras, mGroup stays null and initData returns false.
        mGroup = null == bundle ? null : (GroupInfo) bundle.get("group_data");
        return mGroup != null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_create_success;
    }

    @Override
    protected void getViews() {
        doneButton = (TextView) findViewById(R.id.tvDone);
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        numberView = (TextView) findViewById(R.id.tvNumber);
        nameView = (TextView) findViewById(R.id.tvName);
        descView = (TextView) findViewById(R.id.tvDesc);
        inviteView = (TextView) findViewById(R.id.tvInvite);
    }

    @Override
    protected void initViews() {
        // 2 dp is converted to pixels and used as the avatar border width, drawn in the divider
        // colour.
        int borderWidth = DisplayUtil.dp2px(2.0f, this);
        AppComponents.getImageLoader().loadImageWithBorder(mGroup.getAvatarUrl(), avatarView, R.drawable.default_avatar,
                getResources().getColor(R.color.color_divider), borderWidth);
        // The leading space is part of the text. The long-press copy below copies the number
        // alone.
        numberView.setText(" " + mGroup.getGroupNumber());
        nameView.setText(" " + mGroup.getGroupName());
        descView.setText(" " + mGroup.getSign());
    }

    @Override
    protected void registerListeners() {
        doneButton.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        this.numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click follows it.
                ClipboardHelper.copyToClipboard(ClassCreateSuccessActivity.this, String.valueOf(mGroup.getGroupNumber()));
                return true;
            }
        });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The share panel opens as soon as the screen is up, through the same call the invite
        // button uses.
        GroupSettingsView groupSettingsView = new GroupSettingsView(this, mGroup);
        groupSettingsView.share(1);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        switch (v.getId()) {
            case R.id.tvDone:
                // Done opens the group chat built from mGroup and then finishes this screen, so
                // pressing back does not return here.
                ChatActivity.launch(this,
                        new ChatItemData(AppComponents.getChatManager().buildChatData(mGroup)));
                finish();
                break;
            case R.id.tvInvite:
                GroupSettingsView groupSettingsView = new GroupSettingsView(this, mGroup);
                groupSettingsView.share(1);
                break;
        }
    }

    @Override
    public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
        if (success) {
            // Uses the same event label as the event-bus path in onEventMainThread.
            ShareReport.reportEvent(this, "Class_Event", "创建成功页面-邀请发送成功");
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {

    }

    @Override
    public void onEventMainThread(EnumValue action) {
        // super runs first so the base activity still handles every event.
        super.onEventMainThread(action);
        // Only ShareSuccess events are reported here; all other events are left to the base class.
        if (action.getType() == PalFishShareActivity.ShareEvent.ShareSuccess) {
            ShareReport.reportEvent(this, "Class_Event", "创建成功页面-邀请发送成功");
        }
    }
}
