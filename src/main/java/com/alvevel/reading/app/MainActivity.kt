/*
 * Runs the app's main screen: a TabActivity whose five tabs each embed another activity, plus the
 * static entry points that other code uses to open it. onCreate sets up the TabHost and passes the
 * launching intent through handleIntent. Unless that intent asked for logout, it then creates the
 * tabs, selects one from the init_tab extra, registers with EventBus, binds its own tab click
 * handlers, and starts the daily-award and A/B case loads. handleIntent also runs from onNewIntent
 * and removes each extra it acts on, so a request held in the activity's intent is not acted on
 * twice. EventBus events keep the tab red dots in step with NotifyCache and trigger logout, and a
 * static reference to the activity is held from onCreate until onDestroy.
 */
package com.alvevel.reading.app

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.TabActivity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView
import cn.cydevex.EnumValue
import cn.cydevex.route.Router
import cn.cydevex.module.account.AccountStateType
import cn.cydevex.util.DisplayUtil
import cn.cydevex.util.Logger
import cn.cydevex.util.ToastUtil
import cn.obvalia.talk.app.AppComponents
import cn.obvalia.talk.notify.NotifyCache
import cn.obvalia.talk.common.track.ApiHelper
import cn.obvalia.talk.common.track.ClickTracker
import cn.obvalia.talk.ui.base.ActivityEvent
import cn.obvalia.talk.ui.message.MessageActivity
import cn.obvalia.talk.ui.utils.ActivityTypeHelper
import cn.obvalia.talk.ui.utils.AppUpdater
import cn.obvalia.talk.ui.utils.ShareReport
import cn.obvalia.talk.ui.utils.SoundHelper
import com.alvevel.reading.R
import com.alvevel.reading.achievement.data.AchievementManager
import com.alvevel.reading.achievement.data.DailyAward
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity
import com.alvevel.reading.achievement.ui.DailyAwardAlert
import com.alvevel.reading.achievement.ui.ExpOpenBoxView
import com.alvevel.reading.achievement.ui.ExperienceGetAlert
import com.alvevel.reading.app.home.ui.HomeActivity
import com.alvevel.reading.app.landing.ui.LandingActivity
import com.alvevel.reading.book.ui.PictureBookTaskAlert
import com.alvevel.reading.book.vip.ui.VipBookTopicListActivity
import com.alvevel.reading.classroom.ui.ClassDiscoverActivity
import com.alvevel.reading.productaudioplay.model.NotificationController
import com.alvevel.reading.user.profile.SelfProfileManager
import com.alvevel.reading.user.detailpage.ReadUserMeDetailActivity
import com.alvevel.reading.book.data.PictureBookApi
import com.alvevel.reading.book.data.BookInfo
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity
import com.alvevel.reading.app.home.guide.HomeGuideManager
import com.alvevel.reading.util.abtest.AbTestManager
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * The tabs are built with the deprecated TabActivity and LocalActivityManager API, which is why
 * deprecation warnings are suppressed for the whole class.
 */
@Suppress("DEPRECATION")
class MainActivity : TabActivity() {
    /**
     * Assigned in initTabHost. createTab dereferences it with !!, so initTabHost must run before
     * createTabs.
     */
    private var tabHost: TabHost? = null

    /**
     * The indicator views returned by createTab. They stay null until createTabs runs, and the red
     * dots, highlighting and click binding all find their child views through them.
     */
    private var pictureBookTab: View? = null
    private var achievementTab: View? = null
    private var vipTab: View? = null
    private var classTab: View? = null
    private var myTab: View? = null

    private val abTestManager = AbTestManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Publishes this activity through the companion's getInstance. onDestroy clears it again.
        setInstance(this)

        isReady()

        // This must come before handleIntent and selectInitialTab, because every later tab call
        // goes through the TabHost set up here.
        initTabHost()

        // The action is read before handleIntent because handleIntent removes the action extra
        // from this same intent. Reading it afterwards would always give null, and the early
        // return below would never fire.
        val action = intent.getStringExtra(actionKey)

        handleIntent(intent)

        // For logout, handleIntent has already called logout(), which finishes this activity. That
        // is why tabs, EventBus and listeners are skipped here.
        if (!action.isNullOrEmpty() && action == logoutAction) {
            return
        }

        // Tabs are created and one is selected before bindTabClicks runs, so the initial
        // performClick still reaches the tab widget's own click handling.
        selectInitialTab()

        // The check avoids registering twice. Registration is matched by the unregister in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        bindTabClicks()

        // The daily awards are fetched on every creation of this activity. A fetch error is
        // ignored, so no alert is shown.
        AchievementManager.getInstance()
                .fetchDailyAwards(object : AchievementManager.DailyAwardListCallback {
                    override fun onSuccess(dailyAwards: ArrayList<DailyAward>, selectId: Int) {
                        // The alert opens only when selectId is a valid index into the list. For
                        // example, with three awards only 0, 1 and 2 pass, while -1 or 3 show
                        // nothing.
                        if (dailyAwards.isNotEmpty() && selectId >= 0 && selectId < dailyAwards.size) {
                            ShareReport.reportEvent(this@MainActivity, "Main_Page", "签到弹框弹出")
                            DailyAwardAlert.show(this@MainActivity, dailyAwards, selectId,
                                    object : DailyAwardAlert.OnConfirmListener {
                                        override fun onConfirm(bChooseEveryDay: Boolean) {
                                            // When the user confirms without the every-day choice,
                                            // nothing is requested.
                                            if (bChooseEveryDay) {
                                                //我要每天都有
                                                AchievementManager.getInstance().getDailyAward(object : AchievementManager.DailyAwardGetCallback {
                                                    override fun onSuccess(dailyAward: DailyAward) {
                                                        ShareReport.reportEvent(this@MainActivity, "Main_Page", "签到成功")
                                                        when(dailyAward.awardType) {
                                                            DailyAward.AwardType.Shell -> {
                                                                //贝壳
                                                                ExperienceGetAlert.show(this@MainActivity, dailyAward.count.toLong(), "",false, false,
                                                                        "升级VIP 智能纠音")
                                                                // The award is added to the cached exp info on this
                                                                // side. For example, remain 40 and total 100 with
                                                                // count 5 become 45 and 105. The change event then
                                                                // carries that same object to subscribers.
                                                                val expInfo = AchievementManager.getInstance().expInfo
                                                                expInfo.remain += dailyAward.count
                                                                expInfo.total += dailyAward.count

                                                                val info = EnumValue(AchievementManager.ExpEventType.ExpChanged)
                                                                info.setValue(expInfo)
                                                                EventBus.getDefault().post(info)
                                                            }
                                                            DailyAward.AwardType.Box -> {
                                                                //阅读盒子
                                                                if (ExpOpenBoxView.isShowing(this@MainActivity)) return
                                                                val view = ExpOpenBoxView.create(this@MainActivity, 1)
                                                                        ?: return
                                                                view.setOnBoxClickListener(object : ExpOpenBoxView.OnBoxClickListener {
                                                                    override fun onBoxOpen() {
                                                                        // Box 1 is opened only when the user taps the box.
                                                                        // Success fills the same view with the image and
                                                                        // text, and an error closes the view and shows the
                                                                        // message.
                                                                        AchievementManager.getInstance()
                                                                                .openBox(1, object : AchievementManager.BoxOpenCallback {
                                                                                    override fun onSuccess(imageUrl: String, text: String) {
                                                                                        view.setContent(imageUrl, text)
                                                                                    }

                                                                                    override fun onError(errmsg: String) {
                                                                                        view.dismiss()
                                                                                        ToastUtil.show(errmsg)
                                                                                    }
                                                                                })
                                                                    }
                                                                })
                                                            }
                                                            DailyAward.AwardType.ScoreAuth -> {
                                                                //测评卷
                                                                ExperienceGetAlert.show(this@MainActivity, 0L, "",
                                                                        R.drawable.img_score_auth_popup,
                                                                        SelfProfileManager.getInstance().isVip,
                                                                        !SelfProfileManager.getInstance().isVip,
                                                                        "升级VIP 智能纠音")
                                                            }
                                                            else -> Logger.error("unknown type")
                                                        }
                                                    }

                                                    override fun onError(errmsg: String?) {
                                                        ToastUtil.showMessage(errmsg)
                                                    }
                                                })
                                            }
                                        }
                                    })
                        }
                    }

                    override fun onError(e: String?) {}
                })

        // Three case names are loaded together. The listener receives a single onFinish for the
        // whole batch.
        abTestManager.loadCases(arrayListOf("picturebook_record", "picturebook_sign_guidecard", "picturebook"),
                object : AbTestManager.OnCompleteListener {
                    override fun onFinish() {
                        // Once the listed AB cases have loaded (the "picturebook" case sets the
                        // guide's condition), the guide manager decides whether to post kShowGuide.
                        HomeGuideManager.getInstance().dismiss()
                    }
                })
    }

    //初始化tabHost
    private fun initTabHost() {
        tabHost = getTabHost()
        // In a TabActivity, tabs whose content is an Intent need setup with the
        // LocalActivityManager, which runs the embedded activities.
        tabHost?.setup(localActivityManager)
    }

    private fun selectInitialTab() {
        // Creating the tabs fills the tab fields that the clicks below depend on.
        createTabs()
        // Values not listed fall to the default. For example, init_tab 2 (the VIP/course slot) or
        // 4 opens the picture-book tab, while 3 opens achievements.
        val initTab = intent.getIntExtra(initTabKey, 0)
        when (initTab) {
            0 -> {
                //绘本
                pictureBookTab?.performClick()
            }
            1 -> {
                //班级
                classTab?.performClick()
            }
            3 -> {
                //成就
                achievementTab?.performClick()
            }
            else -> pictureBookTab?.performClick() //默认绘本
        }
    }

    /**
     * This is called when an intent reaches an activity that already exists. Only handleIntent
     * runs here, so the init_tab extra of the new intent does not change the selected tab.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Logout first cancels the notification and resets the visitor flag. It then asks every
     * activity to close, clears the account, starts the landing screen and finishes this one.
     */
    private fun logout() {
        NotificationController.getInstance()
                .cancelNotification()
        val editor = AppComponents.getPrefs()
                .edit()
        editor.putBoolean("has_enter_as_visitor", false)
        editor.apply()

        // The destroy-all event is posted before the account is cleared. Activities that react to
        // it therefore still see the old account state.
        EventBus.getDefault().post(EnumValue(ActivityEvent.kDestroyAllActivities))
        AppComponents.getAccountManager().clearAccount()

        val intent = Intent(this, LandingActivity::class.java)
        // SINGLE_TOP reuses a landing activity that is already on top instead of stacking another
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Only the first matching case is handled, in this order: chat, pushed route, action, outUri.
     * Each earlier case returns before the later extras are looked at.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        if (intent.getIntExtra("ActivityType", 0) == ActivityTypeHelper.ActivityType.kChatActivity.value()) {
            // The extra is removed before opening the chat, so a later pass over the same intent
            // does not open it again.
            intent.removeExtra("ActivityType")
            MessageActivity.start(this)
            return
        }

        //处理推送的route跳转
        val routeData = intent.getStringExtra("route")
        if (!TextUtils.isEmpty(routeData)) {
            val source = intent.getStringExtra("report_source")
            val pid = intent.getLongExtra("report_pid", 0)
            // A push click is reported only when both a source and a non-zero pid came with the
            // route. The route is opened either way.
            if (!TextUtils.isEmpty(source) && pid != 0L) {
                reportPushClick(source, pid)
            }
            intent.removeExtra("route")
            Router.getInstance().open(this, routeData)
            return
        }

        val action = intent.getStringExtra(actionKey)
        // An empty action is treated as absent, so openWithAction(null) ends up here as a no-op.
        // Any action other than logout or daka_alert is removed and dropped.
        if (!action.isNullOrEmpty()) {
            intent.removeExtra(actionKey)
            if (action == logoutAction) {
                logout()
            } else if (dakaAlertKey == action) {
                showPictureBookTask()
            }
            return
        }

        //处理outUri中的route跳转
        val outUrl = intent.getStringExtra(outUriKey)
        // Visitors never follow an outUri. For them the extra is not removed and stays in the
        // intent.
        if (outUrl != null && !AppComponents.getAccountManager().isVisitor()) {
            intent.removeExtra(outUriKey)
            val uri = Uri.parse(outUrl) ?: return
            // Only the route query parameter of the outUri is used. A URI without one opens
            // nothing.
            val route = uri.getQueryParameter("route")
            if (!route.isNullOrEmpty()) {
                Router.getInstance().open(this, route)
            }
        }
    }

    private fun isReady(): Boolean {
        return true
    }

    private fun showPictureBookTask() {
        // Task 1 is requested. The alert appears only when both a book and a non-empty title come
        // back, and a failure shows nothing.
        PictureBookApi.fetchDailyTask(1, object : PictureBookApi.DailyTaskCallback {
            override fun onDailyTaskLoaded(book: BookInfo?, title: String) {
                if (!TextUtils.isEmpty(title) && book != null) {
                    PictureBookTaskAlert.show(this@MainActivity, book.tinyCoverUrl, title,
                            object : PictureBookTaskAlert.ShareCheckListener {
                                override fun onResult(share: Boolean) {
                                    // The reading pages open only when the alert reports true. The
                                    // book's id and screen are passed on, followed by the fixed
                                    // false and 0.
                                    if (share) {
                                        ReadingPagesBaseActivity.openReadingPages(this@MainActivity,
                                                book.bookId, book.screen, false, 0)
                                    }
                                }
                            })
                }
            }

            override fun onDailyTaskFailed(msg: String) {}
        })
    }

    /**
     * The report is sent with no callback, so its result is neither awaited nor checked.
     */
    private fun reportPushClick(source: String?, pid: Long) {
        val param = JSONObject()
        param.put("source", source)
        param.put("pid", pid)
        ApiHelper.sendRequest("/push/click", param, null)
    }

    /**
     * This is given the clicked vgTab view, so R.id.vgItem must exist inside it, or the !! throws.
     */
    private fun playTabAnimation(tabView: View) {
        val view = tabView.findViewById<View>(R.id.vgItem)!!
        // The scale goes from 1 down to 0.7 and back to 1 over 150 ms, changing linearly. At about
        // 75 ms the item is at 0.7 of its size.
        val anim = ValueAnimator.ofFloat(1.0f, 0.7f, 1f).setDuration(150)
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            view.scaleX = value
            view.scaleY = value
        }
        anim.start()
        SoundHelper.play(this, R.raw.tab_click)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Tab pages are told about the change through EventBus, since they are not notified by
        // this activity any other way.
        EventBus.getDefault().post(EnumValue(TabEvent.SCREEN_CONFIG_CHANGE))
    }

    private fun bindTabClicks() {
        // The tab wrappers are disabled except at index 2, the third tab added by createTabs (VIP
        // or course). Switching then happens only through the vgTab listeners bound below, which
        // also play the animation and report clicks.
        val tabCount = tabWidget.tabCount
        for (i in 0 until tabCount) {
            if (i != 2) {
                tabWidget.getChildTabViewAt(i).setOnClickListener(null)
                tabWidget.getChildTabViewAt(i).isClickable = false
                tabWidget.getChildTabViewAt(i).isEnabled = false
            }
        }

        achievementTab?.findViewById<View>(R.id.vgTab)?.setOnClickListener {
            ClickTracker.reportClick(it)
            ShareReport.reportEvent(this@MainActivity, "Main_Page", "点击成就奖杯")
            tabHost?.setCurrentTabByTag(tagAchievement)
            playTabAnimation(it)
        }

        pictureBookTab?.findViewById<View>(R.id.vgTab)?.setOnClickListener {
            ClickTracker.reportClick(it)
            tabHost?.setCurrentTabByTag(tagHomePage)
            playTabAnimation(it)
        }

        // This listener is set on the whole VIP/course indicator rather than on an inner vgTab,
        // and it plays no animation.
        vipTab?.setOnClickListener {
            ClickTracker.reportClick(it)
            tabHost?.setCurrentTabByTag(tagVip)
        }

        classTab?.findViewById<View>(R.id.vgTab)?.setOnClickListener {
            ClickTracker.reportClick(it)
            tabHost?.setCurrentTabByTag(tagClass)
            playTabAnimation(it)
        }

        myTab?.findViewById<View>(R.id.vgTab)?.setOnClickListener {
            ClickTracker.reportClick(it)
            tabHost?.setCurrentTabByTag(tagMy)
            playTabAnimation(it)
        }

        // The listener runs on every tab change, including the ones set by the click handlers
        // above. It updates only the text colours.
        tabHost?.setOnTabChangedListener { tabId ->
            highlightTab(tabId)
        }

        // With the five tabs from createTabs this is true. The click at index 2 then opens the VIP
        // topic list, or posts CLICK_COURSE when VIP is off.
        if ((tabHost?.tabWidget?.tabCount ?: 0) > 3) {
            tabHost?.tabWidget?.getChildTabViewAt(2)?.setOnClickListener {
                ClickTracker.reportClick(it)
                if (AppComponents.getVipInfo().isVipEnabled()) {
                    VipBookTopicListActivity.openTopicList(this)
                } else {
                    EventBus.getDefault().post(EnumValue(TabEvent.CLICK_COURSE))
                }
            }
        }
    }

    /**
     * The call order fixes the tab indexes: picture book 0, class 1, VIP/course 2, achievement 3,
     * my 4. selectInitialTab's numbers and bindTabClicks' index 2 both rely on this order.
     */
    private fun createTabs() {
        pictureBookTab = createTab(R.drawable.icon_tab_bar_pic_book_selector, getString(R.string.pic_book),
                tagHomePage, HomeActivity::class.java)
        classTab = createTab(R.drawable.icon_tab_bar_class_selector, getString(R.string.class_class),
                tagClass, ClassDiscoverActivity::class.java)
        // The third slot always uses tagVip. When VIP is off it embeds HomeActivity with the
        // course icon instead of the VIP topic list.
        vipTab = if (AppComponents.getVipInfo().isVipEnabled()) {
            createTab(R.drawable.tab_vip_icon, "", tagVip,
                    VipBookTopicListActivity::class.java)
        } else {
            createTab(R.drawable.tab_course_icon, "", tagVip,
                    HomeActivity::class.java)
        }

        achievementTab = createTab(R.drawable.icon_tab_bar_achievement_selector, getString(R.string.achievement),
                tagAchievement, CommodityTopicListActivity::class.java)
        myTab = createTab(R.drawable.icon_tab_bar_my_selector, getString(R.string.my_activity_title),
                tagMy, ReadUserMeDetailActivity::class.java)
    }

    /**
     * createTab builds one indicator view and one intent-backed tab, adds the tab to the TabHost,
     * and returns the indicator so its child views can be updated later.
     */
    private fun createTab(resId: Int, tabTitle: String, tag: String, targetActivityToStart: Class<*>): View {
        val tabPage = View.inflate(this, R.layout.view_main_tab_item, null)
        val intent = Intent(this, targetActivityToStart)
        // Every tab page gets the same extras: a bottom blank height of 55 dp converted to pixels
        // by DisplayUtil, the current user id, and from_tab set to true.
        intent.putExtra(blankBottomHeightKey, DisplayUtil.dip2px(55f, this))
        intent.putExtra(userIdKey, AppComponents.getAccountManager().userId)
        intent.putExtra(fromTabKey, true)

        val spec = tabHost!!.newTabSpec(tag)
                .setIndicator(tabPage)
                .setContent(intent)

        // The VIP slot shows only an icon, chosen by the VIP setting, and no title. highlightTab
        // therefore has no name text to colour for it.
        if (tag == tagVip) {
            if (AppComponents.getVipInfo().isVipEnabled()) {
                val imvBigItem = tabPage.findViewById<View>(R.id.imvBigItem) as ImageView
                imvBigItem.setImageResource(resId)

                tabPage.findViewById<View>(R.id.vgVip)!!.visibility = View.VISIBLE
            } else {
                tabPage.findViewById<ImageView>(R.id.imvCourse)!!.setImageResource(resId)

                tabPage.findViewById<View>(R.id.imvCourse)!!.visibility = View.VISIBLE
            }
        } else {
            tabPage.findViewById<ImageView>(R.id.ivTabItem)!!.setImageResource(resId)

            tabPage.findViewById<TextView>(R.id.tvName)!!.text = tabTitle
        }

        // 初始tab取自本页面的intent，而非tab的intent
        val initTab = getIntent().getIntExtra(initTabKey, 0)

        // The tab that selectInitialTab is about to open starts with white text. For example,
        // init_tab 1 makes the class tab white. This mirrors the colour highlightTab gives a
        // selected tab.
        if (initTab == 0 && tag == tagHomePage ||
                initTab == 1 && tag == tagClass ||
                initTab == 3 && tag == tagAchievement) {
            tabPage.findViewById<TextView>(R.id.tvName)!!.setTextColor(ContextCompat.getColor(this, R.color.white))
        }

        // Each tab's red dot is set from its own NotifyCache key. onEventMainThread refreshes the
        // dots with the same keys.
        if (tag == tagClass) {
            val hasNew = NotifyCache.getInstance().hasNewNotify("homeworknew")
            tabPage.findViewById<View>(R.id.vCrumb)?.visibility = if (hasNew) View.VISIBLE else View.GONE
        }
        if (tag == tagAchievement) {
            val hasNew = NotifyCache.getInstance().hasNewNotify("achievebox")
            tabPage.findViewById<View>(R.id.vCrumb)?.visibility = if (hasNew) View.VISIBLE else View.GONE
        }
        if (tag == tagMy) {
            // nothingNew is true when neither source has anything, so the crumb shows when either
            // the "me" notify or the updater badge is set.
            val nothingNew = !NotifyCache.getInstance().hasNewNotify("me") && !AppUpdater.getInstance().hasBadge()
            tabPage.findViewById<View>(R.id.vCrumb)?.visibility = if (nothingNew) View.GONE else View.VISIBLE
        }

        // Adding the tab here fixes its index by call order.
        tabHost?.addTab(spec)
        return tabPage
    }

    /**
     * All four titled tabs are first reset to translucent white, and then the selected one is set
     * to white. The VIP tag falls to else, so selecting it leaves every title translucent.
     */
    private fun highlightTab(tabId: String) {
        val color = ContextCompat.getColor(this, R.color.text_trans_white)
        (pictureBookTab?.findViewById<View>(R.id.tvName) as TextView).setTextColor(color)
        (achievementTab?.findViewById<View>(R.id.tvName) as TextView).setTextColor(color)
        (classTab?.findViewById<View>(R.id.tvName) as TextView).setTextColor(color)
        (myTab?.findViewById<View>(R.id.tvName) as TextView).setTextColor(color)

        var selectedTab: View? = null
        when (tabId) {
            tagAchievement -> {
                selectedTab = achievementTab
            }
            tagClass -> {
                selectedTab = classTab
            }
            tagHomePage -> {
                selectedTab = pictureBookTab
            }
            tagMy -> {
                selectedTab = myTab
            }
            else -> return
        }

        val tvTabTitle = selectedTab?.findViewById<View>(R.id.tvName) as TextView
        tvTabTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    /**
     * EventBus is unregistered and the static instance is cleared, so neither keeps this activity
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        setInstance(null)
    }

    /**
     * EventBus calls this on the main thread for each posted EnumValue while the activity is
     * registered. Only red-dot updates and logouts are acted on.
     */
    fun onEventMainThread(event: EnumValue) {
        // The three dots are recomputed with the same keys and rules as createTab. The my-tab dot
        // shows when either the me notify or the updater badge is set.
        if (event.type === NotifyCache.NotifyEvent.kRedPointUpdate) {
            run {
                val hasNew = NotifyCache.getInstance().hasNewNotify("homeworknew")
                classTab?.findViewById<View>(R.id.vCrumb)?.visibility = if (hasNew) View.VISIBLE else View.GONE
            }

            run {
                val hasNew = NotifyCache.getInstance().hasNewNotify("achievebox")
                achievementTab?.findViewById<View>(R.id.vCrumb)?.visibility = if (hasNew) View.VISIBLE else View.GONE
            }

            run {
                val hasNewNotify = NotifyCache.getInstance().hasNewNotify("me") || AppUpdater.getInstance().hasBadge()
                myTab?.findViewById<View>(R.id.vCrumb)?.visibility = if (hasNewNotify) View.VISIBLE else View.GONE
            }
        } else if (event.type == AccountStateType.kLoggedOut) {
            logout()
        }
    }

    override fun onBackPressed() {
        // When the daily-award alert reports that it closed, back only closes the alert and does
        // not leave the activity.
        if (DailyAwardAlert.dismiss(this)) {
            return
        }
        super.onBackPressed()
    }

    /** The names the Java callers use for the starters in the companion. */
    object Launcher {
        /**
         * Each function delegates to the companion starter of the same purpose. openWithAction
         * turns a null action into an empty one, which handleIntent ignores.
         */
        fun open(ctx: Context) = startMainDefault(ctx)

        fun openWithUri(ctx: Context, outUri: String) = startMainWithOutUri(ctx, outUri)

        fun openWithAction(ctx: Context, action: String?) = startMainWithAction(ctx, action.orEmpty())

        fun start(ctx: Context, tab: Int) = startMainWithTab(ctx, tab)

        fun getActivity(): MainActivity? = getInstance()
    }

    /** The extra keys every tab activity receives, under the names the Java callers use. */
    object TabNavigator {
        @JvmStatic
        fun getExtraKey() = outUriKey

        @JvmStatic
        fun getKeyUserId() = userIdKey

        @JvmStatic
        fun getKeyBottomPadding() = blankBottomHeightKey

        // from_tab is true for a tab page, which hides its back button.
        @JvmStatic
        fun getKeyBackShow() = fromTabKey
    }

    /**
     * This exposes the same bottom padding key as TabNavigator.getKeyBottomPadding.
     */
    object Extras {
        @JvmStatic
        fun getBottomPaddingKey() = blankBottomHeightKey
    }

    /**
     * These events are posted on EventBus for tab pages. SCREEN_CONFIG_CHANGE comes from
     * onConfigurationChanged, and CLICK_COURSE comes from the index-2 tab when VIP is off.
     */
    enum class TabEvent {
        SCREEN_CONFIG_CHANGE,
        CLICK_COURSE
    }

    companion object {
        /**
         * These tags tie each TabSpec to the setCurrentTabByTag calls and to the cases in
         * highlightTab.
         */
        private const val tagHomePage = "tab_home_page"
        private const val tagMy = "tab_my"
        private const val tagAchievement = "tab_achievement"
        private const val tagClass = "tab_class"
        private const val tagVip = "tab_vip"

        val outUriKey = "out_uri"
        val initTabKey = "init_tab"

        private val actionKey = "action"
        private val logoutAction = "logout"

        private val dakaAlertKey = "daka_alert"

        val userIdKey = "userId"
        val blankBottomHeightKey = "blank_bottom_height"
        val fromTabKey = "from_tab"

        @JvmField
        val launcher = Launcher

        /**
         * This holds a static reference to the live activity. It is set in onCreate and reset to
         * null in onDestroy.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? {
            return instance
        }

        private fun setInstance(activity: MainActivity?) {
            instance = activity
        }

        /**
         * This asks for logout with CLEAR_TOP. If the intent reaches onCreate, logout runs in
         * handleIntent and onCreate returns early; if it reaches onNewIntent, handleIntent runs
         * the same logout.
         */
        fun startMain(ctx: Context) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(outUriKey, "")
            intent.putExtra(actionKey, logoutAction)
            ctx.startActivity(intent)
        }

        ///打开主Tab,页面默认在0
        fun startMainDefault(ctx: Context) {
            startMainWithOutUriAndTab(ctx, "", 0)
        }

        //打开指定outUrl
        fun startMainWithOutUri(ctx: Context, outUri: String) {
            startMainWithOutUriAndTab(ctx, outUri, 0)
        }

        // 打开指定页面
        fun startMainWithTab(ctx: Context, tab: Int) {
            startMainWithOutUriAndTab(ctx, "", tab)
        }

        // 打开指定页面
        fun startMainWithOutUriAndTab(ctx: Context, outUri: String, tab: Int) {
            // The page-enter event is reported for every start through this path, including the
            // default and tab-only starters.
            ShareReport.reportEvent(ctx, "Main_Page", "页面进入")

            val intent = Intent(ctx, MainActivity::class.java)
            // The outUri is always put, even by the starters without one. handleIntent then only
            // opens something if the value carries a route query parameter.
            intent.putExtra(outUriKey, outUri)
            intent.putExtra(initTabKey, tab)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            ctx.startActivity(intent)
        }

        /**
         * No flags are set here, unlike the other starters. The action is then handled by
         * handleIntent in onCreate or in onNewIntent.
         */
        fun startMainWithAction(ctx: Context, action: String) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra(actionKey, action)
            ctx.startActivity(intent)
        }
    }
}
