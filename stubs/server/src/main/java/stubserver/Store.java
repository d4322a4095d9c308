/*
 * Stand-in for the app's backend (stubs/server): the server's state, kept in memory and seeded
 * from stubs/server/data/seed.json (users, groups, picture books, configuration). Nothing is
 * written back: a restart begins again from the seed.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final class User {
        final long uid;
        boolean guest;
        String area = "";
        String phone = "";
        /** The password as the app sends it (already hashed on the device). */
        String pw;
        String name = "";
        String avatar = "";
        String sign = "";
        int gender;
        long birthday;
        String loginIdent = "";
        String nonce;
        /** A third-party login's account: "type:openid" (AccountPaths' /account/thirdparty). */
        String thirdParty;
        /** Shells: earned in all (expTotal) and left to spend (expRemain). */
        long expTotal;
        long expRemain;
        /** Daily sign-in: the days in a row up to lastSignDay (epoch days), and in all. */
        int signStreak;
        long lastSignDay = -1;
        int signTotal;
        long boxOpenDay = -1;
        final Set<Long> commodities = new HashSet<>();
        /** The users this one blocked, the remarks this one gave others, the album (UserPaths). */
        final Set<Long> blocked = new HashSet<>();
        final Map<Long, String> remarks = new HashMap<>();
        final List<JSONObject> photos = new ArrayList<>();

        User(long uid) {
            this.uid = uid;
        }
    }

    static final class Group {
        final long dialogId;
        final long owner;
        /** 1: a class (GroupInfo.isClassGroup). */
        int gtype;
        String name;
        String sign;
        String avatar;
        /** Joined without the owner's approval (GroupInfo.isFast). */
        boolean fast;
        final Set<Long> members = new HashSet<>();

        Group(long dialogId, long owner) {
            this.dialogId = dialogId;
            this.owner = owner;
        }
    }

    static final class Message {
        final long msgId;
        final int ctype; // 1 single chat, 2 group chat (the app's ChatType values)
        final long from;
        final long to; // the receiver (single chat) or the group's dialog id
        final JSONObject sent; // localid, mtype, content and the rest as the sender posted them
        final long createSeconds = System.currentTimeMillis() / 1000;
        final Set<Long> deletedFor = new HashSet<>();

        Message(long msgId, int ctype, long from, long to, JSONObject sent) {
            this.msgId = msgId;
            this.ctype = ctype;
            this.from = from;
            this.to = to;
            this.sent = sent;
        }
    }

    private final SecureRandom random = new SecureRandom();
    final JSONObject seed;
    final File resDir;
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** A third-party sign-in's access token -> its openid (AccountPaths.wxAccessToken). */
    final Map<String, String> accessTokens = new HashMap<>();
    /** vtype|area|phone -> the code last sent for it. */
    final Map<String, String> codes = new HashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Request.Part> uploads = new HashMap<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    final Map<Integer, Integer> loggedItems = new HashMap<>();
    /** Deposit orders paid; only code (a test) adds to it, no request does. */
    final Set<Long> paidOrders = new HashSet<>();
    /** uid -> the users they follow (FollowManager's /ugc/live/follow, ReadingPaths). */
    final Map<Long, Set<Long>> follows = new HashMap<>();
    /** "follower:followed" -> when the follow was made, in seconds (the follow lists' ct). */
    final Map<String, Long> followTimes = new HashMap<>();
    /** Homework, flowers, shell papers, orders and box pieces (GrowthPaths). */
    final GrowthPaths.State growth = new GrowthPaths.State();
    /** The picture-book paths, whose users' recordings finish homework (GrowthPaths). */
    ReadingPaths reading;
    /** The moments and groups' paths, whose moments the profile counts (AppPaths). */
    TalkPaths talk;
    private long nextUid = 100000;
    private long nextMsgId = 1;

    Store(File dataDir) throws IOException, JSONException {
        resDir = new File(dataDir, "res");
        seed = new JSONObject(new String(Request.readAll(new FileInputStream(
                new File(dataDir, "seed.json"))), StandardCharsets.UTF_8));
        JSONArray seedUsers = seed.optJSONArray("users");
        for (int i = 0; seedUsers != null && i < seedUsers.length(); i++) {
            JSONObject json = seedUsers.getJSONObject(i);
            User user = new User(json.getLong("uid"));
            user.area = json.optString("area");
            user.phone = json.optString("phone");
            user.pw = json.optString("pw");
            user.name = json.optString("name");
            user.gender = json.optInt("gender");
            user.birthday = json.optLong("birthday");
            user.avatar = json.optString("avatar");
            user.sign = json.optString("sign");
            user.expTotal = user.expRemain = json.optLong("exp");
            users.put(user.uid, user);
            nextUid = Math.max(nextUid, user.uid + 1);
        }
        JSONArray seedGroups = seed.optJSONArray("groups");
        for (int i = 0; seedGroups != null && i < seedGroups.length(); i++) {
            JSONObject json = seedGroups.getJSONObject(i);
            Group group = new Group(json.getLong("dialogid"), json.getLong("owner"));
            group.name = json.optString("name");
            group.sign = json.optString("sign");
            group.avatar = json.optString("avatar");
            group.gtype = json.optInt("gtype");
            group.fast = json.optBoolean("fast");
            group.members.add(group.owner);
            JSONArray members = json.optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) {
                group.members.add(members.getLong(j));
            }
            groups.put(group.dialogId, group);
        }
        JSONArray seedHomework = seed.optJSONArray("homework");
        for (int i = 0; seedHomework != null && i < seedHomework.length(); i++) {
            growth.seedHomework(seedHomework.getJSONObject(i));
        }
    }

    /** Whether the follower follows uid. */
    boolean isFollowing(long follower, long uid) {
        Set<Long> followed = follows.get(follower);
        return followed != null && followed.contains(uid);
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    User newUser(boolean guest) {
        User user = new User(nextUid++);
        user.guest = guest;
        users.put(user.uid, user);
        return user;
    }

    long nextMsgId() {
        return nextMsgId++;
    }

    /** A new session for the user: a fresh token and login identity. */
    String login(User user) {
        String token = randomHex(16);
        tokens.put(token, user);
        user.loginIdent = randomHex(8);
        return token;
    }

    User byToken(String token) {
        return tokens.get(token);
    }

    User byPhone(String area, String phone) {
        for (User user : users.values()) {
            if (!user.guest && user.phone.equals(phone) && user.area.equals(area)) {
                return user;
            }
        }
        return null;
    }

    User user(long uid) {
        User user = users.get(uid);
        if (user == null) {
            throw new Request.ApiError(-1, "用户不存在");
        }
        return user;
    }

    Group group(long dialogId) {
        Group group = groups.get(dialogId);
        if (group == null) {
            throw new Request.ApiError(-1, "群不存在");
        }
        return group;
    }
}
