/*
 * Binds album entries from a data source into reusable grid cells and forwards cell taps to a
 * listener. Each cell's size comes from a PlayListLayoutMetrics object. createView inflates a cell
 * once, caches its child views in a ViewHolder stored as the view's tag, and hands the view to
 * adjustCoverLayout to apply the current metrics. It then fills in the cover, title, count and VIP
 * badge. setListSize swaps in new metrics and triggers a rebind, so visible cells pick up the new
 * size.
 */
package com.alvevel.reading.productaudioplay.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.cydevex.autoclick.AutoClick
import cn.cydevex.data.list.DataSource
import cn.cydevex.ui.DataSourceAdapter
import cn.cydevex.util.DisplayUtil
import cn.obvalia.talk.app.AppComponents
import cn.obvalia.talk.app.TalkApplication
import cn.obvalia.talk.common.track.ClickTracker

import com.alvevel.reading.R
import com.alvevel.reading.productaudioplay.model.AlbumInfo
import com.alvevel.ui.widgets.CornerImageView

class AlbumListAdapter(context: Context?,
                       dataSource: DataSource<out AlbumInfo>?,
                       size: PlayListLayoutMetrics) : DataSourceAdapter<AlbumInfo>(context, dataSource) {

    private var spanCount: Int = 3
    private var gridSpacing: Int = 0
    /**
     * Current cell metrics. adjustCoverLayout reads them on every bind, and setListSize replaces
     * them.
     */
    private var listSize: PlayListLayoutMetrics
    /**
     * Receives taps on a cell's container. While it is null, a tap is only reported to
     * ClickTracker.
     */
    var listener: OnAlbumClickListener? = null

    init {
        spanCount = spanCount
        gridSpacing = gridSpacing
        listSize = size
    }

    /**
     * Storing the new metrics alone would leave already bound cells unchanged.
     * notifyDataSetChanged makes the list rebind them, so adjustCoverLayout sees the new item
     * width.
     */
    fun setListSize(size: PlayListLayoutMetrics) {
        listSize = size
        notifyDataSetChanged()
    }

    override fun createView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        // A recycled view already carries its ViewHolder in its tag, so view lookups happen only
        // for newly inflated cells.
        if (convertView == null) {
            val holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_album_list, parent, false)
            holder.container = convertView.findViewById(R.id.container)
            holder.button = convertView.findViewById<View>(R.id.imvButton) as ImageView
            holder.cover = convertView.findViewById<View>(R.id.imvCover) as CornerImageView
            holder.mask = convertView.findViewById<View>(R.id.imvMask) as ImageView
            holder.title = convertView.findViewById<View>(R.id.tvTitle) as TextView
            holder.count = convertView.findViewById<View>(R.id.tvCount) as TextView
            holder.vip = convertView.findViewById<View>(R.id.imvVip) as ImageView
            convertView.tag = holder

        }
        // This also runs on recycled views, because a view sized under the old metrics may be
        // reused after setListSize.
        adjustCoverLayout(convertView)
        val holder = convertView?.tag as ViewHolder
        val albumInfo = getItem(position) as AlbumInfo
        holder.button?.setImageResource(R.drawable.album_list_item_play)
        // The collection album shows a bundled cover instead of a remote one
        if (albumInfo == AlbumInfo.getInstance()) {
            AppComponents.getImageLoader().displayResource(R.drawable.player_collect_cover, holder.cover)
        } else {
            AppComponents.getImageLoader().displayUrl(albumInfo.cover.url(), holder.cover)
        }
        holder.title?.text = albumInfo.title
        // For example, a count of 12 is shown as "(12)".
        holder.count?.text = "(" + albumInfo.count + ")"
        // The badge shows only when both the album flag and the VIP feature switch are on.
        // INVISIBLE keeps the badge's space so the rest of the cell does not shift.
        if (albumInfo.isVip && AppComponents.getVipInfo().isVipEnabled()) {
            holder.vip?.visibility = View.VISIBLE
        } else {
            holder.vip?.visibility = View.INVISIBLE
        }
        // A new listener is set on every bind, so the click carries the album at this position
        // rather than the one a recycled view showed before.
        holder.container?.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(view: View?) {
                ClickTracker.reportClick(view)
                listener?.onAlbumClick(albumInfo)
            }
        })
        return convertView
    }

    /**
     * Expects the view's tag to hold a ViewHolder, so it must run after createView has set one up.
     */
    private fun adjustCoverLayout(convertView: View?) {

        val holder = convertView?.tag as ViewHolder
        // Sizes are already applied when the item width matches the current metrics
        if (holder.container != null && holder.container!!.layoutParams != null
                && holder.container!!.layoutParams.width == listSize.itemWidth) {
            return
        }
        holder.container?.layoutParams?.width = listSize.itemWidth
        holder.container?.layoutParams?.height = listSize.itemHeight
        holder.cover?.layoutParams?.width = listSize.coverWidth
        holder.cover?.layoutParams?.height = listSize.coverHeight
        // The 5dp corner radius is converted to pixels for the screen density and applied equally
        // to all four corners.
        val radius = DisplayUtil.dpToPx(5f, TalkApplication.getInstance())
        holder.cover?.setCorner(radius, radius, radius, radius)


    }

    /**
     * Holds each cell's child views so binding skips findViewById. Every field is nullable and is
     * used through safe calls.
     */
    private inner class ViewHolder {
        var container: View? = null
        var cover: CornerImageView? = null
        var mask: ImageView? = null
        var button: ImageView? = null
        var title: TextView? = null
        var count: TextView? = null
        var vip: ImageView? = null
    }

    interface OnAlbumClickListener {
        fun onAlbumClick(albumInfo: AlbumInfo)
    }

    companion object {

        private val DEFAULT_WIDTH = 196
        private val DEFAULT_HEIGHT = 230
    }

}
