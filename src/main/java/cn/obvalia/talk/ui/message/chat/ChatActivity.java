/*
 * Opens and hosts a chat screen. The static launchers turn a ChatItemData into a ChatItem, send
 * guests to login when the peer is a non-official user, let the service account's chat go to the
 * Meiqia SDK, record router history and build an intent whose extras initData and getViews read.
 * The cached GroupInfo decides whether three tabs (class chat, homework, weekly ranking) show or
 * only the chat page; groupSession, tabsEnabled and the fragments array are shared state that
 * takeFetchedGroup and the Upgrade event change before running initViews again. Bus events and
 * activity results are passed on to the fragment they concern.
 */
package cn.obvalia.talk.ui.message.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatType;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.AudioPermissionAlert;
import cn.obvalia.talk.ui.group.GroupInfoActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.NavigationBar;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.classroom.homework.HomeworkApi;
import com.alvevel.reading.classroom.ui.ClassChatFragment;
import com.alvevel.reading.classroom.ui.WeeklyRankFragment;
import com.alvevel.reading.classroom.ui.homework.HomeworkFragment;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private SimpleViewPagerIndicator tabIndicator;
    private FragmentPagerAdapter pagerAdapter;

    /**
     * Tab titles and fragments share index order: 0 is the class chat, 1 is homework and 2 is the
     * weekly ranking; tabs 1 and 2 read the fragments array, and getViews fills all of it.
     */
    private final String[] tabTitles = new String[3];
    private final Fragment[] fragments = new Fragment[tabTitles.length];
    /**
     * The page to show first, taken from the "first_fragment" intent extra or from a saved state.
     */
    private int initialTab = 0;
    private ClassChatFragment classroomFragment;
    private HomeworkFragment homeworkFragment;
    private WeeklyRankFragment rankingFragment;

    private GroupInfo groupSession;
    private ChatItem chatInfo;
    /**
     * When false the pager shows only the chat page and the tab strip is hidden.
     */
    private boolean tabsEnabled = false;

    /**
     * Returns without doing anything when the item or its data is null, and sends a guest to login
     * instead of opening a chat with a non-official user; buildIntent may return null, for example
     * when Meiqia took the chat, and then nothing more starts.
     */
    public static void launch(Context context, ChatItemData chatItemData) {
        if (chatItemData == null || chatItemData.getData() == null) {
            return;
        }

        if (chatItemData.getData() instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) chatItemData.getData();
            if (userInfo != null && !userInfo.isOfficial()) {
                if (AppComponents.getAccountManager().isGuest()) {
                    LoginActivity.routeToLogin(context);
                    return;
                }
            }
        }

        Intent intent = buildIntent(context, chatItemData);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Runs the same checks as launch without acting on them: LoginActivity.class when a guest
     * would be sent to login, otherwise null.
     */
    public static Class<? extends Activity> resolveTargetClass(ChatItemData chatItemData) {
        if (chatItemData == null || chatItemData.getData() == null) {
            return null;
        }

        if (chatItemData.getData() instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) chatItemData.getData();
            if (userInfo != null && !userInfo.isOfficial()) {
                if (AppComponents.getAccountManager().isGuest()) {
                    return LoginActivity.class;
                }
            }
        }

        return null;
    }

    /**
     * Does not run the guest check or the null-data check that launch does.
     */
    public static Intent createIntent(Context context, ChatItemData chatItemData) {
        return buildIntent(context, chatItemData);
    }

    public static void launchSingleTop(Context context, ChatItemData chatItemData) {
        if (chatItemData == null || chatItemData.getData() == null) {
            return;
        }

        if (chatItemData.getData() instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) chatItemData.getData();
            if (userInfo != null && !userInfo.isOfficial()) {
                if (AppComponents.getAccountManager().isGuest()) {
                    LoginActivity.routeToLogin(context);
                    return;
                }
            }
        }

        Intent intent = buildIntent(context, chatItemData);
        if (intent != null) {
            // setFlags replaces the NEW_TASK flag that buildIntent set, so this intent carries
            // SINGLE_TOP alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Accepts either a UserInfo, which the chat manager maps to its ChatItem, or a ChatItem
     * itself; any other data gives null.
     */
    private static Intent buildIntent(Context context, ChatItemData chatItemData) {
        ChatItem chatItem;
        if (chatItemData.getData() instanceof UserInfo) {
            chatItem = AppComponents.getChatManager().getChatItem(
                    (UserInfo) chatItemData.getData());
        } else if (chatItemData.getData() instanceof ChatItem) {
            chatItem = (ChatItem) chatItemData.getData();
        } else {
            chatItem = null;
        }

        if (chatItem == null) {
            return null;
        }

        // The Meiqia check must come before the history and intent steps, because when it starts
        // its own screen it has already recorded history itself.
        if (tryOpenMeiqia(context, chatItem)) {
            return null;
        }

        if (chatItem.getChatType() == ChatType.kSingleChat) {
            // The route history entry uses a single or group path, picked by the chat type, with
            // the chat id in it.
            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(), String.format("/im/chat/single/%d", chatItem.getId())));
        } else {
            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(), String.format("/im/chat/group/%d", chatItem.getId())));
        }

        Intent intent = new Intent(context, ChatActivity.class);
        ShareReport.reportEvent(context, "Msg_Chat", "页面进入");
        if (chatItem.getId() == 4) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "podcast_recommend", "点击精选播客（点击精选播客这条消息）");
        }

        // The start tab is only passed for class groups; other chats read the default of 0 in
        // initData.
        if (AppComponents.getGroupManager().getGroup(chatItem.getId()).isClassGroup()) {
            ShareReport.reportEvent(context, "Class_Event", "页面进入");
            intent.putExtra("first_fragment", chatItemData.getType());
        }

        intent.putExtra("chat_info", chatItem);
        // The item's enabled flag becomes show_history and its selected flag becomes confirm;
        // getViews reads both back for the chat fragment.
        intent.putExtra("show_history", chatItemData.isEnabled());
        intent.putExtra("confirm", chatItemData.isSelected());
        if (chatItemData.getShareInfo() != null) {
            intent.putExtra("content", chatItemData.getShareInfo());
        }
        // NEW_TASK lets launch start the activity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Acts only when the "mei_qia_started" pref is true and the chat id equals the app id. It then
     * starts the intent built through MQIntentBuilder with the user's name, avatar and uid, records a
     * single-chat history entry, and returns true so no ChatActivity intent is built.
     */
    private static boolean tryOpenMeiqia(Context context, ChatItem chatInfo) {
        if (!AppComponents.getPrefs().getBoolean("mei_qia_started", false)) {
            return false;
        }

        if (chatInfo != null && TalkApplication.getInstance().getServiceAccountId() == chatInfo.getId()) {
            AccountManager accountManager = AppComponents.getAccountManager();

            // 设置顾客的信息
            HashMap<String, String> sysInfoMap = new HashMap<>();
            sysInfoMap.put("name", accountManager.getUserName());
            sysInfoMap.put("avatar", accountManager.getAvatar());
            sysInfoMap.put("server_id", Long.toString(TalkApplication.getInstance().getServiceAccountId()));

            Intent intent = new MQIntentBuilder(context).setCustomizedId(Long.toString(accountManager.getUid())).setClientInfo(sysInfoMap).build();
            context.startActivity(intent);
            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(), String.format("/im/chat/single/%d", chatInfo.getId())));
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check for destruction comes after super.onCreate, so a destroyed activity never
        // touches viewPager.
        if (isDestroy()){
            return;
        }
        // Only a recreated activity has a saved tab; a fresh one takes its tab from initData and
        // initViews.
        if (savedInstanceState != null) {
            initialTab = savedInstanceState.getInt("first_fragment", initialTab);
            viewPager.setCurrentItem(initialTab, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page being viewed under the same key the intent uses, and onCreate reads it
        // back.
        outState.putInt("first_fragment", viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        outState.putInt("first_fragment", initialTab);
    }

    @Override
    protected boolean initData() {
        Serializable object = getIntent().getSerializableExtra("chat_info");
        // Without a ChatItem extra initData returns false.
        if (object instanceof ChatItem) {
            chatInfo = (ChatItem) object;
        } else {
            return false;
        }
        initialTab = getIntent().getIntExtra("first_fragment", 0);

        groupSession = AppComponents.getGroupManager().getGroup(chatInfo.getId());
        // A group chat fetches its group by the chat's id, which an uncached group lacks.
        long dialogId = chatInfo.getChatType() == ChatType.kGroupChat ? chatInfo.getId() : groupSession.getDialogId();
        // takeFetchedGroup runs once the member fetch is done and replaces groupSession if the
        // cached group was a placeholder.
        AppComponents.getGroupManager().fetchGroupMembers(dialogId, this::takeFetchedGroup);
        tabsEnabled = groupSession.isClassGroup();

        tabTitles[0] = getString(R.string.class_group_chat);
        tabTitles[1] = getString(R.string.class_homework);
        tabTitles[2] = getString(R.string.my_ranking_list);

        // The chat is marked current only when the chat page opens first; onPageSelected marks it
        // when the user reaches page 0 later.
        if (initialTab == 0) {
            AppComponents.getChatManager().setCurrentChat(chatInfo);
        }

        return true;
    }

    @Override
    protected void getViews() {
        tabIndicator = (SimpleViewPagerIndicator) findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = (ViewPagerFixed) findViewById(R.id.id_stickynavlayout_viewpager);

        ShareItem item = (ShareItem) getIntent().getSerializableExtra("content");
        boolean confirm = getIntent().getBooleanExtra("confirm", false);
        boolean showHistory = getIntent().getBooleanExtra("show_history", true);
        // The chat fragment gets the shared item and the confirm and history flags from the
        // intent, while the homework and ranking fragments only get the group's dialog id.
        classroomFragment = ClassChatFragment.newInstance(chatInfo, item, confirm, showHistory);
        homeworkFragment = HomeworkFragment.newInstance(groupSession.getDialogId());
        rankingFragment = WeeklyRankFragment.newInstance(groupSession.getDialogId());

        fragments[0] = classroomFragment;
        fragments[1] = homeworkFragment;
        fragments[2] = rankingFragment;
    }

    @Override
    protected void initViews() {
        // The group-info icon needs a cached group whose id matches this chat and a user who is a
        // member; when the ids differ, the group profile is fetched.
        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            if (groupSession.getDialogId() == chatInfo.getId()) {
                if (groupSession.isMember()) {
                    mNavBar.setRightImageResource(R.drawable.icon_group_info);
                }
            } else {
                AppComponents.getGroupManager().fetchGroupProfile(chatInfo.getId(), true);
            }
        }

        tabIndicator.setVisibility(View.VISIBLE);
        tabIndicator.setTitles(tabTitles, 18);
        tabIndicator.setIndicatorColor(getResources().getColor(R.color.main_blue));
        tabIndicator.setEnableTabDivider(false);
        tabIndicator.setEnableDivider(true);
        tabIndicator.setEnableMiddleDivider(true);

        // A class group shows the group name above its tabs; any other chat shows its own title
        // and hides the tab strip.
        if (tabsEnabled) {
            mNavBar.setLeftText(groupSession.getGroupName());
        } else {
            mNavBar.setLeftText(chatInfo.getTitle(this));
            tabIndicator.setVisibility(View.GONE);
        }

        // A new adapter is built on every initViews run, so a later run picks up the current
        // tabsEnabled and the current fragments.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // With tabs off there is a single page, and getItem maps every index to the chat
                // fragment.
                return tabsEnabled ? tabTitles.length : 1;
            }

            @Override
            public Fragment getItem(int i) {
                return tabsEnabled ? fragments[i] : fragments[0];
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Moving the pager to initialTab comes after setAdapter so the adapter's page count
        // applies.
        viewPager.setCurrentItem(initialTab, true);

        loadClassroomStatus();

        if (shouldShowClassInfoBadge()) {
            mNavBar.setRightBadgeVisible(true);
        }
    }

    /**
     * A chat opened before its group was cached (by route or from a push) holds an empty group:
     * once fetched, the group replaces it, with its tabs and pages for its id.
     */
    private void takeFetchedGroup() {
        GroupInfo fetched = AppComponents.getGroupManager().getGroup(chatInfo.getId());
        // Requiring a mismatched held group and a matching fetched group makes this a no-op for a
        // group that is already real, or after the activity is gone.
        if (!isDestroy() && groupSession.getDialogId() != chatInfo.getId() && fetched.getDialogId() == chatInfo.getId()) {
            groupSession = fetched;
            tabsEnabled = groupSession.isClassGroup();
            // New homework and ranking fragments are built because the old ones were made with the
            // placeholder's dialog id.
            fragments[1] = homeworkFragment = HomeworkFragment.newInstance(groupSession.getDialogId());
            fragments[2] = rankingFragment = WeeklyRankFragment.newInstance(groupSession.getDialogId());
            initViews();
        }
    }

    /**
     * Only class groups log tab taps, and only for the homework tab (1) and the ranking tab (2).
     */
    private void logTabClick(int position) {
        if (!groupSession.isClassGroup()) {
            return;
        }

        if (position == 1) {
            ShareReport.reportEvent(this, "Class_Event", "TAB作业-01点击进入");
        } else if (position == 2) {
            ShareReport.reportEvent(this, "Class_Event", "TAB排行榜-01点击进入");
        }
    }

    @Override
    protected void registerListeners() {
        tabIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps beyond the adapter's page count do nothing; for example, with tabs off the
                // count is 1, so taps on tabs 1 and 2 are ignored.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                    logTabClick(position);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page refreshes when selected: page 0 makes this the current chat, page 1
                // refreshes the homework list and page 2 reloads the ranking.
                if (position == 0) {
                    AppComponents.getChatManager().setCurrentChat(chatInfo);
                }

                if (position == 1) {
                    homeworkFragment.refreshList();
                } else if (position == 2) {
                    rankingFragment.reload();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the swipe offset as it happens, not only the final page.
                tabIndicator.setScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing audio-permission alert and only leaves the screen when no
        // alert was closed.
        if (AudioPermissionAlert.dismissIfShown(this)) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onEventMainThread(EnumValue ev) {
        super.onEventMainThread(ev);
        if (ChatEvent.kMessageStatusUpdate == ev.getType()) {
            classroomFragment.refreshMessages();
        } else if (ImageSelectSource.kMessageImageSelected == ev.getType()
                && ClassChatFragment.lastOpenMillis == classroomFragment.getCreatedMillis()) {
            ArrayList<String> pics = (ArrayList<String>) ev.getValue();
            if (pics != null && pics.size() > 0) {
                for (String pic : pics) {
                    classroomFragment.getChatSession().sendLocalPicture(pic, 1);
                }
            }
        } else if (ChatEvent.kMessageAtMember == ev.getType()) {
            if (ev.getValue() instanceof UserInfo) {
                classroomFragment.insertMention((UserInfo) ev.getValue(), true);
            }
        } else if (ChatEvent.kMessageTranslation == ev.getType()) {
            classroomFragment.getMessageList().refresh();
        } else if (ev.getType() == ProductManager.ProductEvent.ProductPublishFinish) {
            ProductManager.ProductEventPayload payload = (ProductManager.ProductEventPayload) ev.getValue();
            homeworkFragment.markHomeworkDone(payload.bookId);
            loadClassroomStatus();
        } else if (ev.getType() == GroupInfo.GroupAction.Upgrade) {
            ShareReport.reportEvent(this, "Class_Event", "布置作业成功");
            tabsEnabled = true;
            initViews();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // The group-info screen opens only for group chats; the badge is cleared on the first tap
        // when it is showing.
        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            GroupInfoActivity.openFromGroup(this, groupSession);
        }
        if (shouldShowClassInfoBadge()) {
            markClassInfoClicked();
            mNavBar.setRightBadgeVisible(false);
        }
    }

    public void markClassInfoClicked() {
        // Once this flag is stored, shouldShowClassInfoBadge returns false from then on.
        AppComponents.getPrefs().edit().putBoolean("clickclassinfo", true).apply();
    }

    public boolean shouldShowClassInfoBadge() {
        // The badge shows only for a group where isSelf holds and until the class-info button has
        // been tapped once.
        return groupSession.isSelf() && !AppComponents.getPrefs().getBoolean("clickclassinfo", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 1001 returns the member that AtMemberListActivity put under
        // "selected_member_info", which is then inserted as a mention; result 1000 goes back to
        // the chat page and shows pending rewards once the experience fetch reports.
        if (chatInfo.getChatType() == ChatType.kGroupChat && 1001 == requestCode) {
            UserInfo userInfo = (UserInfo) data.getSerializableExtra("selected_member_info");
            classroomFragment.insertMention(userInfo, false);
        } else if (1000 == requestCode) {
            viewPager.setCurrentItem(0);
            AchievementManager.getInstance().fetchExp(new AchievementManager.DeltaListener() {
                @Override
                public void onDelta(int delta) {
                    AchievementManager.getInstance().showPendingRewards(ChatActivity.this);
                }
            });
        }
    }

    public NavigationBar getNavBar() {
        return mNavBar;
    }


    /**
     * Asks the server whether the user has finished this group's homework: a status of 1 hides the
     * red point, and any other status, for example 0, puts it on tab 1.
     */
    private void loadClassroomStatus() {
        HomeworkApi.getUserFinishStatus(groupSession.getDialogId(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Failed requests leave the red point as it was.
                if (task.result.success) {
                    int status = task.result.data
                            .optJSONObject("ent")
                            .optInt("status");

                    if (status == 1) {
                        setRedPointVisible(false);
                    } else {
                        setRedPointVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Point position 1 is the homework tab; -1 is what hiding sends.
     */
    private void setRedPointVisible(boolean visible) {
        if (visible) {
            tabIndicator.setRedPointPosition(1);
        } else {
            tabIndicator.setRedPointPosition(-1);
        }
    }

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat;
    }
}
