/*
 * Shows one album category in a refreshable grid and routes album taps either to playback or to
 * the VIP page. onCreate builds the list model from the "album_type" argument, creates the adapter
 * with default metrics and registers with the EventBus. onCreateView then binds the grid and
 * starts the first load. resetSize rebuilds the metrics and pushes them to both the grid and the
 * adapter, and it tolerates being called before the views or the adapter exist. A collect-change
 * event reloads the model.
 */
package com.alvevel.reading.productaudioplay.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.greenrobot.event.EventBus
import cn.cydevex.EnumValue
import cn.cydevex.ui.widget.queryview.QueryGridView
import cn.cydevex.util.ToastUtil
import cn.obvalia.talk.app.AppComponents
import cn.obvalia.talk.ui.utils.ShareReport

import com.alvevel.reading.R
import com.alvevel.reading.productaudioplay.model.AlbumInfo
import com.alvevel.reading.productaudioplay.model.AlbumTypeListModel
import com.alvevel.reading.productaudioplay.model.PlaylistApi
import com.alvevel.reading.user.profile.SelfProfileManager
import com.alvevel.reading.vip.ui.VipProfileActivity

class AlbumListFragment : Fragment(), AlbumListAdapter.OnAlbumClickListener {

    private lateinit var qvAlbums: QueryGridView
    private lateinit var albumInfoList: AlbumTypeListModel
    private lateinit var albumListAdapter: AlbumListAdapter
    private lateinit var albumListSize: PlayListLayoutMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumListSize = PlayListLayoutMetrics()

        // arguments!! throws if the fragment was given no arguments. If the key is missing, getInt
        // returns 0.
        val albumType = arguments!!.getInt("album_type")

        albumInfoList = AlbumTypeListModel(albumType)
        albumListAdapter = AlbumListAdapter(context, albumInfoList, albumListSize)
        albumListAdapter.listener = this

        // Registration spans onCreate to onDestroy. The handler only touches albumInfoList, which
        // exists for that whole span.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_album_list_fragment, container, false)
        qvAlbums = view.findViewById<View>(R.id.id_stickynavlayout_innerscrollview) as QueryGridView
        setupGridView()
        return view
    }

    private fun setupGridView() {

        applyGridLayout()
        // Lets the padding set in applyGridLayout scroll with the content instead of clipping
        // cells at the edges.
        qvAlbums.refreshableView.clipToPadding = false
        qvAlbums.bind(albumInfoList, albumListAdapter)
        // Runs after bind, so the first load's results reach the adapter.
        qvAlbums.refreshFromTop()
    }

    fun resetSize() {
        albumListSize = PlayListLayoutMetrics()
        applyGridLayout()

        // Before onCreate the adapter does not exist yet; onCreate builds its own metrics then.
        if (::albumListAdapter.isInitialized) {
            albumListAdapter.setListSize(albumListSize)
        }
    }

    private fun applyGridLayout() {
        // Before onCreateView there is no grid. setupGridView applies the current albumListSize
        // once the grid exists.
        if (!::qvAlbums.isInitialized) {
            return
        }
        val rv = qvAlbums.refreshableView
        // columnGap serves as both side padding and column spacing, and topOffset as both vertical
        // padding and row spacing. For example, a gap of 10 with 3 columns gives four 10px gaps
        // across the row.
        rv.setPadding(albumListSize.columnGap, albumListSize.topOffset, albumListSize.columnGap, albumListSize.topOffset)
        rv.setNumColumns(albumListSize.columnCount)
        rv.horizontalSpacing = albumListSize.columnGap
        rv.verticalSpacing = albumListSize.topOffset
    }

    /**
     * The empty-collection check must come before the general empty check so the collection album
     * gets its own message. Analytics and VIP gating run only for albums with items.
     */
    override fun onAlbumClick(albumInfo: AlbumInfo) {

        if (albumInfo == AlbumInfo.getInstance() && albumInfo.count == 0) {
            ToastUtil.show(R.string.player_collect_empty)
            return
        }

        if (albumInfo.count == 0) {
            ToastUtil.show(R.string.player_album_empty)
            return
        }

        // Reports one labelled event for the collection, type 1 or type 0. Other types report
        // nothing.
        if (albumInfo == AlbumInfo.getInstance()) {
            ShareReport.reportEvent(activity, "Ears_Playlist", "我的收藏点击")
        } else if (albumInfo.albumType == 1) {
            ShareReport.reportEvent(activity, "Ears_Playlist", "听英文歌其他专辑点击")
        } else if (albumInfo.albumType == 0) {
            ShareReport.reportEvent(activity, "Ears_Playlist", "听绘本其他专辑点击")
        }
        // The VIP page opens only when the feature is enabled, the album is VIP and the user is
        // not VIP; that case is reported and passes 6. Every other combination launches playback.
        if (AppComponents.getVipInfo().isVipEnabled()) {
            if (albumInfo.isVip) {
                if (SelfProfileManager.getInstance().isVip) {
                    PlayAudioActivity.launch(activity, albumInfo)
                } else {
                    ShareReport.reportEvent(activity, "Ears_Playlist", "VIP专辑点击")
                    VipProfileActivity.startFromContext(activity, 6)
                }
            } else {
                PlayAudioActivity.launch(activity, albumInfo)
            }
        } else {
            PlayAudioActivity.launch(activity, albumInfo)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus calls this on the main thread because of the method name. EnumValue events of any
     * other type are ignored.
     */
    fun onEventMainThread(event: EnumValue) {
        if (event.type == PlaylistApi.CollectEvent.kCollectChange) {
            albumInfoList.refresh()
        }
    }

    companion object {

        /**
         * Supplies the "album_type" argument that onCreate reads with arguments!!.
         */
        fun newInstance(albumType: Int): AlbumListFragment {
            val fragment = AlbumListFragment()
            val bundle = Bundle()
            bundle.putInt("album_type", albumType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
