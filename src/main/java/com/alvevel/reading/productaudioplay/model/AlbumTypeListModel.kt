package com.alvevel.reading.productaudioplay.model

import cn.obvalia.talk.notify.ApiListLoader
import org.json.JSONObject

class AlbumTypeListModel(private val albumType: Int) : ApiListLoader<AlbumInfo>() {

    private var collectCount = 0

    /** A later page is being read: the collect count and the head item come with the first only. */
    private val isFinished get() = isLoadingMore

    /** The collect count is read before the page's items, the head item added after them. */
    override fun handleQuerySuccess(page: JSONObject?) {
        parseCollectCount(page)
        super.handleQuerySuccess(page)
        onParsed(page)
    }

    override fun parseItem(obj: JSONObject?): Any? {
        return parseAudioInfo(obj)
    }

    /**
     * Puts an item built from collectCount at the head of items; skipped once isFinished is set.
     */
    private fun onParsed(obj: JSONObject?) {
        if (isFinished) {
            return
        }
        items.add(0, AlbumInfo.withCount(collectCount))
    }

    private fun parseCollectCount(obj: JSONObject?) {
        if (isFinished) {
            return
        }
        collectCount = obj?.optInt("collectcount") ?: 0
    }

    /**
     * Adds albumtype and version 1 after the base parameters.
     */
    override fun putParams(obj: JSONObject?) {
        super.putParams(obj)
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
