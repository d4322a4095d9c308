/*
 * Loads the moments owned by one user from /ugc/live/get and keeps the first page in a per-owner
 * cache file. The constructor replays that file through the base handleQueryResult, so a cached
 * list is available before any request. Later first-page results pass through the override here,
 * which rewrites the file. addMoment, removeMoment and updateMoment edit items and notify
 * listeners, and the user cache filled by parseExtraData supplies authors.
 */
package cn.obvalia.talk.ui.moments.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastList extends ApiListLoader {

    private final LongSparseArray<UserInfo> userCache = new LongSparseArray<>();
    private long ownerId;

    public PodcastList() {
        // Defaults to the signed-in account's user id.
        this(AppComponents.getAccountManager().getUserId());
    }

    public PodcastList(long ownerId) {
        this.ownerId = ownerId;
        // ownerId must be set before loadCache, because the cache file name is built from it.
        this.loadCache();
    }

    private void loadCache() {
        File cacheFile = new File(this.cacheFileName());
        JSONObject js = StreamFiles.readJson(cacheFile, "");
        if(js != null) {
            // Calls the base handleQueryResult directly, so loading the cache does not write the
            // same data back to disk.
            super.handleQueryResult(js);
        }
    }

    private String cacheFileName() {
        // For owner 42 the name is the cache directory followed by MyPodcastList42.
        return AppComponents.getPathManager().getCacheDir() + "MyPodcastList" + this.ownerId + "";
    }

    private void saveCache(JSONObject js) {
        File cacheFile;
        // A null result deletes the cache file instead of writing it.
        if(js == null) {
            cacheFile = new File(this.cacheFileName());
            cacheFile.delete();
        } else {
            cacheFile = new File(this.cacheFileName());
            StreamFiles.writeJson(js, cacheFile, "");
        }

    }

    protected Moment parseMoment(JSONObject js) {
        Moment m = new Moment().parse(js);
        m.setAuthor(this.userCache.get(m.getUid()));
        return m;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    public void addMoment(Moment moment) {
        this.items.add(0, moment);
        this.notifyListUpdate();
    }

    public void removeMoment(Moment moment) {
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            Moment m = (Moment)iterator.next();
            // Matching is by id, not identity. Only the first match is removed, and listeners are
            // notified even when nothing matched.
            if(m.getId() == moment.getId()) {
                this.items.remove(m);
                break;
            }
        }

        this.notifyListUpdate();
    }

    public void updateMoment(Moment moment) {
        for(int i = 0; i < this.items.size(); ++i) {
            Moment m = (Moment)this.items.get(i);
            // Every item with the same id is replaced in place, keeping its position. With no
            // match the list is unchanged, but listeners are still notified.
            if(moment.getId() == m.getId()) {
                this.items.remove(i);
                this.items.add(i, moment);
            }
        }

        this.notifyListUpdate();
    }

    @Override
    protected void fillQueryBody(JSONObject js) {
        try {
            super.fillQueryBody(js);
            js.put("owner", this.ownerId);
            js.put("filter", 1);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    protected void handleQueryResult(JSONObject js) {
        super.handleQueryResult(js);
        // only the first page is cached
        if(!this.isLoadingMore()) {
            this.saveCache(js);
        }

    }

    @Override
    protected Object parseItem(JSONObject js) {
        return this.parseMoment(js);
    }

    @Override
    protected void parseExtraData(JSONObject js) {
        JSONArray userArray = js.optJSONArray("users");
        if(userArray != null && userArray.length() > 0) {
            int i = 0;

            for(int n = userArray.length(); i < n; ++i) {
                JSONObject userJson = userArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(userJson);
                this.userCache.put(userInfo.getId(), userInfo);
            }
        }

    }

    @Override
    protected String getPath() {
        return "/ugc/live/get";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
