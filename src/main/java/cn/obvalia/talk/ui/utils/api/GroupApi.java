/*
 * Wraps group chat management requests, each keyed by dialog id. Create, rename, sign change, join
 * request and join-request handling are sent tagged with a Context and report through the caller's
 * raw listener. Member removal, the quiet and fast toggles, dismissal, exit, class upgrade and
 * active shadow are sent untagged and reduced to onSuccess, or to onFailure with the server's
 * error message. A JSONException is only printed; put throws only for a null key or a non-finite
 * number, and neither occurs here.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import cn.cydevex.data.image.ImageItem;
import cn.cydevex.net.HttpTask;
import cn.weldalor.group.GroupApplyMessage;
import cn.weldalor.group.GroupApplyMessageManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupApi {

  /**
   * Name and sign are trimmed, and a null value is sent as an empty string. maxMemberCount goes
   * out as ctype, fast is always true, and avatar must be non-null because both of its URLs are
   * read.
   */
  public static void createGroup(Context context, String groupName, String groupSign,
                                 int maxMemberCount, ImageItem avatar, int groupType, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("name", groupName == null ? "" : groupName.trim());
      data.put("sign", groupSign == null ? "" : groupSign.trim());
      data.put("ctype", maxMemberCount);
      data.put("avatar", avatar.getAvatarUrl());
      data.put("origavatar", avatar.getOriginalAvatarUrl());
      data.put("fast", true);
      data.put("gtype", groupType);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequestWithTag(context,
            "/im/group/create",
            data,
            listener);
  }

  public static void changeGroupName(Context context, String groupName, long groupId, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupId);
      data.put("name", groupName);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequestWithTag(context,
            "/im/group/chgname",
            data, listener);
  }

  /**
   * The text passed in as groupName is sent as the group's sign.
   */
  public static void changeGroupSign(Context context, String groupName, long groupId, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupId);
      data.put("sign", groupName);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequestWithTag(context,
            "/im/group/chgsign",
            data,
            listener);
  }

  public static void applyToJoin(Context context, long groupId, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequestWithTag(context,
            "/im/group/askadd",
            data,
            listener);
  }

  /**
   * Applies op to the single applicant in message: that user's id is wrapped in a one-element
   * opuids array, and the group's dialog id names the group.
   */
  public static void operateApply(Context context, GroupApplyMessage message, int op, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    JSONArray uids = new JSONArray();
    uids.put(message.getUser().getId());
    try {
      data.put("dialogid", message.getGroup().getDialogId());
      data.put("op", op);
      data.put("opuids", uids);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequestWithTag(context,
            "/im/group/askop",
            data,
            listener);
  }

  public interface GroupActionCallback {
    void onSuccess();
    void onFailure(String error);
  }

  /**
   * Removes one member, with userId in a one-element opuids array, the same shape askop uses.
   */
  public static void deleteMember(long dialogId, long userId, final GroupActionCallback callback) {
    JSONObject data = new JSONObject();
    JSONArray uids = new JSONArray();
    uids.put(userId);
    try {
      data.put("dialogid", dialogId);
      data.put("opuids", uids);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/del",
            data,
        new HttpTask.OnTaskFinishListener() {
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

  public interface GenericCallback {
    void onSuccess();
    void onFailure(String error);
  }

  /**
   * Sends the opposite of groupInfo.isQuiet(), so a quiet group is set not quiet. groupInfo itself
   * is not changed here.
   */
  public static void setQuiet(final GroupInfo groupInfo, final GenericCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
      data.put("quiet", !groupInfo.isQuiet());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/setquiet",
            data,
        new HttpTask.OnTaskFinishListener() {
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

  /**
   * Toggles fast the same way, sending !isFast().
   */
  public static void setFast(final GroupInfo groupInfo, final GenericCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
      data.put("fast", !groupInfo.isFast());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/setfast",
            data,
        new HttpTask.OnTaskFinishListener() {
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

  public interface DismissCallback {
    void onSuccess();

    void onFailure(String error);
  }

  public static void dismissGroup(final GroupInfo groupInfo, final DismissCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/dismiss",
        data,
        new HttpTask.OnTaskFinishListener() {
          @Override
          public void onTaskFinish(HttpTask task) {
            if (task.result.success) {
              if (null != callback) {
                callback.onSuccess();
                // Pending join-apply messages for the group are removed after onSuccess. This sits
                // inside the callback null check, so it is skipped when callback is null.
                GroupApplyMessageManager.getInstance().removeByGroupId(groupInfo.getDialogId());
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
   * Uses the same request shape as dismissGroup but only reports the result; no local apply
   * messages are cleared.
   */
  public static void exitGroup(final GroupInfo groupInfo, final DismissCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/exit",
            data,
        new HttpTask.OnTaskFinishListener() {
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

  public interface ClassUpgradeCallback {
    void onSuccess();
    void onFailure(String error);
  }

  /**
   * Only the dialog id is sent.
   */
  public static void upgradeClass(final GroupInfo groupInfo, final ClassUpgradeCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/class/upgrade",
        data,
        new HttpTask.OnTaskFinishListener() {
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

  public interface ActiveShadowCallback {
    void onSuccess();
    void onFailure(String error);
  }

  /**
   * Inverts the current flag: a group whose shadow is disabled sends activeshadow 1, and one with
   * shadow enabled sends 0.
   */
  public static void setActiveShadow(final GroupInfo groupInfo, final ActiveShadowCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("dialogid", groupInfo.getDialogId());
      data.put("activeshadow", groupInfo.isShadowDisabled() ? 1 : 0);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/im/group/activeshadow/set",
        data,
        new HttpTask.OnTaskFinishListener() {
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
}
