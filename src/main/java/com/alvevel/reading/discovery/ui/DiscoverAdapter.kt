/*
 * Renders each discover entry as an image card with a title, a description, a finish badge and a
 * new mark, and opens the entry's route on tap. Each view is inflated once, its child views are
 * cached in a ViewHolder kept on the view's tag, and the view is rebound on every call. The
 * optional DiscoverNotifyStore decides whether the new mark shows and records when an entry was
 * opened.
 */
package com.alvevel.reading.discovery.ui

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import cn.cydevex.ResourceUtils
import cn.cydevex.autoclick.AutoClick
import cn.cydevex.route.Router
import cn.cydevex.data.list.DataSource
import cn.cydevex.ui.DataSourceAdapter
import cn.cydevex.util.DisplayUtil
import cn.cydevex.util.ToastUtil
import cn.obvalia.talk.app.AppComponents
import cn.obvalia.talk.common.track.ClickTracker
import cn.obvalia.talk.ui.utils.ShareReport
import com.alvevel.reading.R
import com.alvevel.reading.discovery.model.Discover
import com.alvevel.reading.discovery.model.DiscoverNotifyStore
import com.alvevel.ui.widgets.CornerImageView

/**
 * Desc:发现
 *
 */
class DiscoverAdapter(context: Context,
                      private val history:DiscoverNotifyStore? ,
                      dataSource: DataSource<out Discover>?
): DataSourceAdapter<Discover>(context, dataSource) {

    companion object {

        /**
         * Design size of a card; only the ratio between the two is used, to derive the image
         * height from its width.
         */
        val CARD_WIDTH = 670
        val CARD_HEIGHT = 220
    }

    override fun createView(position: Int, view: View?, parent: ViewGroup?): View? {
        var view = view
        if (null == view) {
            val holder = ViewHolder()
            val inflate = LayoutInflater.from(context).inflate(R.layout.view_item_discover, null)

            holder.imageView = inflate.findViewById<View>(R.id.imvImage) as CornerImageView
            holder.nameView = inflate.findViewById<View>(R.id.tvName) as TextView
            holder.descView = inflate.findViewById<View>(R.id.tvDesc) as TextView
            holder.finishHintView = inflate.findViewById<View>(R.id.imvFinishHint) as CornerImageView
            holder.containerView = inflate.findViewById<View>(R.id.container) as RelativeLayout

            // Card width is the screen's short side minus 24dp, and the height keeps the 670:220
            // ratio using integer division, so a width of 1340 px gives 440 px.
            val screenWidth = DisplayUtil.getScreenShortSide(context) - DisplayUtil.dpToPx(24f, context)
            val imageViewHeight = screenWidth * CARD_HEIGHT / CARD_WIDTH
            holder.imageView?.layoutParams = RelativeLayout.LayoutParams(screenWidth, imageViewHeight)

            val corner = DisplayUtil.dpToPx(10f, context)
            holder.imageView?.setCorner(corner, corner, 0, 0)
            holder.finishHintView?.setCorner(0, 10, 0, 0)
            inflate.tag = holder
            view = inflate
        }

        // Every branch below sets the view state explicitly, so a recycled view does not keep the
        // icon, badge or listener of the item it showed before.
        val holder = view?.tag as ViewHolder
        val discover = getItem(position) as Discover
        AppComponents.getImageLoader().loadImage(discover.url,holder.imageView)
        holder.nameView?.text = discover.title

        // With no history store, the new mark is never shown.
        if (null != history && !history.hasNewerThan(discover.discoverId, discover.time)) {
            holder.nameView?.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceUtils.getDrawable(parent?.context, R.drawable.icon_new), null)
        } else {
            holder.nameView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        holder.descView?.text = discover.content

        if (discover.over == true) {
            AppComponents.getImageLoader().loadImage(R.drawable.icon_discovery_finish,holder.finishHintView)
        }else {
            holder.finishHintView?.setImageBitmap(null)
        }

        // A fresh listener is set on every bind so that the click acts on the item now at this
        // position.
        holder.containerView?.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(v: View) {
                ClickTracker.reportClick(v)

                // Stores the click time against this entry before routing, so the store holds it
                // for later checks.
                history?.put(discover.discoverId,System.currentTimeMillis())

                if (!TextUtils.isEmpty(firstLabel)) {
                    ShareReport.reportEvent(context, firstLabel, secondLabel)
                }

                // The adapter's context must be an Activity or this cast fails; a route the router
                // cannot open shows a toast instead.
                if (!Router.getInstance().open(context as Activity, discover.route)) {
                    ToastUtil.show(R.string.downloaded)
                }
            }
        })
        return  view
    }

    private class ViewHolder {
        var nameView : TextView? = null
        var descView : TextView? = null
        var imageView: CornerImageView? = null
        var finishHintView: CornerImageView? = null
        var containerView : RelativeLayout? = null
    }
}
