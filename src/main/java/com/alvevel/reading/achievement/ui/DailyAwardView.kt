/*
 * Custom FrameLayout tile that shows one day's award. It inflates its layout and finds its child
 * views while it is being constructed. bind then switches between the received and unreceived
 * looks, loads the picture, and sets the award text. bind sets the visibility of both overlays in
 * either branch. The same view can therefore be bound again to another award without leftover
 * state.
 */
package com.alvevel.reading.achievement.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.image.ImageLoader
import cn.cydevex.util.DisplayUtil
import cn.obvalia.talk.app.AppComponents
import com.alvevel.reading.R
import com.alvevel.reading.achievement.data.DailyAward

class DailyAwardView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private lateinit var ivAvatar : ImageView
    private lateinit var imvMask : ImageView
    private lateinit var imvSelected : ImageView
    private lateinit var tvStatus : TextView
    private lateinit var tvContent : TextView

    /**
     * Runs during construction, so the lateinit views are assigned before any bind call.
     */
    init {
        bindViews()
    }

    private fun bindViews() {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_item_daily_award, this)
        imvMask = findViewById<View>(R.id.imvMask) as ImageView
        ivAvatar = findViewById<View>(R.id.ivAvatar) as ImageView
        imvSelected = findViewById<View>(R.id.imvSelected) as ImageView
        tvStatus = findViewById<View>(R.id.tvStatus) as TextView
        tvContent = findViewById<View>(R.id.tvContent) as TextView
    }

    fun bind(dailyAward: DailyAward, position: Int) {
        if (dailyAward.status == DailyAward.AwardStatus.Unreceived) {
            imvMask.visibility = View.GONE
            imvSelected.visibility = View.GONE
            // position is zero-based, and the label shows it plus one.
            tvStatus.text = formatDayLabel(position)
        } else {
            imvMask.visibility = View.VISIBLE
            imvSelected.visibility = View.VISIBLE
            // Any status other than Unreceived shows the mask, the selected mark and the clicked
            // text.
            tvStatus.text = context.getString(R.string.daily_award_clicked)
        }

        val imageLoader: ImageLoader = AppComponents.getImageLoader()
        imageLoader.displayLarge(dailyAward.picture, ivAvatar)
        tvContent.text = formatAwardText(dailyAward.awardType, dailyAward.count)
    }

    /**
     * Index 0 gives "第1天" when the display language is Chinese, and "1st day" otherwise. Index 4
     * gives "5th day", since every index from 3 up takes the "th" suffix.
     */
    private fun formatDayLabel(index: Int): String {
        return if (DisplayUtil.isChinese()) {
            "第${index + 1}天"
        } else {
            when (index) {
                0 -> "1st day"
                1 -> "2nd day"
                2 -> "3rd day"
                else -> "${index + 1}th day"
            }
        }
    }

    /**
     * Only Shell puts the count into its string, and Box ignores the count. Every other type,
     * UnKnown included, gets the score-auth string.
     */
    private fun formatAwardText(type: DailyAward.AwardType, awardCount: Int): String {
        return when (type) {
            DailyAward.AwardType.Shell -> {
                context.getString(R.string.daily_award_type_shell, awardCount)
            }
            DailyAward.AwardType.Box -> {
                context.getString(R.string.daily_award_type_box)
            }
            else -> {
                context.getString(R.string.daily_award_type_score_auth)
            }
        }
    }
}
