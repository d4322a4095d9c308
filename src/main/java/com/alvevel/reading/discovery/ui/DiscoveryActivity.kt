/*
 * Entry screen for the discover list: a header view shows the first two loaded entries, and the
 * list below shows the rest through DiscoverAdapter. The activity listens for page loads on the
 * list model to rebind the header. It refreshes the adapter on resume so the new marks reflect
 * entries opened since, and it centres its content in landscape by padding.
 */
package com.alvevel.reading.discovery.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import cn.cydevex.route.Router
import cn.cydevex.data.list.PagedDataSource
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.cydevex.util.DisplayUtil
import cn.obvalia.talk.notify.NotifyCache
import cn.obvalia.talk.ui.base.BaseActivity
import com.alvevel.reading.R
import com.alvevel.reading.discovery.model.DiscoverListModel
import com.alvevel.reading.discovery.model.DiscoverNotifyStore

/**
 * Desc:发现 入口
 */
class DiscoveryActivity: BaseActivity(), PagedDataSource.OnLoadedListener{

    private var listView: QueryListView? = null

    private var adapter:DiscoverAdapter? = null

    /**
     * Created in initViews; registerListeners adds the load listener through a null-safe call, so
     * the listener only attaches once this is set.
     */
    private var model:DiscoverListModel? = null

    private var history:DiscoverNotifyStore? = null

    private var head: DiscoverHead? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_discovery
    }

    override fun initData(): Boolean {
        history = DiscoverNotifyStore.getInstance()
        return true
    }

    override fun getViews() {
        listView = findViewById<View>(R.id.qvDiscovery) as QueryListView
    }

    override fun onResume() {
        super.onResume()
        // Clears the discover unread notice each time the screen comes back, and redraws the items
        // so the new marks use the store's latest visit times.
        NotifyCache.getInstance().markRead("discover")
        adapter?.notifyDataSetChanged()
    }

    override fun initViews() {
        model = DiscoverListModel()
        adapter = DiscoverAdapter(this,history, model)
        adapter?.setLabels("Discover_Page","页面广告点击")
        listView?.bind(model, adapter)

        head = LayoutInflater.from(this).inflate(R.layout.discovery_head, listView?.refreshableView, false) as DiscoverHead
        listView?.refreshableView?.addHeaderView(head)
        listView?.refreshFromTop()
        updatePadding()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePadding()
    }

    private fun updatePadding() {
        mRootView?:return
        if (DisplayUtil.isPortrait(this)) {
            mRootView.setPadding(0, 0, 0, 0)
        } else {
            val width = DisplayUtil.getScreenShortSide(this)
            // Landscape pads both sides to leave a centred column as wide as the short side; a
            // 1920 by 1080 screen gets 420 px on each side.
            val padding = (DisplayUtil.getScreenWidth(this) - width) / 2
            mRootView.setPadding(padding, 0, padding, 0)
        }
    }

    override fun registerListeners() {
        model?.addOnLoadedListener(this)
    }

    override fun onLoaded(success: Boolean, isFirstPage: Boolean, msg: String?) {
        if (success) {
            // Either entry can be null when fewer than two items have loaded.
            head?.bind(model?.getFirstDiscover(), model?.getSecondDiscover())
        }
    }

    companion object LAUNCHER {
        fun openDiscoveryRoute(activity: Activity) {
            val router = Router.getInstance()
            router.open(activity, "/app/discovery")
        }

        fun open(activity: Activity) = launch(activity)

        fun launch(activity: Activity) {
            val intent = Intent(activity, DiscoveryActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
