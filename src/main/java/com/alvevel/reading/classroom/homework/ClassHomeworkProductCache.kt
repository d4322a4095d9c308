/*
 * Loads a paged list of finished homework products for one class and attaches to each product the
 * book and author described in the same response. parseExtra fills two id-keyed lookup maps from
 * the response's side arrays. parseItem then joins each product against those maps, so a product
 * gets a book or author only if parseExtra has already run on that data.
 */
package com.alvevel.reading.classroom.homework

import cn.cydevex.module.account.UserInfo
import cn.obvalia.talk.notify.ApiListLoader
import com.alvevel.reading.book.data.BookInfo
import com.alvevel.reading.product.picturebook.ProductInfo
import org.json.JSONObject

class ClassHomeworkProductCache(private val classId: Long) : ApiListLoader<ProductInfo>() {

    /**
     * These maps are never cleared here, so entries from earlier pages stay available and a
     * repeated id replaces the older entry.
     */
    private val bookInfos = HashMap<Long, BookInfo>()
    private val users = HashMap<Long, UserInfo>()

    override fun getPath(): String {
        return "/ugc/homework/class/finish/product/list"
    }

    override fun fillRequestParams(obj: JSONObject?) {
        super.fillRequestParams(obj)
        // With a classId of 0 or below, no bussid is sent.
        if (classId > 0) {
            obj?.put("bussid", classId)
        }
    }

    override fun parseExtra(obj: JSONObject?) {
        val bookInfos = obj?.optJSONArray("bookinfos")
        bookInfos?.let {
            for (i in 0 until it.length()) {
                val bookInfo = BookInfo()
                bookInfo.parseJson(it.optJSONObject(i))
                if (bookInfo.bookId > 0) {
                    this.bookInfos[bookInfo.bookId] = bookInfo
                }
            }
        }
        val users = obj?.optJSONArray("users")
        users?.let { array ->
            (0 until array.length())
                    .map { i -> UserInfo().fromJson(array.optJSONObject(i)) }
                    .filter { it.id > 0 }
                    .forEach { this.users[it.id] = it }
        }
    }


    override fun parseItem(obj: JSONObject?): ProductInfo? {
        val product = ProductInfo()
        product.fromJson(obj)
        if (product.productId > 0) {
            product.book = bookInfos[product.bookId]
            product.author = users[product.uid]
            return product
        }
        return null
    }

}
