/*
 * Loads the paged replies of one moment as PodcastComment items and caches the first page in a
 * file named after the moment id. The constructor replays the cached file through the base
 * handleQueryResult. Later first-page results pass through the override and rewrite the file. The
 * users array of each response fills a uid-keyed cache that parseReply uses to attach users, and
 * addReply and removeReply edit items locally and notify listeners.
 */
package cn.obvalia.talk.ui.moments.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyList extends ApiListLoader {
    private final long momentId;
    private final LongSparseArray<UserInfo> userCache = new LongSparseArray<>();

    public ReplyList(long momentId) {
        this.momentId = momentId;
        // momentId is assigned before this call because cacheFileName uses it.
        loadCache();
    }

    private void loadCache() {
        File cacheFile = new File(this.cacheFileName());
        JSONObject js = StreamFiles.readJson(cacheFile, "");
        if(js != null) {
            // Uses the base handler, so reading the cache does not save it again.
            super.handleQueryResult(js);
        }
    }

    private String cacheFileName() {
        // For moment 7 the file is the cache directory followed by CommentList7.
        return AppComponents.getPathManager().getCacheDir() + "CommentList" + this.momentId + "";
    }

    private void saveCache(JSONObject js) {
        File cacheFile;
        if(js == null) {
            cacheFile = new File(this.cacheFileName());
            cacheFile.delete();
        } else {
            cacheFile = new File(this.cacheFileName());
            StreamFiles.writeJson(js, cacheFile, "");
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

    protected PodcastComment parseReply(JSONObject js) {
        PodcastComment reply = (new PodcastComment()).parse(js);
        reply.setReplyUser(this.userCache.get(reply.getReplyTime()));
        // The user is null when its uid is not in the cache yet.
        reply.setUser(this.userCache.get(reply.getUid()));
        return reply;
    }

    @Override
    protected void fillQueryBody(JSONObject js) {
        try {
            super.fillQueryBody(js);
            js.put("", this.momentId);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    public void addReply(PodcastComment reply) {
        // Inserted at index 0, before all loaded replies.
        this.items.add(0, reply);
        this.notifyListUpdate();
    }

    public void removeReply(PodcastComment reply) {
        // Removes the first element equal to reply by equals, then notifies even if none matched.
        this.items.remove(reply);
        this.notifyListUpdate();
    }

    @Override
    protected Object parseItem(JSONObject js) {
        return this.parseReply(js);
    }

    @Override
    protected void parseExtraData(JSONObject js) {
        JSONArray userArray = js.optJSONArray("users");
        if(userArray != null && userArray.length() > 0) {
            for(int i = 0; i < userArray.length(); ++i) {
                JSONObject userJson = userArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(userJson);
                this.userCache.put(userInfo.getId(), userInfo);
            }
        }

    }

    @Override
    protected String getPath() {
        return "/ugc/live/reply/get";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
