/*
 * Pages through the commodity sell-list endpoint for one commodity id. Each page entry becomes a
 * CommodityBuyRecord, and the users and VIP statuses sent alongside the page are cached by user
 * id. The loader base drives the flow: fillParams adds the id and an optional limit to each
 * request, parse hands entries to createItem, and parseRelatedData fills the two lookups that
 * getUser and isOnSale read. The shown code never clears these lookups, so later pages add entries
 * or replace earlier ones with the same id.
 */
package com.alvevel.reading.achievement.data

import android.support.v4.util.LongSparseArray
import cn.cydevex.module.account.UserInfo
import cn.obvalia.talk.notify.ApiListLoader
import com.alvevel.reading.vip.model.VipStatus
import org.json.JSONObject

/**
 * The no-arg constructor is private, so every instance is built through the commodity-id
 * constructor.
 */
class CommodityOnSaleList private constructor(): ApiListLoader<CommodityBuyRecord>() {

    private var commodityId: Long = 0
    /**
     * Stays 0 unless setLimit is called, and at 0 or below no limit parameter is sent.
     */
    private var limit = 0
    private val users: LongSparseArray<UserInfo> = LongSparseArray<UserInfo>()
    private val vipInfos = LongSparseArray<VipStatus>()


    constructor(commodityId: Long) : this() {
        this.commodityId = commodityId
    }

    /**
     * Each item in the page becomes a CommodityBuyRecord; the users and vipinfos side data is
     * handled separately in parseRelatedData.
     */
    override fun parse(jsonObject: JSONObject?): Any? {
        return createItem(jsonObject)
    }

    override fun getPath(): String {
        return "/base/growthsystem/commodity/sell/list"
    }

    protected override fun createItem(jsonObject: JSONObject?): CommodityBuyRecord {
        val record = CommodityBuyRecord()
        record.parse(jsonObject)
        return record
    }

    override fun fillParams(nextPageParam: JSONObject?) {
        super.fillParams(nextPageParam)
        // When nextPageParam is null, neither the id nor the limit is added.
        nextPageParam?.put("commodityid", commodityId)
        if (limit > 0) {
            nextPageParam?.put("limit", limit)
        }
    }

    override fun parseRelatedData(result: JSONObject?) {
        if (null == result) {
            return
        }

        val usersJson = result.optJSONArray("users")
        // Without a users array the method returns before vipinfos is read, so neither lookup
        // changes.
        if (null == usersJson) {
            return
        }

        val userList: List<UserInfo> = (0 until usersJson.length()).map { UserInfo().fromJson(usersJson.optJSONObject(it)) }
        // Entries whose id comes out as 0 are skipped, and a repeated id keeps the later entry.
        userList.filter { userInfo -> userInfo.id != 0L }.forEach { userInfo ->
            users.put(userInfo.id, userInfo)
        }

        val vipInfoJson = result.optJSONArray("vipinfos")
        if (null == vipInfoJson) {
            return
        }

        val vips: List<VipStatus> = (0 until vipInfoJson.length()).map { VipStatus().parse(vipInfoJson.optJSONObject(it)) }
        vips.filter { vipStatus -> vipStatus.uid != 0L }.forEach { vipStatus ->
            vipInfos.put(vipStatus.uid, vipStatus)
        }
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun getUser(userId: Long): UserInfo? {
        return users[userId]
    }

    // true when the user's VIP status is known and active
    fun isOnSale(userId: Long): Boolean {
        // A user with no cached status gives false.
        return vipInfos[userId]?.isVip ?: false
    }
}
