/*
 * Paged loader for discover entries that splits the loaded items. getFirstDiscover and
 * getSecondDiscover reach the first two items, while itemCount and itemAt expose the rest to the
 * list.
 */
package com.alvevel.reading.discovery.model

import cn.obvalia.talk.notify.ApiListLoader
import org.json.JSONObject

/**
 * Desc:发现
 *
 */
class DiscoverListModel: ApiListLoader<Discover>(){

    // the first two items are shown in the header, the list starts after them
    override fun itemAt(index: Int): Discover {
        val count = super.itemCount()
        // With fewer than two items nothing is hidden and indices pass straight through. With 5
        // items, itemCount is 3 and index 0 maps to the third item.
        return if (count < 2) {
            super.itemAt(index) as Discover
        } else {
            super.itemAt(index + 2) as Discover
        }
    }

    override fun getPath(): String {
        return "/base/configuration/picturebook/discover/list"
    }

    override fun itemCount(): Int {
        val count = super.itemCount()
        return if (count < 2) count else count - 2
    }

    override fun parseItem(obj: JSONObject?): Discover {
        return Discover().fromJson(obj)
    }

    fun getFirstDiscover(): Discover? {
        val count = super.itemCount()
        return if (count > 0) {
            super.itemAt(0)
        } else {
            null
        }
    }

    fun getSecondDiscover(): Discover? {
        val count = super.itemCount()
        return if (count > 1) {
            super.itemAt(1)
        } else {
            null
        }
    }
}
