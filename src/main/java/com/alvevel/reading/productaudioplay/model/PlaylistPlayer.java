/*
 * Singleton that owns the current playlist, steps through it in order, repeat-one or shuffle mode,
 * and drives the inherited audio controller from it. Every track change goes through playCurrent,
 * which starts or resets playback, refreshes a five-item preload queue on Wi-Fi, saves the
 * position and posts kChangeCurrentPlay for the notification and screens. playIndex is a position
 * in play order; in shuffle mode shuffleOrder maps it to a list index, and getPlayIndex and
 * setPlayIndex translate between the two. The list, album, mode and position are kept in two JSON
 * files per user id and reloaded on construction and on each login change.
 */
package com.alvevel.reading.productaudioplay.model;

import android.content.Context;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.net.NetworkUtils;
import cn.cydevex.util.DiskCache;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.voice.PlayState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistPlayer extends AudioPlaybackController implements AccountManager.LoginStateListener {
    /**
     * Event types posted in EnumValues; kChangeCurrentPlay is the only one this class posts.
     */
    public enum PlayEvent {
        kChangeCurrentPlay,
        kPreparingState,
        kPlayingState,
        kPlayListLoaded,
    }

    /**
     * Replaced by reference in setPlayList, and cleared in place by loadPlayState.
     */
    private ArrayList<PlayItem> playList = new ArrayList<>();
    /**
     * Position in play order, not always a list index; see shuffleOrder.
     */
    private int playIndex = 0;
    /**
     * 0 plays in list order, 1 repeats the current track on automatic advance, and 2 shuffles;
     * switchPlayMode cycles 0, 1, 2, 0.
     */
    private int playMode = 0;
    private final ArrayList<PlayStateListener> listeners = new ArrayList<>();
    private static volatile PlaylistPlayer sInstance;
    /**
     * Start of the current listening span. play resets it, and reportListenDuration reads it on
     * pause and stop.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Created with 5, the same count updatePreloadQueue fills it with; emptied on stop.
     */
    private final AudioPlayQueue preloader = AudioPlayQueue.Companion.create(5);
    /**
     * Permutation of list indexes used in shuffle mode: the item at play position p is
     * playList.get(shuffleOrder[p]). Null until the first shuffle.
     */
    private int[] shuffleOrder;

    /**
     * Album the list came from; getAlbumTitle shows its title in the notification.
     */
    private AlbumInfo mAlbum;

    @Override
    public void onLoginStateChanged() {
        loadPlayState();
        updatePlayIndex(false);
    }

    public interface PlayStateListener {
        void onStateChanged(boolean notify);
    }

    /**
     * Restores the saved state before registering for login changes, so the current item is ready
     * without starting playback.
     */
    private PlaylistPlayer(VoicePlayer player) {
        super(player);
        loadPlayState();
        updatePlayIndex(false);
        AppComponents.getAccountManager().addLoginStateListener(this);
    }

    public static PlaylistPlayer getInstance() {
        // sInstance is volatile, so the double-checked lock publishes a fully built player.
        if (sInstance == null) {
            synchronized (PlaylistPlayer.class) {
                if (sInstance == null) {
                    sInstance = new PlaylistPlayer(VoicePlayer.getInstance());
                }
            }
        }
        return sInstance;
    }

    public static void init() {
        getInstance();
    }

    public void saveState() {
        savePlayList();
        savePlayIndex();
    }

    /**
     * A null or empty list is rejected with a toast chosen by whether the album is the shared
     * AlbumInfo instance; the method returns false and keeps the old list. On success it starts
     * from the first position (in shuffle mode, the head of a fresh shuffle) and plays at once.
     */
    public boolean setPlayList(AlbumInfo album, ArrayList<PlayItem> playList) {
        if (null == playList || 0 == playList.size()) {
            if (album == AlbumInfo.getInstance()) {
                ToastUtil.show(R.string.player_collect_list_err);
            } else {
                ToastUtil.show(R.string.player_play_list_err);
            }
            return false;
        }
        mAlbum = album;

        // The caller's list is kept by reference, so later changes the caller makes to it show up
        // here.
        this.playList = playList;
        // Must run before stop and playCurrent so that getCurrentItem already reads the new list.
        updatePlayIndex(true);
        stop();
        playCurrent(true);
        savePlayList();
        return true;
    }

    private void updatePlayIndex(boolean play) {
        if (null == playList || 0 == playList.size()) {
            return;
        }

        // play true starts a new list at position 0. play false keeps a restored playIndex, which
        // loadPlayState read as a list index.
        if (play) {
            int index = 0;
            if (playMode == 2) {
                shuffle(true);
                // setPlayIndexInternal maps this list index back to the position that holds it,
                // which is 0, so playback starts at the head of the new order.
                index = shuffleOrder[0];
            }

            setPlayIndexInternal(index);
        } else {
            if (playMode == 2) {
                // shuffle(false) never moves the entry at playIndex, so shuffleOrder[playIndex]
                // equals playIndex, and a restored list index such as 3 stays both the position
                // and the list index.
                shuffle(false);
            }

            setPlayIndexInternal(playIndex);
        }
    }

    public String getAlbumTitle() {
        // mAlbum is set by loadPlayState during construction, so it is not null here.
        return mAlbum.getTitle();
    }

    public boolean hasPlayList() {
        return playList != null && playList.size() > 0;
    }

    public void switchPlayMode() {
        if (playMode == 0) {
            playMode = 1;
        } else if (playMode == 1) {
            playMode = 2;
        } else if (playMode == 2) {
            playMode = 0;
            // Leaving shuffle turns the play position into the list index it maps to, so the same
            // track stays current; with shuffleOrder {3,0,2,1} and playIndex 0, playIndex becomes
            // 3.
            playIndex = shuffleOrder[playIndex];
        }
        if (playMode == 2) {
            // Entering shuffle from mode 1 draws an order that keeps shuffleOrder[playIndex] equal
            // to playIndex, so the current track keeps its position.
            shuffle(false);
        }

        // false: only the mode changed, not the track.
        notifyListeners(false);

        savePlayIndex();
    }

    /**
     * Advances one position with wraparound, so position 4 of 5 goes to 0. In mode 1 an automatic
     * call with forceNext false replays the same item.
     */
    public void playNext(boolean forceNext) {
        if (forceNext || playMode != 1) {
            playIndex = (playIndex + 1) % playList.size();
        }
        notifyListeners(true);
        stop();
        playCurrent(true);
    }

    /**
     * Restarts the current item from its URL.
     */
    public void refresh() {
        playCurrent(true);
    }

    @Override
    public void play(Context context, String url) {
        // The listening span starts after the inherited play.
        super.play(context, url);
        startTime = System.currentTimeMillis();
    }

    @Override
    public void pause() {
        super.pause();
        // Reports the elapsed listening time on each pause.
        reportListenDuration();
    }

    @Override
    public void stop() {
        super.stop();
        // Also empties the preload queue before reporting.
        clearPreloadQueue();
        reportListenDuration();
    }

    /**
     * Mirror of playNext: position 0 wraps to the last position.
     */
    public void playPrevious(boolean forcePre) {
        if (forcePre || playMode != 1) {
            if (playIndex != 0) {
                --playIndex;
            } else {
                playIndex = playList.size() - 1;
            }
        }
        notifyListeners(true);
        stop();
        playCurrent(true);
    }

    private void playCurrent(boolean play) {
        // With play true the current URL always starts. With false it starts only if the player
        // was already started; otherwise playback rewinds to 0 and goes idle. Every caller in this
        // class passes true.
        if (play || isStarted()) {
            final PlayItem curItem = getCurrentItem();
            play(TalkApplication.getInstance(), curItem.getUrl());
        } else {
            seek(0.0F);
            setState(AUDIO_STATUS_IDLE);
        }

        // Preload, save and event run even when nothing is played, so the notification and the
        // saved position follow the new track.
        updatePreloadQueue();
        savePlayIndex();
        EventBus.getDefault().post(new EnumValue(PlayEvent.kChangeCurrentPlay));
    }

    public void togglePlay() {
        final PlayItem curItem = getCurrentItem();
        toggle(TalkApplication.getInstance(), curItem.getUrl());
    }

    public int getPlayMode() {
        return playMode;
    }

    public ArrayList<PlayItem> getPlayList() {
        return playList;
    }

    /**
     * Never null: with no list it returns a new PlayItem whose strings are empty.
     */
    public PlayItem getCurrentItem() {
        PlayItem item = getItemAt(playIndex);
        return item != null ? item : new PlayItem();
    }

    /**
     * Returns a list index: in shuffle mode the current position is mapped through shuffleOrder,
     * or 0 if no order exists yet. savePlayIndex stores this value.
     */
    public int getPlayIndex() {
        if (playMode == 2) {
            if (shuffleOrder == null || shuffleOrder.length == 0) {
                return 0;
            }
            return shuffleOrder[playIndex];
        }

        return playIndex;
    }

    /**
     * Takes a list index. In shuffle mode it searches shuffleOrder for the position that holds it,
     * so list index 3 in {2,3,0,1} becomes position 1, and an index not found is used unchanged as
     * a position. Nothing happens if that is already the current position; otherwise the new item
     * plays at once.
     */
    public void setPlayIndex(int index) {
        if (this.playMode == 2 && shuffleOrder != null) {
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == index) {
                    index = i;
                    break;
                }
            }
        }

        if (playIndex != index) {
            playIndex = index;
            notifyListeners(true);

            playCurrent(true);
        }
    }

    private void reportListenDuration() {
        // Milliseconds from startTime to now, cast to int for the report.
        long duration = System.currentTimeMillis() - startTime;
        ShareReport.reportEventWithValue(TalkApplication.getInstance(), "Ears_During", (int)duration);
    }

    /**
     * Same list-index-to-position mapping as setPlayIndex, but it always assigns and notifies and
     * never plays.
     */
    private void setPlayIndexInternal(int index) {
        if (this.playMode == 2 && shuffleOrder != null) {
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == index) {
                    index = i;
                    break;
                }
            }
        }

        playIndex = index;
        notifyListeners(true);
    }

    /**
     * index is a play position; returns null only when there is no list.
     */
    private PlayItem getItemAt(int index) {
        if (!hasPlayList()) {
            return null;
        }

        return playMode == 2 ? playList.get(shuffleOrder[index]) : playList.get(index);
    }

    private void updatePreloadQueue() {
        // Runs only on Wi-Fi with a non-empty list. It queues the URLs of five consecutive
        // positions from the current one, with wraparound, so position 3 of a 4-item list queues
        // 3, 0, 1, 2, 3 and a short list repeats entries.
        if (!NetworkUtils.isWifiConnected(TalkApplication.getInstance()) || !hasPlayList()) {
            return;
        }

        // Emptied first so the previous track's queue is dropped before the new one is handed
        // over.
        clearPreloadQueue();
        final int queueSize = 5;
        //记录播放序列
        ArrayList<String> queue = new ArrayList<>();
        int index = playIndex;
        for (int i = 0; i < queueSize; ++i) {
            PlayItem item = getItemAt(index);
            if (null != item) {
                queue.add(item.getUrl());
                ++index;
                index %= playList.size();
            }
        }

        preloader.playAll(queue);
    }

    private void clearPreloadQueue() {
        preloader.playAll(new ArrayList<String>());
    }

    public void addPlayListener(PlayStateListener listener) {
        // A listener already registered is not added twice, so it is called once per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayListener(PlayStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The current item changed in place (its collected flag): the saved list is rewritten and the
     * listeners redraw it, the playlist itself unchanged.
     */
    public void notifyItemChanged() {
        savePlayList();
        notifyListeners(false);
    }

    /** Playing or about to play (preparing counts, as for the notification). */
    public boolean isPlaying() {
        return isStarted();
    }

    @Override
    public void onStatusChanged(PlayState state) {
        super.onStatusChanged(state);
        if (null == playList || 0 == playList.size()) {
            return;
        }
        // 4: playback finished, 5: playback failed
        if (getState() == AUDIO_STATUS_COMPLETE) {
            playNext(false);
        } else if (getState() == AUDIO_STATUS_ERROR) {
            playWithNetworkCheck();
        }

        if (isStarted()) {
            NotificationController.getInstance().setVisible(true);
        }

        EventBus.getDefault().post(new EnumValue(PlayEvent.kChangeCurrentPlay));
    }

    /**
     * With a network, skip to the next item. Without one, scan positions from the current one,
     * with wraparound, for the first item whose URL is in the disk cache and play it; the current
     * item is checked first. If nothing is cached, show a network error and stop.
     */
    private void playWithNetworkCheck() {
        boolean hasNetwork = NetworkUtils.isConnected(TalkApplication.getInstance());
        if (!hasNetwork) {
            if (hasCachedItem()) {
                int validIndex = playIndex;
                boolean foundValid = false;
                // The loop runs at most list-size times, so each position is checked at most once.
                for (int i = 0; i < playList.size(); ++ i) {
                    PlayItem item = getItemAt(validIndex);
                    if (item != null) {
                        String url = item.getUrl();
                        if (DiskCache.getInstance().isCached(url)) {
                            foundValid = true;
                            break;
                        }

                        ++ validIndex;
                        validIndex %= playList.size();
                    }
                }

                if (foundValid) {
                    // validIndex is a play position; setPlayIndex takes the list index
                    setPlayIndex(playMode == 2 ? shuffleOrder[validIndex] : validIndex);
                } else {
                    ToastUtil.showLong(R.string.read_network_error);
                    stop();
                }
            }  else {
                ToastUtil.showLong(R.string.read_network_error);
                stop();
            }
        } else {
            playNext(false);
        }
    }

    /**
     * changePlay tells listeners whether the current track changed; the loop indexes the live
     * listener list.
     */
    private void notifyListeners(boolean changePlay) {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onStateChanged(changePlay);
        }
    }

    /**
     * Fills shuffleOrder with 0 to n-1, then swaps each slot with a random one. With firstShuffle
     * false, any swap touching playIndex is skipped, so shuffleOrder[playIndex] stays equal to
     * playIndex; with n 4 and playIndex 2, slot 2 always holds 2.
     */
    private void shuffle(boolean firstShuffle) {
        shuffleOrder = new int[playList.size()];
        for (int i = 0; i < shuffleOrder.length; ++i) {
            shuffleOrder[i] = i;
        }

        for (int i = 0; i < shuffleOrder.length; ++i ) {
            // Uniform over 0 to n-1, because Math.random is always below 1.
            int randIndex = (int)(shuffleOrder.length * Math.random());
            if (firstShuffle || (i != playIndex && randIndex != playIndex)) {
                int temp = shuffleOrder[i];
                shuffleOrder[i] = shuffleOrder[randIndex];
                shuffleOrder[randIndex] = temp;
            }
        }
    }

    /**
     * True if any list item's URL is in the disk cache; lets playWithNetworkCheck skip the scan
     * when nothing can play offline.
     */
    private boolean hasCachedItem() {
        for (PlayItem item : playList) {
            if (DiskCache.getInstance().isCached(item.getUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 加载缓存的播放状态
     */
    private void loadPlayState() {
        // Resets to an empty list, a new AlbumInfo, mode 0 and position 0 first, so the player
        // starts empty when readJson returns null for this user.
        playList.clear();
        mAlbum = new AlbumInfo();
        playMode = 0;
        playIndex = 0;

        final String playListPath = getPlayListPath();
        JSONObject objPlayList = StreamFiles.readJson(new File(playListPath), "");
        if (objPlayList != null) {
            parsePlayList(objPlayList);
        }

        String playIndexPath = getIndexPath();
        JSONObject objPlayIndex = StreamFiles.readJson(new File(playIndexPath), "");
        if (objPlayIndex != null) {
            // The stored playindex is a list index (see savePlayIndex); updatePlayIndex(false)
            // then rebuilds shuffleOrder around it.
            parseIndex(objPlayIndex);
        }
    }

    /**
     * 缓存播放列表
     */
    private void savePlayList() {
        // Serialises each item with PlayItem.toJson, plus the album. A JSONException leaves the
        // object partly filled, and it is written anyway.
        JSONObject obj = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            if (null != playList) {
                for (PlayItem item : playList) {
                    items.put(item.toJson());
                }
            }
            obj.put("playlist", items);
            obj.put("album", mAlbum.toJson());
        } catch (JSONException e) {
        }
        StreamFiles.writeJson(obj, new File(getPlayListPath()), "");
    }


    /**
     * 缓存播放模式和播放索引
     */
    private void savePlayIndex() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("playmode", playMode);
            // Stores the list index from getPlayIndex rather than the shuffle position, because
            // shuffleOrder is not saved and is redrawn on load.
            obj.put("playindex", getPlayIndex());
        } catch (JSONException e) {
        }

        StreamFiles.writeJson(obj, new File(getIndexPath()), "");
    }

    private String getPlayListPath() {
        // Cache directory plus a fixed name plus the uid, which is read at call time, so each
        // account has its own file.
        return AppComponents.getPathManager().getCacheDir()
                + "playlist"
                + AppComponents.getAccountManager().getUid();
    }

    private String getIndexPath() {
        return AppComponents.getPathManager().getCacheDir()
                + "idandmode"
                + AppComponents.getAccountManager().getUid();
    }

    private void parsePlayList(JSONObject object) {
        JSONArray items = object.optJSONArray("playlist");
        // Appends to playList without clearing it, which relies on loadPlayState having cleared
        // the list first.
        if (items != null && items.length() > 0) {
            for (int i = 0; i < items.length(); ++i) {
                JSONObject itemObject = items.optJSONObject(i);
                PlayItem item = new PlayItem();
                item.parseJson(itemObject);
                playList.add(item);
            }
        }

        JSONObject albumObj = object.optJSONObject("album");
        mAlbum = new AlbumInfo();
        mAlbum.parse(albumObj);
    }

    private void parseIndex(JSONObject object) {
        playMode = object.optInt("playmode");
        playIndex = object.optInt("playindex");
    }
}
