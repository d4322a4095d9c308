/*
 * Shows a two-tab album list screen with an advert banner, a mini player bar for the shared
 * playlist, and a one-time award guide. The tabs' titles and fragments sit in two-slot arrays that
 * initData and initViews fill before the pager adapter reads them. The activity registers itself
 * with the playlist player and the profile manager in registerListeners, and removes itself from
 * both in onDestroy. Every playback callback funnels into updateAudioPlayView, so the bar always
 * mirrors the player's current item and state.
 */
package com.alvevel.reading.productaudioplay.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import cn.cydevex.route.Router
import cn.cydevex.data.list.DataLoader
import cn.cydevex.net.HttpTask
import cn.cydevex.ui.widget.StickyNavLayout
import cn.cydevex.ui.widget.ViewPagerFixed
import cn.cydevex.util.DisplayUtil
import cn.obvalia.talk.app.AppComponents
import cn.obvalia.talk.common.track.ApiHelper
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.ShareReport
import cn.obvalia.talk.ui.widget.BannerView
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator
import com.alvevel.reading.R
import com.alvevel.reading.achievement.data.AchievementManager
import com.alvevel.reading.advert.AdvertListRequest
import com.alvevel.reading.level.FreshGuideDlg
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer
import com.alvevel.reading.productaudioplay.model.AudioPlaybackController
import com.alvevel.reading.productaudioplay.model.HistoryAudioPlayView
import com.alvevel.reading.user.profile.SelfProfileManager
import org.json.JSONObject

class AlbumListActivity : BaseActivity(), DataLoader.LoadListener, AchievementManager.DeltaListener,
        HistoryAudioPlayView.PlayControlListener, PlaylistPlayer.PlayStateListener, AudioPlaybackController.PlayStateListener, SelfProfileManager.ProfileChangeListener {

    private lateinit var indicator: SimpleViewPagerIndicator
    private lateinit var viewPager: ViewPagerFixed
    private lateinit var bannerView: BannerView
    private lateinit var stickyNavLayout: StickyNavLayout
    private lateinit var playAudioView: HistoryAudioPlayView

    /**
     * Process-wide singleton from PlaylistPlayer.getInstance(), so the bar reflects playback that
     * may have started on another screen.
     */
    private lateinit var audioPlayListManager: PlaylistPlayer

    /**
     * Feeds the banner and calls back onDataLoaded after each load.
     */
    private lateinit var advertList: AdvertListRequest

    override fun getLayoutResId(): Int {
        return R.layout.activity_album_list
    }

    /**
     * Must run before initViews, which reads titles for the indicator and for the adapter's page
     * count.
     */
    override fun initData(): Boolean {
        ShareReport.reportEvent(this, "Ears_Playlist", "听英文歌页面进入")
        audioPlayListManager = PlaylistPlayer.getInstance()

        titles[0] = getString(R.string.album_type_name_song)
        titles[1] = getString(R.string.album_type_name_picture_book)

        advertList = AdvertListRequest(6)
        advertList.addListener(this)
        return true
    }

    override fun getViews() {
        indicator = findViewById<View>(R.id.id_stickynavlayout_indicator) as SimpleViewPagerIndicator
        viewPager = findViewById<View>(R.id.id_stickynavlayout_viewpager) as ViewPagerFixed
        playAudioView = findViewById<View>(R.id.vgPlayAudio) as HistoryAudioPlayView
        bannerView = findViewById<View>(R.id.id_stickynavlayout_topview) as BannerView
        stickyNavLayout = findViewById<View>(R.id.stickLayout) as StickyNavLayout
    }

    override fun initViews() {
        indicator.visibility = View.VISIBLE
        indicator.setTitles(titles, 18)
        indicator.setIndicatorColor(ContextCompat.getColor(this, R.color.main_blue))
        indicator.setEnableTabDivider(false)
        indicator.setEnableDivider(true)
        indicator.setEnableMiddleDivider(true)

        // Tab 0 is created with argument 1 and tab 1 with argument 0, so the tab index and the
        // fragment argument are swapped.
        fragments[0] = AlbumListFragment.newInstance(1)
        fragments[1] = AlbumListFragment.newInstance(0)


        adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = titles.size

            // Fragments are created once in initViews, so the non-null assertion holds for
            // positions 0 and 1.
            override fun getItem(position: Int): Fragment {
                return fragments[position]!!
            }
        }

        viewPager.adapter = adapter
        viewPager.setCurrentItem(0, true)

        updateAudioPlayView()
        loadAward()

        // Only VIP accounts get a banner; otherwise it is hidden and the sticky layout is reset to
        // fit without it.
        if (AppComponents.vipInfo().isVip) {
            bannerView.setAspectRatio(3.3482144f)
            bannerView.setIntervalMillSeconds(5000)
            bannerView.setList(advertList)
            // Passes true on phones and false on tablets; onConfigurationChanged recomputes it the
            // same way.
            bannerView.setMode(!DisplayUtil.isTablet(this))

            advertList.refresh()
        } else {
            bannerView.visibility = View.GONE
            stickyNavLayout.reset()
        }


    }

    private fun loadAward() {
        val params = JSONObject()

        // On success, an award above zero triggers the guide dialog on this user's first
        // qualifying visit, and fetches experience directly on later visits.
        ApiHelper.sendRequest("/ugc/album/visit", params, object : HttpTask.OnTaskFinishListener {
            override fun onTaskFinish(task: HttpTask?) {
                val response = task?.response ?: throw NullPointerException()
                if (response.success) {
                    val ent = response.data.opt("ent") as JSONObject
                    val ext = response.data.opt("ext") as JSONObject

                    val award = ent.optInt("award")
                    val guideText = ext.optString("guidetext")

                    if (award > 0) {
                        // The flag key ends with the user id, so each account on the device sees
                        // the dialog once; for user 42 the key ends in "42".
                        if (!AppComponents.prefs().getBoolean("has_show_play_list_award_dialog" + AppComponents.accountManager().userId, false)) {
                            // The flag is written before the dialog is shown, so dismissing the
                            // dialog without confirming still counts as shown and skips that
                            // visit's experience fetch.
                            val editor = AppComponents.prefs().edit()
                            editor.putBoolean("has_show_play_list_award_dialog" + AppComponents.accountManager().userId, true)
                            editor.apply()
                            showFreshGuide(guideText, object : FreshGuideDlg.ConfirmListener {
                                override fun onConfirmed() {
                                    AchievementManager.getInstance().fetchExp(this@AlbumListActivity)
                                }
                            })

                        } else {
                            AchievementManager.getInstance().fetchExp(this@AlbumListActivity)
                        }
                    }
                }
            }
        })
    }

    /**
     * Runs after every advert load, successful or not, so the sticky header is re-measured
     * whenever the banner content may have changed.
     */
    override fun onDataLoaded(success: Boolean, hasMore: Boolean, message: String?) {
        stickyNavLayout.reset()
    }

    /**
     * Refreshes adverts even when the banner was hidden at start-up for a non-VIP account.
     */
    override fun onProfileChanged() {
        advertList.refresh()
    }

    //    奖励
    override fun onDelta(delta: Int) {
        // Called as an AchievementManager.DeltaListener, for example after fetchExp(this), and
        // shows whatever rewards the manager holds as pending.
        AchievementManager.getInstance().showPendingRewards(this)
    }

    private fun showFreshGuide(text: String, listener: FreshGuideDlg.ConfirmListener) {
        FreshGuideDlg.show(this, R.drawable.album_guide_dlg,
                text, 2, listener)
    }

    override fun registerListeners() {
        indicator.setOnItemClick { position ->
            if (adapter.count > position) {
                viewPager.setCurrentItem(position, true)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Reports a different page-entry event for each tab; initData already reported tab 0's
            // event on opening.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    ShareReport.reportEvent(this@AlbumListActivity, "Ears_Playlist", "听英文歌页面进入")
                } else if (position == 1) {
                    ShareReport.reportEvent(this@AlbumListActivity, "Ears_Playlist", "听绘本页面进入")
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Keeps the indicator in step with a drag: position 0 with offset 0.5 puts it
                // halfway between the two tabs.
                indicator.setScrollPosition(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })


        playAudioView.setListener(this)
        // These two registrations and the profile listener below go to long-lived managers and are
        // undone in onDestroy, so the managers stop calling into a finished activity.
        audioPlayListManager.addPlayListener(this)
        audioPlayListManager.addStateListener(this)
        SelfProfileManager.getInstance().addListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Safe-call because the slots stay null if initViews has not run yet.
        fragments[0]?.resetSize()
        fragments[1]?.resetSize()

        bannerView.setMode(!DisplayUtil.isTablet(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayListManager.removePlayListener(this)
        audioPlayListManager.removeStateListener(this)
        SelfProfileManager.getInstance().removeListener(this)
    }

    private fun updateAudioPlayView() {
        // With no playlist the bar is hidden entirely instead of showing stale data.
        if (audioPlayListManager.hasPlayList()) {
            playAudioView.visibility = View.VISIBLE
            val audio = audioPlayListManager.currentItem
            // Reads the title, item, playing and preparing flags straight from the player at call
            // time, so repeated calls just re-sync the bar.
            playAudioView.setData(audioPlayListManager.albumTitle, audio,
                    audioPlayListManager.isPlaying, audioPlayListManager.isPreparing)
        } else {
            playAudioView.visibility = View.GONE
        }
    }

    override fun onNextClick() {
        audioPlayListManager.playNext(true)
    }

    override fun onRootClick() {
        PlayAudioActivity.launch(this)
    }

    override fun onPlayClick() {
        // The event is chosen from the state before togglePlay, so a tap while playing is reported
        // as the pause event.
        if (audioPlayListManager.isPlaying) {
            ShareReport.reportEvent(this, "Ears_Playlist", "暂停播放按钮点击")
        } else {
            ShareReport.reportEvent(this, "Ears_Playlist", "开始播放按钮点击")
        }

        audioPlayListManager.togglePlay()
    }

    override fun onPreClick() {
        audioPlayListManager.playPrevious(true)
    }

    /**
     * This overload and the Boolean one below come from the two player listener interfaces, and
     * both simply refresh the bar.
     */
    override fun onStateChanged(state: Int) {
        updateAudioPlayView()
    }

    override fun onStateChanged(playing: Boolean) {
        updateAudioPlayView()
    }

    private lateinit var adapter: FragmentPagerAdapter
    /**
     * Index 0 holds the song tab title and index 1 the picture-book tab title, matching the
     * fragments at the same indices.
     */
    private val titles = arrayOfNulls<String>(2)
    private val fragments = arrayOfNulls<AlbumListFragment>(2)

    companion object {
        fun openTopicList(activity: Activity) {
            // Opens a routed path through Router instead of starting an activity class directly.
            Router.getInstance().open(activity, "/picturebook/album/topic/list")
        }

        /** The companion itself, for Java callers: AlbumListActivity.launcher.launch(...). */
        @JvmField
        val launcher = this

        fun launch(context: Context) {
            context.startActivity(Intent(context, AlbumListActivity::class.java))
        }
    }

}
