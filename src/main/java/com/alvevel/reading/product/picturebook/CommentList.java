/*
 * Loads a paged list of comments for one business id and comment type from the comment-list
 * endpoint, parsing each item into a PodcastComment linked to its user and replied-to user.
 * parseExtra collects users, VIP status and the total count from the response, and parseComment
 * looks users up in the map that parseExtra fills. A fresh first-page result is written to a cache
 * file, which the constructor reads back so the list can hold data before any request. addComment,
 * removeComment and the count methods change only local state.
 */
package com.alvevel.reading.product.picturebook;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.vip.model.VipStatus;

import java.io.File;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends ApiListLoader {

    @Override
    protected Object parseItem(JSONObject jsonData) {
        return parseComment(jsonData);
    }

    private final long bussId;
    private final int commentType;

    /**
     * Keyed by uid; entries in this map and in userMap accumulate across responses and are never
     * removed here.
     */
    private LongSparseArray<VipStatus> vipInfos = new LongSparseArray<>();
    private final LongSparseArray<UserInfo> userMap = new LongSparseArray<>();
    private long count;

    public CommentList(long bussId, int type) {
        super();
        this.bussId = bussId;
        this.commentType = type;
        // Reads the cached first page at construction, so the list may already hold items before
        // the first request.
        loadCache();
    }

    private void loadCache() {
        JSONObject cacheObject = StreamFiles.readJsonFromFile(new File(cacheFilePath()), "");
        if (null == cacheObject) {
            return;
        }
        // Calls the base handler directly rather than this class's override, so replaying the
        // cache does not write the same data back to the file.
        super.handleQueryResult(cacheObject);
    }

    private String cacheFilePath() {
        // The path is the data dir followed by CommentList and the business id, so id 42 gives the
        // data dir plus CommentList42.
        return AppComponents.getPathManager().getDataDir() + "CommentList" + bussId + "";
    }

    private void saveToCache(JSONObject object) {
        // A null result removes the cache file instead of writing one.
        if (null == object) {
            (new File(cacheFilePath())).delete();
            return;
        }
        StreamFiles.writeJsonToFile(object, new File(cacheFilePath()), "");
    }

    public long getCommentCount() {
        return count;
    }

    @Override
    protected void handleQueryResult(JSONObject jsonData) {
        super.handleQueryResult(jsonData);
        // Only a fresh result replaces the cache; results from loading more are not saved, so the
        // file holds the first page only.
        if (!isLoadingMore()) {
            saveToCache(jsonData);
        }
    }

    @Override
    protected String getPath() {
        return "/ugc/generalcomment/comment/list";
    }

    protected PodcastComment parseComment(JSONObject jsonData) {
        PodcastComment podcastComment = (new PodcastComment()).parse(jsonData);
        // "replied" (getReplyTime) holds the uid of the user replied to, as getReplyUser reads it.
        podcastComment.setReplyUser(userMap.get(podcastComment.getReplyTime()));
        podcastComment.setUser(userMap.get(podcastComment.getUid()));
        return podcastComment;
    }

    @SneakyThrows
    @Override
    protected void fillQueryBody(JSONObject jsonInput) {
        super.fillQueryBody(jsonInput);
        jsonInput.put("commenttype", commentType);
        jsonInput.put("bussid", bussId);
    }

    /**
     * Puts the comment at the head of the list and notifies listeners; the count is not changed,
     * so callers adjust it with incrementCount.
     */
    public void addComment(PodcastComment podcastComment) {
        items.add(0, podcastComment);
        notifyListUpdate();
    }

    public void removeComment(PodcastComment podcastComment) {
        // Removal matches by the comment's equals; listeners are notified even when nothing was
        // removed.
        items.remove(podcastComment);
        notifyListUpdate();
    }

    public void decrementCount() {
        count--;
    }

    public void incrementCount() {
        count++;
    }

    public boolean isVip(long uid) {
        VipStatus vipStatus = vipInfos.get(uid);
        // A uid with no vipinfos entry counts as non-VIP.
        return vipStatus != null && vipStatus.isVip();
    }

    @Override
    protected void parseExtra(JSONObject jsonData) {
        JSONArray userJsonArray = jsonData.optJSONArray("users");
        if (null != userJsonArray && userJsonArray.length() > 0) {
            for (int i = 0; i < userJsonArray.length(); ++i) {
                JSONObject userJson = userJsonArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(userJson);
                userMap.put(userInfo.getId(), userInfo);
            }
        }
        // Overwritten by every response; a missing count reads as 0.
        count = jsonData.optInt("count");

        JSONArray vipsJson = jsonData.optJSONArray("vipinfos");
        if (vipsJson != null) {
            for (int i = 0; i < vipsJson.length(); i++) {
                VipStatus vipStatus = new VipStatus();
                vipStatus.parse(vipsJson.optJSONObject(i));
                vipInfos.put(vipStatus.getUid(), vipStatus);
            }
        }
    }
}
