/*
 * Holds one daily award read from JSON: its picture, count, received status and award type. Only
 * the companion's parse can set fields, because the setters are private. Absent keys fall back to
 * optString and optInt defaults. Unknown numbers map to Unreceived or UnKnown through each enum's
 * fromValue.
 */
package com.alvevel.reading.achievement.data

import org.json.JSONObject

class DailyAward {

    var picture : String? = null
    private set

    private var name : String? = null

    var count : Int = 0
    private set

    var status = AwardStatus.Unreceived
    private set

    var awardType = AwardType.UnKnown
    private set

    enum class AwardStatus(private var mValue: Int) {

        Unreceived(0),
        Received(1);

        fun value(): Int = mValue

        companion object {
            /**
             * Falls back to Unreceived when no constant matches, for example fromValue(5).
             */
            fun fromValue(value: Int): AwardStatus =
                    values().firstOrNull { value == it.value() } ?: Unreceived
        }
    }

    enum class AwardType(private var mValue: Int) {

        UnKnown(0),
        Shell(1),
        Box(2),
        ScoreAuth(3);


        fun value(): Int = mValue

        companion object {
            /**
             * Falls back to UnKnown when no constant matches, for example fromValue(9).
             */
            fun fromValue(value: Int): AwardType =
                    values().firstOrNull { value == it.value() } ?: UnKnown
        }
    }

    companion object parser {

        fun parse(jsonObject: JSONObject?): DailyAward? {
            if (null == jsonObject) {
                // A null object yields no award, not an empty one.
                return null
            }
            return DailyAward().apply {
                picture = jsonObject.optString("picture")
                name = jsonObject.optString("name")
                status = AwardStatus.fromValue(jsonObject.optInt("status"))
                // The count comes from the "awardcn" key.
                count = jsonObject.optInt("awardcn")
                awardType = AwardType.fromValue(jsonObject.optInt("awardtype"))
            }
        }
    }
}
