/*
 * Holds one dictionary lookup, with UK and US phonetics and speech values, a found flag and
 * explanation strings, all filled from a JSON object by parse.
 */
package com.alvevel.reading.product.picturebook

import org.json.JSONArray
import org.json.JSONObject

class DictionaryQueryResult {
    var ukPhonetic = ""
        private set
    var usPhonetic = ""
        private set
    var usSpeech = ""
        private set
    /**
     * Exposes the getter to Java as isFound.
     */
    @get:JvmName("isFound")
    var found = false
        private set
    var ukSpeech = ""
        private set

    val explains = ArrayList<String>()

    /**
     * A null object sets every string to empty and found to false, and returning this lets parse
     * chain after construction.
     */
    fun parse(obj: JSONObject?): DictionaryQueryResult {
        ukPhonetic = obj?.optString("ukphonetic") ?: ""
        ukSpeech = obj?.optString("ukspeech") ?: ""
        usPhonetic = obj?.optString("usphonetic") ?: ""
        usSpeech = obj?.optString("usspeech") ?: ""
        found = obj?.optBoolean("isfind") ?: false
        parseExplains(obj?.optJSONArray("explains"))
        return this
    }

    /**
     * Explanations are appended and never cleared, so parsing twice into one instance keeps the
     * earlier entries.
     */
    private fun parseExplains(array: JSONArray?) {
        array?.run {
            for (i in (0 until length())) {
                explains.add(array.optString(i))
            }
        }
    }

    override fun toString(): String {
        return "DictionaryQueryResult(englandPhoneticSymbol='$ukPhonetic', usPhoneticSymbol='$usPhonetic', explains=$explains)"
    }
}
