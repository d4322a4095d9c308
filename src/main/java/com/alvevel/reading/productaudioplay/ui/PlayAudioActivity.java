/*
 * Player screen for the shared PlaylistPlayer. Static launch(context, info[, index]) loads an
 * AudioPlayList page by page behind a loading dialog, hands the items to PlaylistPlayer,
 * optionally selects an item, and 200 ms later opens the screen through launch(context). The
 * activity sets the player active in initData and registers itself for progress, playlist and
 * play-state callbacks in registerListeners; onDestroy undoes both. The screen shows title,
 * controls, a progress bar, a lyric pager and a playlist panel that slides up over a mask, plus
 * collect and share buttons.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.share.ShareHelper;

import com.alvevel.reading.R;
import com.alvevel.reading.productaudioplay.model.AlbumInfo;
import com.alvevel.reading.productaudioplay.model.AudioLyricInfo;
import com.alvevel.reading.productaudioplay.model.AudioPlaybackController;
import com.alvevel.reading.productaudioplay.model.AudioPlayList;
import com.alvevel.reading.productaudioplay.model.LyricLoader;
import com.alvevel.reading.productaudioplay.model.PlayItem;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.ui.widgets.WavingProcessDialog;

import java.util.ArrayList;

/**
 * 音频播放界面
 */
public class PlayAudioActivity extends BaseActivity implements LyricLoader.LyricCallback,
        PlaylistPlayer.PlayStateListener, PlaylistApi.CollectResultListener,
        AudioPlaybackController.PlaybackProgressListener, AudioPlaybackController.PlayStateListener,
        PlayProgressView.DragProgressListener, VgPlayConroller.PlayControlListener {

    /**
     * Static, so a load still running is cleared by the next launch(context, info, index), which
     * replaces it. It is let go once its load ends, so a finished list no longer holds the caller.
     */
    private static AudioPlayList playList;

    /**
     * Singleton shared with the notification service, so controls here and there act on the same
     * playback.
     */
    private PlaylistPlayer player;
    private LyricLoader lyricLoader;

    private TextView titleView;
    private TextView albumTitleView;
    private VgPlayProgress progressView;
    private VgPlayConroller controller;
    private SongContentViewPager lyricPager;
    private ListView playlistList;
    PlayListAdapter adapter;
    private ObjectAnimator playlistAnimator;
    private View playlistView;
    private View maskView;
    private ImageView collectButton;
    private ImageView backButton;
    private ImageView shareButton;

    /**
     * 加载并播放歌单
     *
     * @param context 上下文
     * @param info    专辑信息
     */
    public static void launch(Activity context, AlbumInfo info) {
        // -1 leaves the current item to whatever setPlayList selects.
        launch(context, info, -1);
    }

    public static void launch(Activity context, AlbumInfo info, int indexOfItem) {
        // 重置播放列表
        if (playList != null) {
            playList.clear();
        }

        int errResId;
        // An identity check against the AlbumInfo singleton picks the collected-items list, which
        // has no album id; other albums load by id. Each kind gets its own error text.
        if (info == AlbumInfo.getInstance()) {
            // 读物收藏
            playList = new AudioPlayList();
            errResId = R.string.player_collect_list_err;
        } else {
            // 可加载的播放列表
            playList = new AudioPlayList(info.getAlbumId());
            errResId = R.string.player_play_list_err;
        }
        // The list is passed in so the callback keeps working on its own list after a later launch
        // replaces the static field.
        loadAndStart(context, info, indexOfItem, playList, errResId);
    }

    private static void loadAndStart(final Activity context, final AlbumInfo info, final int indexOfItem, final AudioPlayList playList, final int errResId) {
        // 显示加载动画，触摸时不隐藏
        WavingProcessDialog.show(context).setOnTouchHide(false);
        playList.refresh();
        playList.registerOnQueryFinishListener(new QueryList.OnQueryFinishListener() {

            @Override
            public void onQueryFinished(boolean succ, boolean more, String msg) {
                if (succ) {
                    // 加载框已被隐藏时不再继续
                    if (WavingProcessDialog.hasHide(context)) {
                        releaseList(playList);
                        return;
                    }

                    // Pages are fetched one after another; each queryMore reports back to this
                    // same listener until hasMore is false, and only then is the dialog hidden.
                    if (playList.hasMore()) {
                        // 还有剩余的 audio 信息，继续读取
                        playList.queryMore();
                    } else {
                        WavingProcessDialog.hide(context);
                        releaseList(playList);
                        PlaylistPlayer player = PlaylistPlayer.getInstance();
                        ArrayList<PlayItem> playItems = playList.getPlayInfos();

                        // When setPlayList returns false the dialog is already hidden and no
                        // screen or toast follows.
                        if (player.setPlayList(info, playItems)) {
                            // 设置播放列表成功后，按需设置当前 item 并打开播放界面
                            if (indexOfItem != -1 && indexOfItem < playItems.size()) {
                                player.setPlayIndex(indexOfItem);
                            }

                            // The Handler is created on the thread running this callback and opens
                            // the screen 200 ms after the list is set.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launch(context);
                                }
                            }, 200);
                        }
                    }
                } else {
                    // 显示错误消息
                    WavingProcessDialog.hide(context);
                    releaseList(playList);
                    ToastUtil.show(errResId);
                }
            }
        });
    }

    /**
     * Clears the static field only if it still points at this list, so an older load that finishes
     * never drops a newer one.
     */
    private static void releaseList(AudioPlayList list) {
        if (PlayAudioActivity.playList == list) {
            PlayAudioActivity.playList = null;
        }
    }

    /**
     * Needs a current item in PlaylistPlayer for the album id. The route history gets
     * "/picturebook/album/play/<id>", and SINGLE_TOP reuses the screen when it is already on top
     * instead of stacking a second one.
     */
    public static void launch(Activity context) {
        long albumId = PlaylistPlayer.getInstance().getCurrentItem().getAlbumId();
        Router.getInstance().addHistory(new Pair<String, String>(PlayAudioActivity.class.getName(), String.format("/picturebook/album/play/%d", albumId)));
        Intent intent = new Intent(context, PlayAudioActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "Ears_Playlist", "播放页面进入");
        player = PlaylistPlayer.getInstance();
        // Matched by setActive(false) in onDestroy.
        player.setActive(true);
        lyricLoader = new LyricLoader();
        return true;
    }

    @Override
    protected void getViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressView = (VgPlayProgress) findViewById(R.id.vgProgress);
        controller = (VgPlayConroller) findViewById(R.id.vgController);
        playlistView = findViewById(R.id.vgPlaylist);
        collectButton = (ImageView) findViewById(R.id.imvCollect);
        shareButton = (ImageView) findViewById(R.id.imvShare);
        backButton = (ImageView) findViewById(R.id.imvBack);
        albumTitleView = (TextView) findViewById(R.id.tvAlbumTitle);
        maskView = findViewById(R.id.vgBlack);
        lyricPager = (SongContentViewPager) findViewById(R.id.vpContent);
    }

    @Override
    protected void initViews() {
        // Reads player, so initData has to have run before this.
        albumTitleView.setText(player.getAlbumTitle());
        playlistList = (ListView) findViewById(R.id.lvList);
        adapter = new PlayListAdapter(this);
        playlistList.setAdapter(adapter);

        refreshSongInfo();
        controller.setPlayState(player.isStarted());
        progressView.setLoadingState(player.isPreparing());

        final int index = player.getPlayIndex();
        playlistList.setSelection(index);

        // Deferred with post so the pager binds the song after the list view has been laid out.
        playlistList.post(new Runnable() {
            @Override
            public void run() {
                lyricPager.bindSong(player.getCurrentItem());
                lyricPager.setRotating(player.isStarted());
            }
        });

        playlistView.post(new Runnable() {
            @Override
            public void run() {
                // The panel is pushed below by its own height before it becomes visible, so it
                // starts hidden; translationY > 0 means hidden and 0 means shown, which
                // hidePlaylist and onBackPressed test.
                playlistView.setTranslationY(playlistView.getHeight());
                playlistView.setVisibility(View.VISIBLE);
            }
        });

        // The background bitmap is requested at the screen's size.
        Bitmap bmpBack = AppComponents.getImageLoader().getBitmap(R.drawable.bg_read_end_page, DisplayUtil.getScreenWidth(this), DisplayUtil.getScreenHeight(this));
        mRootView.setBackgroundDrawable(new BitmapDrawable(bmpBack));
    }

    @Override
    protected void registerListeners() {
        // The casts state which listener interface each registration uses, since the activity
        // implements several of them.
        player.attachView((AudioPlaybackController.PlaybackProgressListener) this);
        player.addPlayListener((PlaylistPlayer.PlayStateListener) this);
        player.addStateListener((AudioPlaybackController.PlayStateListener) this);
        controller.setOnPlayConrollerListener(this);
        progressView.setOnDragListener(this);

        findViewById(R.id.tvPlaylistClose).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                hidePlaylist();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                PlayAudioActivity.this.onBackPressed();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareBuilder builder = new ShareBuilder(PlayAudioActivity.this);
                PlayItem item = player.getCurrentItem();
                ShareHelper.sharePlayer(PlayAudioActivity.this, builder, item, null);
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                PlayItem item = player.getCurrentItem();
                // Sends the opposite of the current collected flag; the answer arrives in onResult
                // or onFailed.
                PlaylistApi.setAudioCollected(item.getItemId(), item.getAlbumId(),
                        item.getType(), !item.isCollected(), PlayAudioActivity.this);
            }
        });

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                hidePlaylist();
            }
        });

        lyricPager.setLyricListener(new SongContentViewPager.LyricListener() {
            @Override
            public void onLyricRequested(PlayItem item) {
                // Lyrics are fetched only when the pager asks; results come back through
                // onLyricLoaded and onLyricFailed.
                lyricLoader.loadLyric(item, PlayAudioActivity.this);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guards against a configuration change arriving before the pager or player has been set.
        if (lyricPager != null && player != null) {
            lyricPager.refreshSong(player.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reverses setActive from initData and the registrations from registerListeners.
        player.setActive(false);
        player.attachView(null);
        player.removePlayListener((PlaylistPlayer.PlayStateListener) this);
        player.removeStateListener((AudioPlaybackController.PlayStateListener) this);
    }

    private void refreshSongInfo() {
        PlayItem item = player.getCurrentItem();
        titleView.setText(item.getTitle());
        controller.setModeState(player.getPlayMode());
        refreshCollectIcon();
    }

    private void refreshCollectIcon() {
        int res = player.getCurrentItem().isCollected() ? R.drawable.icon_collected : R.drawable.icon_collect;
        collectButton.setImageResource(res);
    }

    @Override
    public void onLyricLoaded(PlayItem item, AudioLyricInfo lyric) {
        lyricPager.onLyricLoaded(item, lyric);
    }

    @Override
    public void onLyricFailed(PlayItem item) {
        lyricPager.onLyricFailed(item);
    }

    private void refreshPlaylist() {
        adapter.notifyDataSetChanged();
        int index = player.getPlayIndex();
        int first = playlistList.getFirstVisiblePosition();
        // Scrolls only when the current item lies outside about seven rows from the first visible
        // one: with first 10, index 18 scrolls and index 14 does not.
        if (index < first || index > first + 6) {
            playlistList.setSelection(index);
        }
    }

    private void hidePlaylist() {
        // Already hidden or moving down means nothing to do; any running animation is cancelled so
        // two never drive translationY at once.
        if (playlistView.getTranslationY() > 0) {
            return;
        }
        if (playlistAnimator != null) {
            playlistAnimator.cancel();
        }
        // Always animates from 0, whatever offset a cancelled show had reached.
        playlistAnimator = ObjectAnimator.ofFloat(playlistView, "translationY", 0, playlistView.getHeight());
        playlistAnimator.start();
        maskView.setVisibility(View.GONE);
    }

    private void showPlaylist() {
        if (playlistAnimator != null) {
            playlistAnimator.cancel();
        }
        playlistAnimator = ObjectAnimator.ofFloat(playlistView, "translationY", playlistView.getHeight(), 0);
        playlistAnimator.start();
        maskView.setVisibility(View.VISIBLE);
        ShareReport.reportEvent(this, "Ears_Playlist", "列表点击");
    }

    @Override
    public void onResult(boolean result) {
        // result is the new collected state; the item and icon are updated and the player is told
        // the item changed.
        ToastUtil.show(result ? R.string.add_to_favorites_success_player : R.string.remove_from_favorites_success);
        player.getCurrentItem().setCollected(result);
        refreshCollectIcon();
        player.notifyItemChanged();
    }

    @Override
    public void onFailed(String msg) {
        ToastUtil.show(msg);
    }

    @Override
    public void onPositionChanged(int currentMs, int totalMs) {
        progressView.setPosition(currentMs, totalMs);
    }

    @Override
    public void onProgressChanged(float percent) {
        progressView.setProgress(percent);
    }

    @Override
    public void onModeClick() {
        ShareReport.reportEvent(this, "Ears_Playlist", "切换播放模式");
        player.switchPlayMode();
    }

    @Override
    public void onLeftClick() {
        player.playPrevious(true);
    }

    @Override
    public void onPlayPauseClick() {
        player.togglePlay();
    }

    @Override
    public void onRightClick() {
        player.playNext(true);
    }

    @Override
    public void onPlaylistClick() {
        showPlaylist();
    }

    /**
     * Called by PlaylistPlayer: title, mode and collect icon always refresh; a changed list also
     * refreshes the panel, zeroes the progress and rebinds cover and lyrics.
     */
    @Override
    public void onStateChanged(boolean playListChanged) {
        refreshSongInfo();
        if (playListChanged) {
            refreshPlaylist();
            progressView.setPosition(0, 0);
            lyricPager.resetCover();
            lyricPager.bindSong(player.getCurrentItem());
        }
    }

    /**
     * The int is not used; started and preparing are read from the player directly.
     */
    @Override
    public void onStateChanged(int state) {
        controller.setPlayState(player.isStarted());
        lyricPager.setRotating(player.isStarted());
        progressView.setLoadingState(player.isPreparing());
    }

    @Override
    public void onDragProgress(float percent) {
        // percent is the 0–1 fraction from the progress bar.
        player.seek(percent);
    }

    @Override
    public void onBackPressed() {
        // translationY is exactly 0 only when the panel is fully shown, so back first closes it;
        // while it is animating, back leaves the screen.
        if (playlistView.getTranslationY() == 0) {
            hidePlaylist();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play_audio;
    }

}
