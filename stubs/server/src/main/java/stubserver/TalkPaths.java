/*
 * Stand-in for the app's backend (stubs/server): the paths of the talk screens
 * (cn.obvalia.talk.ui): creating, renaming, muting, searching, leaving and dismissing groups,
 * their signs, icons and join settings, removing members and naming admins (GroupApi,
 * GroupAdminManager, RankSearchList), the classes a user created (ClassCreateList), the
 * single-chat open report (SingleChatApi), and the moments feed
 * with its likes, shares, posts, details and replies (HonorList, LiveApi, ReplyList, CommentApi).
 * Moments begin from the seed's "moments"; the rest lives in memory like the Store.
 *
 * Several of the app's moment fields and request keys are blank in the first commit (a moment's
 * and a reply's id and time, the reply list's moment id): they are read and answered under that
 * blank key, as ImPaths does for the chat history.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Group;
import stubserver.Store.User;

final class TalkPaths {
    private static final int PUBLISHED = 2;
    /** Moment.MomentType: audio 1, video 2, article (text and pictures) 3. */
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    private static final int ARTICLE = 3;

    static final class Moment {
        final long id;
        final long uid;
        final int type;
        final long createSeconds = System.currentTimeMillis() / 1000;
        final JSONObject sent;
        final Set<Long> likes = new LinkedHashSet<>();
        final List<Reply> replies = new ArrayList<>();
        int plays;
        int shares;

        Moment(long id, long uid, int type, JSONObject sent) {
            this.id = id;
            this.uid = uid;
            this.type = type;
            this.sent = sent;
        }
    }

    static final class Reply {
        final long id;
        final long uid;
        final long replied;
        final JSONObject sent;

        Reply(long id, long uid, long replied, JSONObject sent) {
            this.id = id;
            this.uid = uid;
            this.replied = replied;
            this.sent = sent;
        }
    }

    /** Kept with the routes; the server runs every handler under the store's lock. */
    private final Map<Long, Moment> moments = new HashMap<>();
    /** dialog id -> the members who muted the group. */
    private final Map<Long, Set<Long>> quiet = new HashMap<>();
    /** dialog id -> the members the owner made admins, in order. */
    private final Map<Long, Set<Long>> admins = new HashMap<>();
    private long nextId = 1;

    private TalkPaths() {
    }

    /** The moments are handed back for the profile (AppPaths) to count. */
    static TalkPaths register(Map<String, Server.Handler> routes, Store store) throws Exception {
        TalkPaths talk = new TalkPaths();
        talk.seed(store);
        talk.registerGroups(routes);
        talk.registerMoments(routes);
        return talk;
    }

    /** The user's moments, every one of them published. */
    int momentCount(long uid) {
        int count = 0;
        for (Moment moment : moments.values()) {
            count += moment.uid == uid ? 1 : 0;
        }
        return count;
    }

    private void seed(Store store) throws Exception {
        JSONArray seeded = store.seed.optJSONArray("moments");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject json = seeded.getJSONObject(i);
            Moment moment = new Moment(json.getLong("lid"), json.getLong("uid"), ARTICLE,
                    Request.obj("title", json.optString("title"), "text", json.optString("text"),
                            "seedpictures", json.optJSONArray("pictures")));
            moments.put(moment.id, moment);
            nextId = Math.max(nextId, moment.id + 1);
        }
    }

    private void registerGroups(Map<String, Server.Handler> routes) {
        // SingleChatApi reports that a single chat was opened; the answer is not read
        routes.put("/im/opensinglechat", r -> {
            r.user();
            r.store.user(r.body.optLong("touid"));
            return new JSONObject();
        });
        // GroupCreateActivity: the new group with its owner as the one member, as parseDetail reads it
        routes.put("/im/group/create", r -> {
            User owner = r.user();
            long dialogId = 5001;
            for (long id : r.store.groups.keySet()) {
                dialogId = Math.max(dialogId, id + 1);
            }
            Group group = new Group(dialogId, owner.uid);
            group.name = r.need("name");
            group.sign = r.body.optString("sign");
            group.avatar = r.body.optString("avatar");
            group.gtype = r.body.optInt("gtype");
            group.fast = r.body.optBoolean("fast");
            group.members.add(owner.uid);
            r.store.groups.put(dialogId, group);
            return detail(r, group, owner);
        });
        routes.put("/im/group/chgname", r -> {
            Group group = owned(r);
            group.name = r.need("name");
            return Request.obj("info", ImPaths.groupInfo(group));
        });
        routes.put("/im/group/chgsign", r -> {
            Group group = owned(r);
            group.sign = r.need("sign");
            return Request.obj("info", ImPaths.groupInfo(group));
        });
        // GroupSettingsView's icon: the uploaded picture (/upload/avatar), answered as parseDetail reads it
        routes.put("/im/group/avatar", r -> {
            Group group = owned(r);
            group.avatar = r.need("avatar");
            return detail(r, group, r.user());
        });
        // whether one joins without the owner's approval (GroupApi.applyToJoin)
        routes.put("/im/group/setfast", r -> {
            Group group = owned(r);
            group.fast = r.body.optBoolean("fast");
            return Request.obj("info", ImPaths.groupInfo(group));
        });
        // a member leaves; the owner can only dismiss the group, which ends it for everyone
        routes.put("/im/group/exit", r -> {
            User user = r.user();
            Group group = ImPaths.member(r, user, r.body.optLong("dialogid"));
            if (group.owner == user.uid) {
                throw new Request.ApiError(-1, "群主不能退出，请解散");
            }
            group.members.remove(user.uid);
            return new JSONObject();
        });
        routes.put("/im/group/dismiss", r -> {
            r.store.groups.remove(owned(r).dialogId);
            return new JSONObject();
        });
        // ClassCreateList(All): the classes a user (the asking one if none is named) owns
        routes.put("/im/class/create/list", r -> {
            User user = r.user();
            long owner = r.body.optLong("owner") != 0 ? r.body.optLong("owner") : user.uid;
            List<JSONObject> owned = new ArrayList<>();
            for (Group group : r.store.groups.values()) {
                if (group.gtype == 1 && group.owner == owner) {
                    owned.add(detail(r, group, user));
                }
            }
            return page(r, owned, new JSONObject());
        });
        // GroupSettingsView: mute is the member's own setting
        routes.put("/im/group/setquiet", r -> {
            User user = r.user();
            Group group = ImPaths.member(r, user, r.body.optLong("dialogid"));
            Set<Long> muted = quiet.computeIfAbsent(group.dialogId, k -> new HashSet<>());
            if (r.body.optBoolean("quiet")) {
                muted.add(user.uid);
            } else {
                muted.remove(user.uid);
            }
            return Request.obj("quiet", muted.contains(user.uid));
        });
        // GroupMemberAdapter2: the owner removes members (never himself)
        routes.put("/im/group/del", r -> {
            Group group = owned(r);
            JSONArray uids = r.body.optJSONArray("opuids");
            for (int i = 0; uids != null && i < uids.length(); i++) {
                if (uids.getLong(i) != group.owner) {
                    group.members.remove(uids.getLong(i));
                }
            }
            return new JSONObject();
        });
        // GroupAdminManager: the owner names the admins (members only); everyone may read them
        routes.put("/im/group/admin/add", r -> {
            Group group = owned(r);
            Set<Long> named = new LinkedHashSet<>();
            JSONArray uids = r.body.optJSONArray("uids");
            for (int i = 0; uids != null && i < uids.length(); i++) {
                if (!group.members.contains(uids.getLong(i))) {
                    throw new Request.ApiError(-1, "不是群成员");
                }
                named.add(uids.getLong(i));
            }
            admins.put(group.dialogId, named);
            return new JSONObject();
        });
        routes.put("/im/group/admin/get", r -> {
            r.user();
            Group group = r.store.group(r.body.optLong("dialogid"));
            JSONArray uids = new JSONArray();
            JSONArray users = new JSONArray();
            for (long uid : admins.getOrDefault(group.dialogId, new LinkedHashSet<>())) {
                if (group.members.contains(uid)) {
                    uids.put(uid);
                    users.put(AccountPaths.userInfo(r.store.user(uid)));
                }
            }
            return Request.obj("ent", Request.obj("uids", uids), "ext", Request.obj("userinfos", users));
        });
        // RankSearchList (QueryList): classes whose name holds the key, or whose id it is; the list
        // asks without a key when its search is cleared, and finds nothing
        routes.put("/im/group/class/search", r -> {
            User user = r.user();
            String key = r.body.optString("key").trim().toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            for (Group group : r.store.groups.values()) {
                if (group.gtype == 1 && !key.isEmpty() && (group.name.toLowerCase().contains(key)
                        || String.valueOf(group.dialogId).equals(key))) {
                    found.add(detail(r, group, user));
                }
            }
            return page(r, found, Request.obj("ranks", new JSONArray()));
        });
    }

    private void registerMoments(Map<String, Server.Handler> routes) {
        // HonorList: the published moments; UserMomentList and PodcastList: the owner's
        routes.put("/ugc/live/recomm/honor/list", r -> moments(r, 0));
        routes.put("/ugc/live/get", r -> moments(r, r.body.optLong("owner")));
        routes.put("/ugc/live/like", r -> {
            User user = r.user();
            Moment moment = moment(r.body.optLong("lid"));
            if (r.body.optBoolean("ok")) {
                moment.likes.add(user.uid);
            } else {
                moment.likes.remove(user.uid);
            }
            return Request.obj("likecn", moment.likes.size());
        });
        routes.put("/ugc/live/shareinfo/set", r -> {
            r.user();
            Moment moment = moment(r.body.optLong("lid"));
            moment.shares++;
            return Request.obj("sharecn", moment.shares);
        });
        // LiveApi.createLive: pictures are the upload answers ({origin, tiny}) as ImageUploader gave them
        routes.put("/ugc/live/add", r -> {
            User user = r.user();
            JSONObject sent = Request.obj("title", r.body.optString("title"), "text", r.body.optString("text"),
                    "audio", r.body.optString("audio"), "audiolen", r.body.optInt("audiolen"),
                    "pictures", r.body.optJSONArray("pictures"),
                    "video", r.body.optString("video"), "cover", r.body.optString("cover"));
            if (r.body.optString("text").trim().isEmpty() && r.body.optString("title").trim().isEmpty()
                    && r.body.optJSONArray("pictures") == null) {
                throw new Request.ApiError(-1, "内容不能为空");
            }
            int type = !r.body.optString("video").isEmpty() ? VIDEO
                    : !r.body.optString("audio").isEmpty() ? AUDIO : ARTICLE;
            Moment moment = new Moment(nextId++, user.uid, type, sent);
            moments.put(moment.id, moment);
            return Request.obj("ent", Request.obj("info", json(r, moment, user)),
                    "ext", Request.obj("users", new JSONArray().put(AccountPaths.userInfo(user))));
        });
        // PodcastDetailActivity: the author deletes a moment
        routes.put("/ugc/live/del", r -> {
            User user = r.user();
            Moment moment = moment(r.body.optLong("lid"));
            if (moment.uid != user.uid) {
                throw new Request.ApiError(-1, "只能删除自己的动态");
            }
            moments.remove(moment.id);
            return new JSONObject();
        });
        routes.put("/ugc/live/play", r -> {
            r.user();
            Moment moment = moment(r.body.optLong("lid"));
            moment.plays++;
            return Request.obj("play", moment.plays);
        });
        // PodcastDetailActivity: code 2 tells the screen the moment is gone
        routes.put("/ugc/live/detail", r -> {
            User viewer = r.user();
            Moment moment = moments.get(r.body.optLong("lid"));
            if (moment == null) {
                throw new Request.ApiError(2, "该内容已删除");
            }
            User author = r.store.user(moment.uid);
            return Request.obj("ent", Request.obj("info", json(r, moment, viewer)),
                    "ext", Request.obj("users", new JSONArray().put(AccountPaths.userInfo(author)),
                            "isfollowed", r.store.isFollowing(viewer.uid, moment.uid),
                            "userdesc", Request.obj("desc", author.sign)));
        });
        // ReplyList: the moment's id comes under the blank key, which the app's common parameters
        // (also blank) overwrite on the way; a moment not found has no replies to list
        routes.put("/ugc/live/reply/get", r -> {
            r.user();
            Moment moment = moments.get(r.body.optLong(""));
            List<JSONObject> items = new ArrayList<>();
            Map<Long, JSONObject> users = new HashMap<>();
            for (int i = moment == null ? -1 : moment.replies.size() - 1; i >= 0; i--) {
                Reply reply = moment.replies.get(i);
                items.add(json(reply));
                users.put(reply.uid, AccountPaths.userInfo(r.store.user(reply.uid)));
                if (reply.replied != 0) {
                    users.put(reply.replied, AccountPaths.userInfo(r.store.user(reply.replied)));
                }
            }
            return page(r, items, Request.obj("users", new JSONArray(users.values())));
        });
        // LikeList (PodcastDetailHeader's likers): the moment's id as for the replies
        routes.put("/ugc/live/like/list", r -> {
            r.user();
            Moment moment = moments.get(r.body.optLong(""));
            List<JSONObject> items = new ArrayList<>();
            JSONArray users = new JSONArray();
            for (long uid : moment == null ? new LinkedHashSet<Long>() : moment.likes) {
                items.add(Request.obj("", uid, "uid", uid));
                users.put(AccountPaths.userInfo(r.store.user(uid)));
            }
            return page(r, items, Request.obj("users", users));
        });
        // CommentApi.addLiveReply: text, voice (audio) or pictures (image), to the moment or to a replier
        routes.put("/ugc/live/reply", r -> {
            User user = r.user();
            Moment moment = moment(r.body.optLong("lid"));
            long replied = r.body.optLong("replied");
            if (r.body.optString("text").isEmpty() && r.body.optString("audio").isEmpty()
                    && r.body.optJSONArray("image") == null) {
                throw new Request.ApiError(-1, "评论不能为空");
            }
            JSONArray users = new JSONArray().put(AccountPaths.userInfo(user));
            if (replied != 0) {
                users.put(AccountPaths.userInfo(r.store.user(replied)));
            }
            Reply reply = new Reply(nextId++, user.uid, replied, Request.obj("text", r.body.optString("text"),
                    "audio", r.body.optString("audio"), "audiolen", r.body.optInt("audiolen"),
                    "image", r.body.optJSONArray("image")));
            moment.replies.add(reply);
            return Request.obj("ent", Request.obj("info", json(reply)), "ext", Request.obj("users", users));
        });
    }

    /** A page of the moments (of one owner, if not 0), newest first, with their authors and VIP states. */
    private JSONObject moments(Request r, long owner) throws Exception {
        User viewer = r.user();
        List<Moment> all = new ArrayList<>(moments.values());
        all.sort((a, b) -> Long.compare(b.id, a.id));
        List<JSONObject> items = new ArrayList<>();
        Map<Long, User> authors = new HashMap<>();
        for (Moment moment : all) {
            if (owner == 0 || moment.uid == owner) {
                items.add(json(r, moment, viewer));
                authors.put(moment.uid, r.store.user(moment.uid));
            }
        }
        JSONArray users = new JSONArray();
        JSONArray vips = new JSONArray();
        for (User author : authors.values()) {
            users.put(AccountPaths.userInfo(author));
            vips.put(AppPaths.vipInfo(author));
        }
        return page(r, items, Request.obj("users", users, "vipinfos", vips));
    }

    private Moment moment(long id) {
        Moment moment = moments.get(id);
        if (moment == null) {
            throw new Request.ApiError(-1, "该内容已删除");
        }
        return moment;
    }

    /** As Moment.parse reads it; the id (and the time, under the same blank key) under "". */
    private static JSONObject json(Request r, Moment moment, User viewer) throws Exception {
        JSONObject json = new JSONObject(moment.sent.toString());
        JSONArray seedPictures = (JSONArray) json.remove("seedpictures");
        if (seedPictures != null) {
            JSONArray pictures = new JSONArray();
            for (int i = 0; i < seedPictures.length(); i++) {
                String url = r.base + "/res/" + seedPictures.getString(i);
                pictures.put(Request.obj("origin", Request.obj("url", url), "tiny", Request.obj("url", url)));
            }
            json.put("pictures", pictures);
        }
        return json.put("", moment.id).put("uid", moment.uid).put("ltype", moment.type)
                .put("cover", StartPaths.url(r, json.optString("cover")))
                .put("status", PUBLISHED).put("likecn", moment.likes.size())
                .put("islike", moment.likes.contains(viewer.uid)).put("isfollow", r.store.isFollowing(viewer.uid, moment.uid))
                .put("replycn", moment.replies.size()).put("play", moment.plays).put("sharecn", moment.shares);
    }

    /** As PodcastComment.parse reads it: the ids and the time under the blank key. */
    private static JSONObject json(Reply reply) throws Exception {
        return new JSONObject(reply.sent.toString()).put("", reply.id).put("uid", reply.uid)
                .put("replied", reply.replied);
    }

    /** A QueryList page: ent.items from offset, limit of them, more, the next offset and extras. */
    private static JSONObject page(Request r, List<JSONObject> all, JSONObject extras) throws Exception {
        JSONObject page = StartPaths.page(r, new JSONArray(all));
        return Request.obj("ent", extras.put("items", page.get("items")).put("more", page.get("more"))
                .put("offset", page.get("offset")));
    }

    /** As GroupInfo.parseDetail reads it, for the asking user. */
    private JSONObject detail(Request r, Group group, User user) throws Exception {
        JSONArray members = new JSONArray();
        for (long uid : group.members) {
            members.put(AccountPaths.userInfo(r.store.user(uid)));
        }
        Set<Long> muted = quiet.get(group.dialogId);
        return Request.obj("info", ImPaths.groupInfo(group), "members", members,
                "ismember", group.members.contains(user.uid),
                "quiet", muted != null && muted.contains(user.uid));
    }

    private static Group owned(Request r) {
        Group group = r.store.group(r.body.optLong("dialogid"));
        if (group.owner != r.user().uid) {
            throw new Request.ApiError(-1, "只有群主可以操作");
        }
        return group;
    }
}
