/*
 * Holds one discover entry parsed from JSON; its fields can only be written through fromJson.
 */
package com.alvevel.reading.discovery.model

import org.json.JSONObject

/**
 * Desc:发现
 */
class Discover{
    /**
     * 标题
     */
    var title:String? = null
        private set

    /**
     * 描述
     */
    var content:String? = null
        private set

    /**
     * 图片url
     */
    var url:String? = null
        private set

    /**
     * 路由
     */
    var route:String? = null
        private set

    /**
     * id
     */
    var discoverId: Long? = null
        private set

    /**
     * 时间
     */
    var time: Long? = null
        private set

    /**
     * 是否有完成标记
     */
    var over : Boolean? = false
        private set

    var urlV2 : String? = ""
        private set

    fun fromJson(obj: JSONObject?):Discover {
        // A null object leaves every field unchanged. Otherwise missing keys become empty strings,
        // 0 or false, as the org.json opt methods return, so discoverId and time are never null
        // after a non-null parse.
        obj?.let {
            url = it.optString("url")
            title = it.optString("title")
            route = it.optString("route")
            content = it.optString("content")
            discoverId = it.optLong("discoverid")
            // The raw ut value is scaled by 1000, so 5 becomes 5000.
            time = it.optLong("ut") * 1000
            over = it.optBoolean("isover")
            urlV2 = it.optString("urlv2")
        }
        return this
    }
}
