/*
 * Caches up to maxCount audio URLs one after another through DiskCache. playAll trims the list and
 * calls playNext, which skips URLs already cached and otherwise asks the cache to fetch the next
 * one with this queue as callback. Each onRemoved callback that arrives while loading is set
 * advances the queue.
 */
package com.alvevel.reading.productaudioplay.model

import cn.cydevex.util.DiskCache

class AudioPlayQueue private constructor(private val maxCount: Int) : DiskCache.Callback2 {

    companion object {
        fun create(count: Int): AudioPlayQueue {
            return AudioPlayQueue(count)
        }
    }

    private var cache: DiskCache = DiskCache.getInstance()
    private var loading = false
    private var pending = ArrayList<String>()

    fun playAll(audioInfos: ArrayList<String>) {
        reset()
        // With maxCount 3 and five URLs, only the first three are copied, while a list within the
        // cap is used as is and is emptied as it plays.
        pending = if (audioInfos.size > maxCount) {
            ArrayList(audioInfos.subList(0, maxCount))
        } else {
            audioInfos
        }
        playNext()
    }

    private fun playNext() {
        if (pending.isEmpty()) {
            return
        }
        val url = pending[0]
        pending.remove(url)
        loading = true
        if (DiskCache.getInstance().isCached(url)) {
            // already cached, move on to the next one
            playNext()
        } else {
            cache.cacheUrl(url, this)
        }
    }

    private fun reset() {
        loading = false
    }

    override fun onRemoved(url: String?) {
        if (loading) {
            playNext()
        }
    }

}
