/*
 * Stand-in for the app's backend (stubs/server): the paths of the user pages and the Me tab
 * (com.alvevel.reading.user), answered from the store's users in the shapes their callers read:
 * the follow and fans lists (FollowListLoader) of the follows FollowManager stores
 * (Store.follows), a user's album (PhotoListLoader, ServicerPhotoActivity,
 * ServicerPhotoEditActivity), blocking (BlacklistApi), remarks (ProfileApi.setRemark) and reports
 * (ReportApi). The profile (AppPaths) shows what these store.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.User;

final class UserPaths {
    /** The reports received, as sent, with who sent them and when. */
    private final List<JSONObject> reports = new ArrayList<>();
    private long nextPhotoId = 1;

    private UserPaths() {
    }

    static void register(Map<String, Server.Handler> routes) {
        UserPaths paths = new UserPaths();
        routes.put("/base/follow/follow/list", r -> follows(r, false));
        routes.put("/base/follow/fans/list", r -> follows(r, true));

        routes.put("/media/photo/get", r -> {
            r.user();
            JSONArray photos = new JSONArray();
            List<JSONObject> all = r.store.user(r.body.optLong("owner")).photos;
            for (int i = all.size() - 1; i >= 0; i--) {
                photos.put(new JSONObject(all.get(i).toString()).put("tiny", StartPaths.url(r, all.get(i).getString("tiny")))
                        .put("origin", StartPaths.url(r, all.get(i).getString("origin"))));
            }
            return Request.obj("ent", StartPaths.page(r, photos));
        });
        // ServicerPhotoActivity: the pictures it uploaded (/upload/photo), {tiny, origin} each, their uris
        routes.put("/media/photo/add", r -> {
            User user = r.user();
            JSONArray infos = r.body.optJSONArray("infos");
            for (int i = 0; infos != null && i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                user.photos.add(Request.obj("id", paths.nextPhotoId++, "owner", user.uid,
                        "tiny", info.optString("tiny"), "origin", info.optString("origin")));
            }
            return new JSONObject();
        });
        routes.put("/media/photo/del", r -> {
            User user = r.user();
            JSONArray pids = r.body.optJSONArray("pids");
            for (int i = 0; pids != null && i < pids.length(); i++) {
                long pid = pids.getLong(i);
                user.photos.removeIf(photo -> photo.optLong("id") == pid);
            }
            return new JSONObject();
        });

        routes.put("/account/black/add", r -> {
            User user = r.user();
            User blocked = r.store.user(r.body.optLong("bid"));
            if (blocked.uid == user.uid) {
                throw new Request.ApiError(-1, "不能拉黑自己");
            }
            user.blocked.add(blocked.uid);
            return new JSONObject();
        });
        routes.put("/account/black/del", r -> {
            r.user().blocked.remove(r.body.optLong("bid"));
            return new JSONObject();
        });
        // an empty name takes the remark away
        routes.put("/account/set/remark", r -> {
            User user = r.user();
            User peer = r.store.user(r.body.optLong("peer"));
            if (r.body.optString("name").trim().isEmpty()) {
                user.remarks.remove(peer.uid);
            } else {
                user.remarks.put(peer.uid, r.body.optString("name").trim());
            }
            return new JSONObject();
        });
        // ReportUserActivity: reason {"content"}, rcontent {"pics": the uploaded pictures' urls}
        routes.put("/base/report/msg/add", r -> {
            User user = r.user();
            r.store.user(r.body.optLong("bereportedid"));
            paths.reports.add(new JSONObject(r.body.toString()).put("reporter", user.uid)
                    .put("ct", System.currentTimeMillis() / 1000));
            Server.LOG.info("report from " + user.uid + ": " + r.body.optString("reason"));
            return new JSONObject();
        });
    }

    /** The users the owner follows (or who follow the owner), newest first, as the asking user names them. */
    private static JSONObject follows(Request r, boolean fans) throws Exception {
        User viewer = r.user();
        long owner = r.store.user(r.body.optLong("owner")).uid;
        List<Long> listed = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> follower : r.store.follows.entrySet()) {
            if (!fans && follower.getKey() == owner) {
                listed.addAll(follower.getValue());
            } else if (fans && follower.getValue().contains(owner)) {
                listed.add(follower.getKey());
            }
        }
        listed.sort((a, b) -> Long.compare(since(r, fans, owner, b), since(r, fans, owner, a)));
        JSONArray items = new JSONArray();
        JSONArray users = new JSONArray();
        JSONArray vips = new JSONArray();
        for (long uid : listed) {
            User user = r.store.user(uid);
            items.put(Request.obj("uid", uid, "ct", since(r, fans, owner, uid),
                    "ismutual", r.store.isFollowing(owner, uid) && r.store.isFollowing(uid, owner)));
            users.put(AccountPaths.userInfo(user).put("rmk", viewer.remarks.getOrDefault(uid, "")));
            vips.put(AppPaths.vipInfo(user));
        }
        JSONObject page = StartPaths.page(r, items);
        return Request.obj("ent", page.put("users", users).put("vipinfos", vips));
    }

    /** When the follow between the owner and uid was made. */
    private static long since(Request r, boolean fans, long owner, long uid) {
        return r.store.followTimes.getOrDefault(fans ? uid + ":" + owner : owner + ":" + uid, 0L);
    }
}
