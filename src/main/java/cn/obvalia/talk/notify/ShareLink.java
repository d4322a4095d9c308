/*
 * Models a share link that can be built from an app URI, from a JSON action, or from an id or a
 * user, and turns it into navigation. The numeric type is kept as a long and mapped to ShareType
 * only when read, so unknown numbers become kUnknown. handleUri parses query parameters into a
 * link and passes it to handleShare, which opens the screen matching the type. parseJson and
 * toJson move the type-specific fields to and from JSON; toJson writes only podcast, group apply,
 * live, album and program data.
 */
package cn.obvalia.talk.notify;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.moments.honor.PodcastDetailActivity;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLink implements Serializable {

    public enum ShareType {
        kUnknown(-1),
        kShare(1),
        kServicerProfile(2),
        kChat(3),
        kGroupApply(4),
        kSharePodcast(5),
        kShareCourse(6),
        kShareNotes(7),
        kShareBanner(8),
        kApplyGroup(9),
        kNewUrl(10),
        kShareDirectBroadcasting(11),
        kShareCourseSpecial(12),
        kShareCourseCategory(13),
        kShareAlbum(14),
        kShareProgram(15),
        kSharePictureBookProduct(16);

        private final int value;

        ShareType(int value) {
            this.value = value;
        }

        /**
         * Linear scan over all constants. A value with no constant, such as 99 or 0, returns
         * kUnknown rather than null.
         */
        public static ShareType fromValue(int value) {
            for (ShareType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return kUnknown;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Raw type number as received; getType gives the enum view.
     */
    private long type;
    /**
     * Referrer id. It is set from the current user for live links built by id, or from a refer
     * query parameter or JSON field.
     */
    private long refer;
    private String title;
    private long podcastId;
    private long dialogId;
    private String webUrl;
    private long liveId;
    private long notesId;
    private long albumId;
    private long programId;

    private UserInfo servicerUser;

    // 分享的数据
    private String shareTitle;
    private String shareDescription;
    private String shareThumb;
    private String shareUrl;
    private GroupInfo groupInfo;

    public ShareLink() {}

    /**
     * Stores id in the field that matches type; for example, type 5 sets podcastId. A type without
     * a matching field keeps only type and title. A live link also records the current user id as
     * its referrer.
     */
    public ShareLink(long type, String title, long id) {
        this.type = type;
        this.title = title;
        if (type == ShareType.kSharePodcast.getValue()) {
            podcastId = id;
        } else if (type == ShareType.kShareNotes.getValue()) {
            notesId = id;
        } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
            liveId = id;
            refer = AppComponents.getAccountManager().getUid();
        } else if (type == ShareType.kShareProgram.getValue()) {
            programId = id;
        } else if (type == ShareType.kShareAlbum.getValue()) {
            albumId = id;
        }
    }

    public ShareLink(long type, String title, UserInfo user) {
        this.type = type;
        this.title = title;
        servicerUser = user;
    }

    /**
     * 区分uri代表的分享链接
     *
     * @param context 当前页面
     * @param uri     分享链接代表的对象
     */
    public static void handleUri(Context context, Uri uri) {
        // A null uri does nothing. A non-empty route parameter takes priority and is opened by the
        // router; context must then be an Activity, or the cast throws.
        if (null != uri) {
            String strRoute = uri.getQueryParameter("route");
            if (null != strRoute && strRoute.length() > 0) {
                Router.getInstance().open((Activity)context, strRoute);
                return;
            }

            ShareLink link = null;
            // Only plain digit strings pass, so empty, negative or signed values are ignored.
            // Digit strings beyond int or long range still make parsing throw.
            Pattern pattern = Pattern.compile("[0-9]+");
            String strType = uri.getQueryParameter("type");
            String strId = uri.getQueryParameter("id");
            if (null != strType && null != strId
                    && pattern.matcher(strType).matches() && pattern.matcher(strId).matches()) {
                int type = Integer.parseInt(strType);
                long id = Long.parseLong(uri.getQueryParameter("id"));
                String strRefer = uri.getQueryParameter("refer");
                // Only profile, podcast, live, album and program types produce a link; any other
                // type leaves link null and nothing happens.
                if (type == ShareType.kServicerProfile.getValue()) {
                    link = new ShareLink(type, "", new UserInfo(id));
                } else if (type == ShareType.kSharePodcast.getValue() || type == ShareType.kShareDirectBroadcasting.getValue()
                        || type == ShareType.kShareAlbum.getValue() || type == ShareType.kShareProgram.getValue()) {
                    link = new ShareLink(type, "", id);
                }  else if (type == ShareType.kShareCourse.getValue()) {

                }

                if (null != link) {
                    // A valid refer replaces any referrer set by the constructor. Example:
                    // ?type=11&id=42&refer=7 builds a live link for 42 whose refer becomes 7
                    // instead of the current user id.
                    if (!TextUtils.isEmpty(strRefer) && pattern.matcher(strRefer).matches()) {
                        link.setRefer(Long.parseLong(strRefer));
                    }

                    // The boolean result is not used here.
                    handleShare(context, link);
                }
            }
        }
    }

    /**
     * 处理分享链接
     *
     * @param context 当前页面
     * @param link    分享链接
     */
    public static boolean handleShare(final Context context, final ShareLink link) {
        // Returns true once it starts navigation or a request. Returns false when the type has no
        // branch, such as live, album or program, or when the data it needs is missing.
        if (link.getType() == ShareType.kGroupApply) {
            if (null != link.getGroupInfo()) {
                GroupApplyActivity.openFromContext(context, link.getGroupInfo().getDialogId());
                return true;
            }
        } else if (link.getType() == ShareType.kChat) {
            if (null != link.getServicer()) {
                ChatItemData chatItem = new ChatItemData(link.getServicer());
                ChatActivity.launch(context, chatItem);
                return true;
            }
        } else if (ShareType.kServicerProfile == link.getType()) {
            if (null != link.getServicer()) {
                UserDetailNavigator.openUserDetail(context, link.getServicer());
                return true;
            }
        } else if (ShareType.kShare == link.getType()) {
            if (context instanceof Activity) {
            }
        } else if (ShareType.kApplyGroup == link.getType()) {
            // Returns true as soon as the request is sent; the outcome is reported later in the
            // callback.
            GroupApi.applyToJoin(context, link.getDialogId(), new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // On success a prompt is shown. Error code 5 opens the group chat for this
                    // dialog id instead, and any other failure shows the server's error message.
                    if (task.result.success) {
                        ToastUtil.show(context.getString(R.string.im_apply_success_prompt));
                    } else if (task.result.errorCode == 7) {
                        ToastUtil.show(task.result.getErrorMessage());
                    } else if (task.result.errorCode == 5) {
                        GroupInfo info = new GroupInfo(link.getDialogId());
                        ChatItemData chatItem =
                                new ChatItemData(AppComponents.getChatManager().getOrCreateGroupChat(info));
                        ChatActivity.launch(context, chatItem);
                    } else {
                        ToastUtil.show(task.result.getErrorMessage());
                    }
                }
            });
            return true;
        } else if (ShareType.kNewUrl == link.getType()) {
            if (!TextUtils.isEmpty(link.getWebUrl())) {
                WebViewActivity.open(context, link.getWebUrl());
                return true;
            }
        } else if (ShareType.kSharePodcast == link.getType()) {
            // No id check is made: a podcast link always opens the detail screen with its stored
            // id.
            PodcastDetailActivity.start(context, link.getPodcastId());
            return true;
        }

        return false;
    }

    /**
     * Fills this object in place and returns it, or returns null for a null action. Only the
     * fields for the parsed type are written; others keep earlier values. Without a data object
     * only type and title change. Missing ids read as 0 and missing strings as empty.
     */
    public ShareLink parseJson(JSONObject jsonAction) {
        if (null == jsonAction) {
            return null;
        }

        type = jsonAction.optLong("type");
        title = jsonAction.optString("title");
        JSONObject data = jsonAction.optJSONObject("data");
        if (null != data) {
            if (type == ShareType.kShare.getValue()) {
                shareUrl = data.optString("url");
                shareTitle = data.optString("title");
                shareDescription = data.optString("description");
                shareThumb = data.optString("thumb");
            } else if ((type == ShareType.kServicerProfile.getValue()) ||
                    (type == ShareType.kChat.getValue())) {
                // Profile and chat links both read the user from user_info.
                servicerUser = new UserInfo().fromJson(data.optJSONObject("user_info"));
            } else if (type == ShareType.kGroupApply.getValue()) {
                groupInfo = new GroupInfo().parseInfo(data.optJSONObject("group_info"));
            } else if (type == ShareType.kSharePodcast.getValue()) {
                podcastId = data.optLong("podcast_id");
            } else if (type == ShareType.kApplyGroup.getValue()) {
                dialogId = data.optLong("dialog_id");
            } else if (type == ShareType.kNewUrl.getValue()) {
                webUrl = data.optString("url");
            } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
                liveId = data.optLong("live_id");
                // Refer defaults to 0 when absent.
                refer = data.optLong("refer", 0);
            } else if (type == ShareType.kShareAlbum.getValue()) {
                albumId = data.optLong("album_id");
            } else if (type == ShareType.kShareProgram.getValue()) {
                programId = data.optLong("program_id");
            }
        }

        return this;
    }

    /**
     * Builds a new object with type, title and a data object; types without a branch get an empty
     * data object. Share fields, users, dialog id and URL are not written, so those links do not
     * survive a toJson then parseJson round trip.
     */
    public JSONObject toJson() {
        JSONObject jsonRet = new JSONObject();
        JSONObject jsonData = new JSONObject();
        try {
            jsonRet.put("type", type);
            jsonRet.put("title", title);
            if (type == ShareType.kSharePodcast.getValue()) {
                jsonData.put("podcast_id", podcastId);
            } else if (type == ShareType.kGroupApply.getValue()) {
                jsonData.put("group_info", groupInfo.infoToJson());
            } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
                jsonData.put("live_id", liveId);
                jsonData.put("refer", refer);
            } else if (type == ShareType.kShareAlbum.getValue()) {
                jsonData.put("album_id", albumId);
            } else if (type == ShareType.kShareProgram.getValue()) {
                jsonData.put("program_id", programId);
            }
            jsonRet.put("data", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRet;
    }

    /**
     * Narrows the long to int before the lookup, so a value outside int range wraps and may map to
     * a different type or to kUnknown.
     */
    private ShareType getType() {
        return ShareType.fromValue((int) type);
    }

    private UserInfo getServicer() {
        return servicerUser;
    }

    private GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public long getPodcastId() {
        return podcastId;
    }

    private long getDialogId() {
        return dialogId;
    }

    private String getWebUrl() {
        return webUrl;
    }

    private void setRefer(long refer) {
        this.refer = refer;
    }
}
