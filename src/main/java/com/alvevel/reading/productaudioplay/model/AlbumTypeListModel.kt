package com.alvevel.reading.productaudioplay.model

import cn.obvalia.talk.notify.ApiListLoader
import org.json.JSONObject

class AlbumTypeListModel(private val albumType: Int) : ApiListLoader() {

    private var collectCount = 0

    override fun parseItem(obj: JSONObject?): Any? {
        return parseAudioInfo(obj)
    }

    /**
     * Puts an item built from collectCount at the head of items; skipped once isFinished is set.
     */
    override fun onParsed(obj: JSONObject?) {
        if (isFinished) {
            return
        }
        items.add(0, AlbumInfo.withCount(collectCount))
    }

    override fun parseCollectCount(obj: JSONObject?) {
        if (isFinished) {
            return
        }
        collectCount = obj?.optInt("collectcount") ?: 0
    }

    /**
     * Adds albumtype and version 1 after the base parameters.
     */
    override fun appendParams(obj: JSONObject?) {
        super.appendParams(obj)
        obj?.put("albumtype", albumType)
        obj?.put("version", 1)
    }

    override fun getPath(): String {
        return "/ugc/album/albumtype/list"
    }

    /**
     * Returns null for a null obj.
     */
    protected fun parseAudioInfo(obj: JSONObject?): AlbumInfo? {
        return obj?.run {
            val albumInfo = AlbumInfo()
            albumInfo.parse(this)
            albumInfo
        }
    }
}
