/*
 * Sends a word lookup to the dictionary query endpoint and reports the outcome to a listener:
 * query posts the word under "q" with a QueryCallback, which parses ent.info into a
 * DictionaryQueryResult on success or passes the result's error message on failure.
 */
package com.alvevel.reading.product.picturebook

import cn.cydevex.net.HttpTask
import cn.obvalia.talk.common.track.ApiHelper
import org.json.JSONObject

class DictionaryApi {
    interface DictionaryQueryListener {
        fun onSuccess(result: DictionaryQueryResult)
        fun onFailure(message: String)
    }

    companion object {
        fun query(str: String, listener: DictionaryQueryListener) {
            val body = JSONObject()
            // Any exception while building or sending the request is swallowed, so the listener
            // then hears nothing.
            try {
                body.put("q", str)
                ApiHelper.sendRequest("/dictionary/query", body, QueryCallback(listener))
            } catch (ignored: Exception) {
            }
        }

        internal class QueryCallback(private val listener: DictionaryQueryListener) :
            HttpTask.OnTaskFinishListener {
            override fun onTaskFinish(task: HttpTask) {
                task.run {
                    if (result.success) {
                        // A missing ent or info object gives parse null, which yields an empty
                        // result with found false.
                        listener.onSuccess(
                            DictionaryQueryResult().parse(
                                result.data.optJSONObject("ent")?.optJSONObject("info")
                            )
                        )
                    } else {
                        listener.onFailure(result.errMsg())
                    }
                }
            }
        }
    }
}
