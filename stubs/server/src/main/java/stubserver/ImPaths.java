/*
 * Stand-in for the app's backend (stubs/server): the IM paths of cn.weldalor.chat and
 * cn.weldalor.group. A sent message is kept for history and handed to the push gateway for
 * each receiver, as the ChatMessage JSON the app parses (ChatMessage.loadFromJson).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Group;
import stubserver.Store.Message;
import stubserver.Store.User;

final class ImPaths {
    private static final int SINGLE = 1;
    private static final int GROUP = 2;
    private static final int PAGE = 20;

    private ImPaths() {
    }

    static void register(Map<String, Server.Handler> routes, Server server) {
        routes.put("/im/sinchat", r -> {
            User from = r.user();
            User to = r.store.user(r.body.optLong("touser"));
            Message message = add(r, SINGLE, from.uid, to.uid);
            deliver(server, r.store, message, to.uid);
            return sendResult(message);
        });
        routes.put("/im/group/chat", r -> {
            User from = r.user();
            Group group = member(r, from, r.body.optLong("dialogid"));
            Message message = add(r, GROUP, from.uid, group.dialogId);
            for (long uid : group.members) {
                if (uid != from.uid) {
                    deliver(server, r.store, message, uid);
                }
            }
            return sendResult(message);
        });
        routes.put("/im/history/msgs", r -> {
            User user = r.user();
            int ctype = r.body.optInt("ctype");
            long chat = ctype == GROUP ? member(r, user, r.body.optLong("dialogid")).dialogId : r.body.optLong("touid");
            long offset = r.body.optLong("offset");
            List<Message> found = new ArrayList<>();
            for (Message m : r.store.messages) {
                if (m.ctype == ctype && inChat(m, user.uid, chat) && !m.deletedFor.contains(user.uid)
                        && (offset == 0 || m.msgId < offset)) {
                    found.add(m);
                }
            }
            // the newest page before the offset, oldest first
            List<Message> page = found.subList(Math.max(0, found.size() - PAGE), found.size());
            JSONArray items = new JSONArray();
            Map<Long, JSONObject> users = new LinkedHashMap<>();
            for (Message m : page) {
                items.put(messageJson(r.store, m, user.uid));
                users.put(m.from, AccountPaths.userInfo(r.store.user(m.from)));
            }
            // ChatSession.handleSyncResult reads them from an object under a key the first
            // commit left blank, so they are answered under that key
            return Request.obj("", Request.obj("items", items,
                    "users", new JSONArray(users.values()), "more", found.size() > page.size()));
        });
        routes.put("/im/del/msg", r -> {
            User user = r.user();
            long msgId = r.body.optLong("msgid");
            for (Message m : r.store.messages) {
                if (m.msgId == msgId && (m.from == user.uid || receives(r.store, m, user.uid))) {
                    m.deletedFor.add(user.uid);
                    return new JSONObject();
                }
            }
            throw new Request.ApiError(-1, "消息不存在");
        });
        // GroupManager.fetchGroupMembers asks for the profile instead when the code is 2
        routes.put("/im/group/member", r -> {
            Group group = r.store.group(r.body.optLong("dialogid"));
            if (!group.members.contains(r.user().uid)) {
                throw new Request.ApiError(2, "你不是该群成员");
            }
            JSONArray members = new JSONArray();
            for (long uid : group.members) {
                members.put(AccountPaths.userInfo(r.store.user(uid)));
            }
            return Request.obj("info", groupInfo(group), "members", members, "ismember", true);
        });
        // the member count under the key the first commit left blank (GroupInfo.parseDetail)
        routes.put("/im/group/profileask", r -> {
            Group group = r.store.group(r.body.optLong("dialogid"));
            return Request.obj("info", groupInfo(group), "", group.members.size(),
                    "ismember", group.members.contains(r.user().uid),
                    "admininfo", AccountPaths.userInfo(r.store.user(group.owner)));
        });
    }

    /** As GroupInfo.parseInfo reads it. */
    static JSONObject groupInfo(Group group) {
        return Request.obj("dialogid", group.dialogId, "uid", group.owner, "name", group.name,
                "sign", group.sign, "avatar", group.avatar, "origavatar", group.avatar,
                "ctype", GROUP, "gtype", group.gtype, "fast", group.fast);
    }

    /** The group (by its dialog id), of which the user must be a member. */
    static Group member(Request r, User user, long dialogId) {
        Group group = r.store.group(dialogId);
        if (!group.members.contains(user.uid)) {
            throw new Request.ApiError(2, "你不是该群成员");
        }
        return group;
    }

    private static Message add(Request r, int ctype, long from, long to) {
        JSONObject sent = Request.obj("localid", r.body.optLong("localid"),
                "mtype", r.body.optInt("mtype"), "content", r.body.optString("content"));
        Message message = new Message(r.store.nextMsgId(), ctype, from, to, sent);
        r.store.messages.add(message);
        return message;
    }

    /**
     * A message the server itself posts (a shell paper's notice) into a single chat (ctype 1, to
     * the receiver) or a group (2, to its dialog id), delivered to both sides or every member.
     */
    static void post(Server server, Store store, int ctype, long from, long to, int mtype, String content) throws Exception {
        Message message = new Message(store.nextMsgId(), ctype, from, to,
                Request.obj("localid", 0, "mtype", mtype, "content", content));
        store.messages.add(message);
        for (long uid : ctype == GROUP ? store.group(to).members : Arrays.asList(from, to)) {
            deliver(server, store, message, uid);
        }
    }

    /** ChatSession.uploadMessage reads msgid, and the time in seconds under a blanked key. */
    private static JSONObject sendResult(Message message) {
        return Request.obj("msgid", message.msgId, "", message.createSeconds);
    }

    private static boolean receives(Store store, Message m, long uid) {
        return m.ctype == SINGLE ? m.to == uid
                : store.groups.containsKey(m.to) && store.groups.get(m.to).members.contains(uid);
    }

    private static boolean inChat(Message m, long uid, long chat) {
        if (m.ctype == GROUP) {
            return m.to == chat;
        }
        return (m.from == uid && m.to == chat) || (m.from == chat && m.to == uid);
    }

    /** The message as the given user sees it: the peer is the other side of a single chat. */
    private static JSONObject messageJson(Store store, Message m, long viewer) throws Exception {
        JSONObject json = new JSONObject(m.sent.toString());
        json.put("ctype", m.ctype).put("msgid", m.msgId).put("ct_mills", m.createSeconds * 1000)
                .put("uid", m.from).put("send", m.from == viewer)
                .put("peer_info", AccountPaths.userInfo(store.user(m.from)));
        if (m.ctype == GROUP) {
            json.put("dialogid", m.to).put("peer_id", m.from);
        } else {
            json.put("peer_id", m.from == viewer ? m.to : m.from);
        }
        return json;
    }

    /**
     * The push payload PushMessageHandler.dispatch reads: mid (the receiver), type and data; the
     * type is the chat type, and data the message with what a push carries for its notification
     * (ChatManager.showNotification): the sender's name and text as alert, a sound, the chat's route.
     */
    private static void deliver(Server server, Store store, Message m, long uid) throws Exception {
        server.push.deliver(uid, payload(store, m, uid));
    }

    static String payload(Store store, Message m, long uid) throws Exception {
        JSONObject data = messageJson(store, m, uid)
                .put("alert", store.user(m.from).name + ": " + m.sent.optString("content"))
                .put("sound", "default")
                .put("route", m.ctype == GROUP ? "/im/chat/group/" + m.to : "/im/chat/single/" + m.from);
        return Request.obj("mid", uid, "type", m.ctype, "data", data).toString();
    }
}
