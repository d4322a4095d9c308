/*
 * Sends requests that create and delete general comments and live replies, and turns each result
 * into a callback. Both add methods build the same payload shape: replied holds the uid of the
 * comment being answered, or 0, plus either text or an audio URL with its length. On success the
 * response's ext.users list is indexed by id, so the PodcastComment parsed from ent.info can be
 * given a UserInfo before onSuccess is called.
 */
package cn.obvalia.talk.ui.utils.api;

import android.text.TextUtils;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.common.track.ApiHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi {

  public interface CommentActionCallback {
    void onSuccess();
    void onFailure(String error);
  }

  /**
   * type, id and cid are sent as commenttype, bussid and cid. With a null callback the call runs
   * without reporting back.
   */
  public static void deleteComment(int type, long id, long cid, final CommentActionCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("commenttype", type);
      data.put("bussid", id);
      data.put("cid", cid);
    } catch (JSONException e) {}

    ApiHelper.sendRequest("/ugc/generalcomment/comment/delete", data, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
          if (null != callback) {
            callback.onSuccess();
          }
        } else {
          if (null != callback) {
            callback.onFailure(task.result.getErrorMessage());
          }
        }
      }
    });
  }

  public interface CommentAddCallback {
    void onSuccess(PodcastComment podcastComment);
    void onFailure(String error);
  }

  public static void addComment(int type,
                                long id,
                                PodcastComment podcastComment,
                                String audio,
                                int audioLength,
                                String comment,
                                final CommentAddCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("commenttype", type);
      data.put("bussid", id);
      if (null != podcastComment) {
        data.put("replied", podcastComment.getUid());
      } else {
        data.put("replied", 0);
      }
      // Audio takes priority: when audio is non-empty, the comment text is not sent at all.
      // Otherwise a null comment is sent as an empty string and any other comment is trimmed.
      if (TextUtils.isEmpty(audio)) {
        data.put("text", comment == null ? "" : comment.trim());
      } else {
        data.put("audio", audio);
        data.put("audiolen", audioLength);
      }
    } catch (JSONException e) {

    }

    ApiHelper.sendRequest(
        "/ugc/generalcomment/comment/add",
        data,
        new HttpTask.OnTaskFinishListener() {
          @Override
          public void onTaskFinish(HttpTask task) {
            if (task.result.success) {
              HashMap<Long, UserInfo> map = new HashMap<>();
              // If a successful response lacks ext or ent, the method returns without calling
              // either callback method.
              if (!task.result.data.has("ext")) {
                return;
              }
              JSONObject extObj = task.result.data.optJSONObject("ext");
              JSONArray array = extObj.optJSONArray("users");
              for (int i = 0; array != null && i < array.length(); ++i) {
                UserInfo userInfo = new UserInfo().fromJson(array.optJSONObject(i));
                map.put(userInfo.getId(), userInfo);
              }


              if (!task.result.data.has("ent")) {
                return;
              }
              JSONObject entObj = task.result.data.optJSONObject("ent");
              JSONObject infoObj = entObj.optJSONObject("info");
              // The new comment is parsed from ent.info; if its author is not in ext.users, the
              // map lookup gives null and setUser receives null.
              PodcastComment comment = new PodcastComment().parse(infoObj);
              comment.setUser(map.get(Long.valueOf(comment.getUid())));
              comment.setReplyUser(map.get(Long.valueOf(comment.getReplyTime())));

              if (null != callback) {
                callback.onSuccess(comment);
              }
            } else {
              if (null != callback) {
                callback.onFailure(task.result.getErrorMessage());
              }
            }
          }
        });
  }

  /**
   * Live replies are addressed by lid instead of by commenttype and bussid.
   */
  public static void deleteLiveReply(long id, long cid, final CommentActionCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("lid", id);
      data.put("cid", cid);
    } catch (JSONException e) {
    }

    ApiHelper.sendRequest("/ugc/live/reply/del", data, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
          if (null != callback) {
            callback.onSuccess();
          }
        } else {
          if (null != callback) {
            callback.onFailure(task.result.getErrorMessage());
          }
        }
      }
    });
  }

  public static void addLiveReply(long bussId,
                                  PodcastComment podcastComment,
                                  String audioUrl,
                                  int audioLength,
                                  String content,
                                  JSONArray images,
                                  final CommentAddCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("lid", bussId);
      if (null != podcastComment) {
        data.put("replied", podcastComment.getUid());
      } else {
        data.put("replied", 0);
      }

      if (TextUtils.isEmpty(audioUrl)) {
        data.put("text", content == null ? "" : content.trim());
      } else {
        data.put("audio", audioUrl);
        data.put("audiolen", audioLength);
      }

      // A null or empty images array is left out of the payload.
      if (null != images && images.length() > 0) {
        data.put("image", images);
      }
    } catch (JSONException e) {

    }

    ApiHelper.sendRequest(
        "/ugc/live/reply",
        data,
        new HttpTask.OnTaskFinishListener() {
          @Override
          public void onTaskFinish(HttpTask task) {
            if (task.result.success) {
              // Users are indexed by their long id in a LongSparseArray, and an id with no entry
              // gives null.
              android.support.v4.util.LongSparseArray<UserInfo> userMap = new android.support.v4.util.LongSparseArray<>();

              JSONArray users = task.result.data.optJSONObject("ext").optJSONArray("users");
              for (int i = 0; users != null && i < users.length(); ++i) {
                UserInfo userInfo = new UserInfo().fromJson(users.optJSONObject(i));
                userMap.put(userInfo.getId(), userInfo);
              }

              JSONObject entObj = task.result.data.optJSONObject("ent");
              JSONObject infoObj = entObj.optJSONObject("info");
              PodcastComment comment = new PodcastComment().parse(infoObj);
              comment.setUser(userMap.get(comment.getUid()));
              comment.setReplyUser(userMap.get(comment.getReplyTime()));

              if (null != callback) {
                callback.onSuccess(comment);
              }
            } else {
              if (null != callback) {
                callback.onFailure(task.result.getErrorMessage());
              }
            }
          }
        });
  }
}
