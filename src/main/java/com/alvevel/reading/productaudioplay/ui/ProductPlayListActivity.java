/*
 * Screen for the user's picture-book play list, backed by an AudioPlayList that loads its items
 * and reports back through onQueryFinished. Single deletes come from long-presses on adapter rows,
 * and delete-all comes from the navigation bar's right icon. Both ask for confirmation, call
 * PlaylistApi, and only on success update local state: they remove the audio URL from DiskCache,
 * adjust songCount, change the list and call updateView. songCount drives the count shown in the
 * title, while the list's own item count decides whether the list or the empty text is visible.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DiskCache;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.productaudioplay.model.AudioPlayList;
import com.alvevel.reading.productaudioplay.model.PlayAudioItem;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;

/**
 * 绘本播放列表
 */
public class ProductPlayListActivity extends BaseActivity implements BaseList.OnQueryFinishedListener,PlayListAdapter2.ItemLongClickListener {

    /**
     * Logs an analytics event before launching, so every entry through this helper is counted.
     */
    public static void start(Activity activity) {
        ShareReport.reportEvent(activity, "Ears_Playlist", "进入播放列表页面");
        activity.startActivity(new Intent(activity, ProductPlayListActivity.class));
    }

    public static void openCollections(Activity context) {
        Router.getInstance().open(context, "/user/collections");
    }

    private ListView listView;
    private TextView emptyView;
    private AudioPlayList playList;
    /**
     * Count shown in the title. It is set from the list's totalCount after each query and then
     * adjusted locally on deletes rather than re-queried.
     */
    private int songCount;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_product_play_list;
    }

    @Override
    protected void getViews() {
        listView = (ListView) findViewById(R.id.lvProductAudio);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    protected boolean initData() {
        // No extras are needed, so setup always continues.
        return true;
    }

    @Override
    protected void initViews() {
        playList = new AudioPlayList();
        // The activity itself is passed as the long-press listener, which routes row deletes to
        // onItemLongClick.
        PlayListAdapter2 adapter = new PlayListAdapter2(this, playList, this);
        listView.setAdapter(adapter);
        mNavBar.setRightImageResource(R.drawable.icon_delete);
        // Loading starts here; the title and empty state are only updated once onQueryFinished
        // fires.
        playList.refresh();
        playList.registerOnQueryFinishedListener(this);
    }

    @Override
    protected void registerListeners() {

    }
    @Override
    protected void onNavBarRightViewClick(){
        super.onNavBarRightViewClick();
        // Delete-all flow: a confirm dialog, then a loading dialog while the server clear runs.
        // Local state is only touched on success, and on failure the server's error text is
        // toasted and the list is left unchanged.
        SDAlertDlg dialog = SDAlertDlg.showDlg(getString(R.string.product_collect_delete_all_tip), this, new SDAlertDlg.SDAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean confirm) {
                if (confirm) {
                    LoadingDialog.show(ProductPlayListActivity.this);
                    PlaylistApi.clearPlaylist(new PlaylistApi.PlaylistCallback() {
                        @Override
                        public void onSuccess() {
                            // Cache entries are removed by audio URL before playList.clear(),
                            // because after clearing there are no items left to read the URLs
                            // from.
                            for(int i = 0; i < playList.itemCount(); i++){
                                PlayAudioItem item = (PlayAudioItem)playList.itemAt(i);
                                DiskCache.getInstance().remove(item.getAudioUrl());
                            }
                            // The count is zeroed directly rather than re-queried, and updateView
                            // then shows the plain title and the empty view.
                            songCount = 0;
                            playList.clear();
                            updateView();
                            LoadingDialog.dismiss(ProductPlayListActivity.this);
                            ToastUtil.show(R.string.delete_suc);
                        }

                        @Override
                        public void onFailed(String errorTip) {
                            LoadingDialog.dismiss(ProductPlayListActivity.this);
                            ToastUtil.show(errorTip);
                        }
                    });
                }
            }
        });
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setConfirmText(getString(R.string.confirm));
        dialog.showCancelButton();
    }

    /**
     * 更新UI
     */
    private void updateView() {
        if (songCount > 0) {
            mNavBar.setLeftText(getString(R.string.play_list) + " (" + songCount + ")");
        } else {
            mNavBar.setLeftText(getString(R.string.play_list));
        }
        // Visibility follows the loaded items, not songCount, so it stays correct even if the two
        // counts differ.
        if (playList.itemCount() > 0){
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemLongClick(final PlayAudioItem item) {
        // Only the confirm text is customised here, unlike the delete-all dialog, which also adds
        // a cancel button.
        SDAlertDlg dialog = SDAlertDlg.showDlg(getString(R.string.product_audio_delete_tip), this, new SDAlertDlg.SDAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean confirm) {
                if (confirm) {
                    ShareReport.reportEvent(ProductPlayListActivity.this, "Ears_Playlist", "确定删除绘本");
                    LoadingDialog.show(ProductPlayListActivity.this);
                    PlaylistApi.deleteAudioFromPlaylist(item.getPlayId(), new PlaylistApi.PlaylistCallback() {
                        @Override
                        public void onSuccess() {
                            // The local count and list are updated only after the server confirms
                            // the delete, and the item's cached audio is dropped with it. For
                            // example, a title showing a count of 3 becomes 2 after updateView.
                            songCount--;
                            playList.removeItem(item);
                            DiskCache.getInstance().remove(item.getAudioUrl());
                            LoadingDialog.dismiss(ProductPlayListActivity.this);
                            updateView();
                        }

                        @Override
                        public void onFailed(String errorTip) {
                            LoadingDialog.dismiss(ProductPlayListActivity.this);
                            ToastUtil.show(errorTip);
                        }
                    });
                }
            }
        });
        dialog.setConfirmText(getString(R.string.delete));
    }

    @Override
    public void onQueryFinished(boolean success, boolean pageFinished, String error) {
        // All three parameters are ignored, so the count and views are refreshed the same way
        // after both successful and failed queries.
        songCount = playList.totalCount();
        updateView();
    }
}
