/*
 * Screen that lists the buyers of one commodity. The BaseActivity hooks split the setup: initData
 * reads the id from the intent, getViews finds the list view, and initViews builds the loader and
 * adapter, binds them and loads the first page. initViews depends on commodityId having been set
 * by initData first. The companion opens the screen either by an explicit intent or through a
 * router path.
 */
package com.alvevel.reading.achievement.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.cydevex.route.Router
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.ShareReport
import com.alvevel.reading.R
import com.alvevel.reading.achievement.data.CommodityOnSaleList
import com.alvevel.reading.util.ActivityUtils

class CommodityBuyListActivity: BaseActivity() {

    private lateinit var qvBuyList: QueryListView
    private lateinit var mCommodityBuyList: CommodityOnSaleList
    private var commodityId: Long = 0
    private lateinit var mCommodityBuyAdapter: CommodityBuyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports an analytics event each time the screen is created.
        ShareReport.reportEvent(this, "My_Collection", "查看兑换人列表进入")
    }

    override fun initData(): Boolean {
        commodityId = intent.getLongExtra(commodityIdKey, 0)
        // A missing extra reads as 0, so this returns false when no id was passed.
        return commodityId != 0L
    }

    override fun getViews() {
        qvBuyList = findViewById<View>(R.id.qvBuyList) as QueryListView
    }

    override fun initViews() {
        mCommodityBuyList = CommodityOnSaleList(commodityId)
        // The adapter gets the same loader the list view is bound to below.
        mCommodityBuyAdapter = CommodityBuyAdapter(this, mCommodityBuyList)
        mCommodityBuyAdapter.setLabels("My_Collection", "查看兑换的人点击")
        qvBuyList.bind(mCommodityBuyList, mCommodityBuyAdapter)
        // Starts loading from the first page right after binding.
        qvBuyList.refreshFromTop()
    }

    override fun registerListeners() {

    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_commodity_buy_list
    }

    companion object {

        /**
         * The same key is used to write the extra in open and to read it in initData.
         */
        private val commodityIdKey = "commodity_id"

        /** The companion itself, for Java callers: CommodityBuyListActivity.LAUNCHER.open(...). */
        @JvmField
        val LAUNCHER = this

        fun open(context: Context, commodityId: Long) {
            val intent = Intent(context, CommodityBuyListActivity::class.java)
            intent.putExtra(commodityIdKey, commodityId)
            context.startActivity(intent)
        }

        fun openBoughtList(context : Context, commodityId : Long) {
            // Returns without doing anything when no Activity can be found for the context.
            val activity : Activity = ActivityUtils.getActivity(context)?:return
            // The id is put into the route path, for example id 42 gives
            // "/commodity/bought/list/42".
            Router.getInstance()
                .open(activity, String.format("/commodity/bought/list/%d", commodityId))
        }
    }

}
