/*
 * Stand-in for the app's backend (stubs/server): the paths the app's start calls as its screens
 * open (MainActivity, HomeActivity and the five tabs, the red points, A/B cases), answered from
 * the store in the shapes their callers read: the daily sign-in (AchievementManager), shells and
 * level (ExpInfo, UserLevel), achievement topics and commodities (TopicListRequest, Commodity),
 * VIP topics (VipTopicListRequest), classes and their week rank (ClassHaveList, ClassRankList),
 * the learning count (PictureBookLearn), and the offers a server may make (guide cards, adverts,
 * coupons, scholarship, referral, home message and notices), which this store holds none of or,
 * every user being not VIP, gives no one. Lists are pages: data.ent = {items, more, offset}.
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Group;
import stubserver.Store.User;

final class StartPaths {
    private StartPaths() {
    }

    static void register(Map<String, Server.Handler> routes) {
        // NotifyCache: the time of the newest thing per red point (homework, discover, box); the
        // store keeps none of them, so no key has one
        routes.put("/base/configuration/picturebook/notify/list", r -> {
            r.user();
            return ent("items", new JSONArray());
        });
        routes.put("/base/abtest/picturebook/common/list", StartPaths::abTest);

        routes.put("/base/growthsystem/dailyaward/list", r -> {
            User user = r.user();
            JSONArray items = new JSONArray();
            if (user.lastSignDay == today()) {
                return ent("items", items, "todayindex", -1);
            }
            JSONArray awards = r.store.seed.getJSONArray("daily_awards");
            int index = streak(user) % awards.length();
            for (int i = 0; i < awards.length(); i++) {
                items.put(award(r, awards.getJSONObject(i), i < index));
            }
            return ent("items", items, "todayindex", index);
        });
        routes.put("/base/growthsystem/dailyaward/get", r -> {
            User user = r.user();
            if (user.lastSignDay == today()) {
                throw new Request.ApiError(-1, "今天已经签到过了");
            }
            JSONArray awards = r.store.seed.getJSONArray("daily_awards");
            int streak = streak(user);
            JSONObject award = awards.getJSONObject(streak % awards.length());
            user.signStreak = streak + 1;
            user.lastSignDay = today();
            user.signTotal++;
            if (award.optInt("awardtype") == 1) {
                user.expTotal += award.optInt("awardcn");
                user.expRemain += award.optInt("awardcn");
            }
            return ent("info", award(r, award, true));
        });
        routes.put("/base/growthsystem/experience/get", r -> {
            User user = r.user();
            JSONObject info = Request.obj("total", user.expTotal, "remain", user.expRemain, "delta", 0,
                    "text", "", "action", 0);
            JSONObject ext = Request.obj("levelinfo", level(r, user.expTotal), "isvip", false,
                    "istodaysign", user.lastSignDay == today(), "needcomment", false);
            return Request.obj("ent", Request.obj("info", info), "ext", ext);
        });
        routes.put("/ugc/picturebook/user/learn/get", r -> {
            r.user();
            User owner = r.store.user(r.body.optLong("owner"));
            long continuous = owner.lastSignDay >= today() - 1 ? owner.signStreak : 0;
            JSONObject info = Request.obj("uid", owner.uid, "daycount", owner.signTotal,
                    "readcount", 0, "learncount", 0, "publishcount", 0, "playcount", 0,
                    "totalsigncount", owner.signTotal, "continuoussigncount", continuous,
                    "istodaysign", owner.lastSignDay == today());
            return Request.obj("ent", Request.obj("info", info), "ext",
                    Request.obj("user", AccountPaths.userInfo(owner), "vipinfo", AppPaths.vipInfo(owner)));
        });

        routes.put("/base/growthsystem/commodity/topic/list", r -> {
            r.user();
            User owner = r.body.optLong("owner") != 0 ? r.store.user(r.body.optLong("owner")) : r.user();
            JSONArray topics = r.store.seed.getJSONArray("commodity_topics");
            JSONArray items = new JSONArray();
            int sold = 0;
            int total = 0;
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.getJSONObject(i);
                JSONArray commodities = topic.getJSONArray("commodities");
                int bought = 0;
                for (int j = 0; j < commodities.length(); j++) {
                    bought += owner.commodities.contains(commodities.getJSONObject(j).getLong("commodityid")) ? 1 : 0;
                }
                sold += bought;
                total += commodities.length();
                items.put(Request.obj("topicid", topic.getLong("topicid"), "name", topic.optString("name"),
                        "cover", res(r, topic.optString("cover")), "icon", res(r, topic.optString("icon")),
                        "tag", topic.optInt("tag"), "hexrbg", topic.optString("hexrbg"),
                        "commoditycn", commodities.length(), "sellcn", bought));
            }
            JSONObject page = page(r, items);
            page.put("expinfo", Request.obj("total", owner.expTotal, "remain", owner.expRemain));
            page.put("sellcn", sold);
            page.put("totalcn", total);
            return Request.obj("ent", page);
        });
        // CommodityListRequest: one topic's commodities, and those the owner bought (sells)
        routes.put("/base/growthsystem/commodity/list", r -> {
            r.user();
            User owner = r.body.optLong("owner") != 0 ? r.store.user(r.body.optLong("owner")) : r.user();
            JSONObject topic = topic(r, r.body.optLong("topicid"));
            JSONArray commodities = topic.getJSONArray("commodities");
            JSONArray items = new JSONArray();
            JSONArray sells = new JSONArray();
            for (int j = 0; j < commodities.length(); j++) {
                JSONObject c = commodities.getJSONObject(j);
                items.put(commodity(r, topic.getLong("topicid"), c));
                if (owner.commodities.contains(c.getLong("commodityid"))) {
                    sells.put(Request.obj("commodityid", c.getLong("commodityid")));
                }
            }
            JSONObject page = page(r, items);
            page.put("sells", sells);
            page.put("pieces", GrowthPaths.pieces(r, owner));
            page.put("expinfo", Request.obj("total", owner.expTotal, "remain", owner.expRemain));
            page.put("sellcn", sells.length());
            page.put("totalcn", commodities.length());
            return Request.obj("ent", page);
        });
        // AchievementAnimator: commodities the user has yet to buy, in a random order
        routes.put("/base/growthsystem/commodity/random/sell/uid/list", r -> {
            User user = r.user();
            List<JSONObject> left = new ArrayList<>();
            JSONArray topics = r.store.seed.getJSONArray("commodity_topics");
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.getJSONObject(i);
                JSONArray commodities = topic.getJSONArray("commodities");
                for (int j = 0; j < commodities.length(); j++) {
                    JSONObject c = commodities.getJSONObject(j);
                    if (!user.commodities.contains(c.getLong("commodityid"))) {
                        left.add(commodity(r, topic.getLong("topicid"), c));
                    }
                }
            }
            Collections.shuffle(left);
            return ent("items", new JSONArray(left));
        });
        // the treasure box of the achievements page (location 2), opened at most once a day
        routes.put("/base/growthsystem/box/isopen", r -> ent("isopen", r.user().boxOpenDay == today()));

        routes.put("/ugc/picturebook/vip/topic/list", r -> {
            r.user();
            JSONArray topics = r.store.seed.getJSONArray("vip_topics");
            JSONArray items = new JSONArray();
            for (int i = 0; i < topics.length(); i++) {
                items.put(vipTopic(r, topics.getJSONObject(i)));
            }
            JSONObject page = page(r, items);
            page.put("isshowguide", false);
            // the bar and the header card into the VIP page, shown to a user who is not VIP: no one is
            page.put("payviptips", r.store.seed.getJSONObject("vip").optString("paytips"));
            page.put("freevipguideinfo", r.store.seed.getJSONObject("vip").getJSONObject("freeguide"));
            return Request.obj("ent", page);
        });
        routes.put("/base/configuration/location/advert/list", r -> {
            JSONArray adverts = r.store.seed.getJSONArray("adverts");
            JSONArray items = new JSONArray();
            for (int i = 0; i < adverts.length(); i++) {
                JSONObject advert = adverts.getJSONObject(i);
                if (advert.optInt("location") == r.body.optInt("location")) {
                    items.put(Request.obj("url", res(r, advert.optString("picture")),
                            "route", advert.optString("route"), "state", 0, "desc", advert.optString("desc")));
                }
            }
            return Request.obj("ent", page(r, items));
        });
        // GuideCardApi and the loaders beside it: the card of the asked gtype, if the store has one
        routes.put("/ugc/picturebook/guidcard/get", r -> {
            r.user();
            JSONObject card = r.store.seed.getJSONObject("guide_cards").optJSONObject(r.need("gtype"));
            return card == null ? ent() : ent("info", Request.obj("title", card.optString("title"),
                    "desc", card.optString("desc"), "pic", res(r, card.optString("picture")),
                    "route", card.optString("route"), "buttontext", card.optString("buttontext")));
        });

        routes.put("/im/class/have/list", r -> {
            User user = r.user();
            JSONArray items = new JSONArray();
            for (Group group : classes(r)) {
                if (group.members.contains(user.uid)) {
                    items.put(classDetail(group, user));
                }
            }
            JSONObject page = page(r, items);
            // the store keeps no homework
            page.put("newesthomeworkinfos", new JSONArray());
            page.put("homeworkstatuses", new JSONArray());
            return Request.obj("ent", page);
        });
        // ClassRankList: the classes by this week's flowers (GrowthPaths), groups beside the ranks
        routes.put("/ugc/homework/class/week/rank/list", r -> GrowthPaths.classRank(r, GrowthPaths.weekStart()));

        // Offers and notices the store holds none of (or, no user being VIP, gives to no one):
        // home message, class guide, trial course, advert, coupon, scholarship, referral,
        // mini-program menu
        routes.put("/ugc/picturebook/message/get", r -> {
            r.user();
            return new JSONObject();
        });
        routes.put("/ugc/curriculum/picturebook/guide/get", r -> {
            r.user();
            return ent("guide", "");
        });
        routes.put("/ugc/curriculum/audition/route/get", r -> {
            r.user();
            return ent("route", "");
        });
        routes.put("/ugc/picturebook/advert/get/v2", r -> {
            r.user();
            return ent();
        });
        routes.put("/base/growthsystem/newuser/vip/coupon/get", r -> {
            r.user();
            return ent("isshowvipcoupon", false);
        });
        routes.put("/ugc/picturebook/vip/scholarshipentry/get", r -> {
            r.user();
            return ent("isshow", false);
        });
        routes.put("/specialoffer/user/refer", r -> {
            r.user();
            return Request.obj("ent", Request.obj("uid", 0, "code", ""), "ext",
                    Request.obj("users", new JSONArray()));
        });
        routes.put("/ugc/picturebook/profile/menu/isshow", r -> {
            r.user();
            return Request.obj("ent", Request.obj("isshow", false), "ext", new JSONObject());
        });
    }

    /** Each asked case gets one of its strategies, the same for a user every time. */
    private static JSONObject abTest(Request r) throws Exception {
        User user = r.user();
        JSONObject cases = r.store.seed.getJSONObject("abtest");
        JSONArray asked = r.body.optJSONArray("caseusers");
        JSONArray infos = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String name = asked.getJSONObject(i).optString("casename");
            JSONArray strategies = cases.optJSONArray(name);
            if (strategies != null && strategies.length() > 0) {
                infos.put(Request.obj("casename", name,
                        "strategy", strategies.getString((int) (user.uid % strategies.length()))));
            }
        }
        return ent("infos", infos);
    }

    static long today() {
        return LocalDate.now().toEpochDay();
    }

    /** The days in a row signed before today: the run ends if yesterday was missed. */
    private static int streak(User user) {
        return user.lastSignDay == today() - 1 ? user.signStreak : 0;
    }

    private static JSONObject award(Request r, JSONObject award, boolean received) {
        return Request.obj("name", award.optString("name"), "picture", res(r, award.optString("picture")),
                "status", received ? 1 : 0, "awardtype", award.optInt("awardtype"),
                "awardcn", award.optInt("awardcn"));
    }

    /** UserLevel: the highest seed level the shells reach. */
    static JSONObject level(Request r, long exp) throws Exception {
        JSONArray levels = r.store.seed.getJSONArray("levels");
        JSONObject reached = levels.getJSONObject(0);
        for (int i = 1; i < levels.length(); i++) {
            if (exp >= levels.getJSONObject(i).optLong("exp")) {
                reached = levels.getJSONObject(i);
            }
        }
        String picture = res(r, reached.optString("picture"));
        return Request.obj("level", reached.optInt("level"), "name", reached.optString("name"),
                "title", reached.optString("name"), "number", reached.optInt("level"),
                "tiny", picture, "origin", picture);
    }

    private static JSONObject commodity(Request r, long topicId, JSONObject c) throws Exception {
        int sold = 0;
        for (User user : r.store.users.values()) {
            sold += user.commodities.contains(c.getLong("commodityid")) ? 1 : 0;
        }
        JSONObject picture = Request.obj("tiny", res(r, c.optString("picture")));
        return Request.obj("commodityid", c.getLong("commodityid"), "topicid", topicId,
                "name", c.optString("name"), "description", c.optString("description"),
                "price", c.optInt("price"), "rawprice", c.optInt("price"),
                "pictureon", picture, "pictureoff", picture, "sellcount", sold);
    }

    private static JSONObject topic(Request r, long topicId) throws Exception {
        JSONArray topics = r.store.seed.getJSONArray("commodity_topics");
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getLong("topicid") == topicId) {
                return topics.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "没有这个专题");
    }

    /** TopicInfo.parse: a VIP topic of the seed. */
    static JSONObject vipTopic(Request r, JSONObject topic) throws Exception {
        return Request.obj("topicid", topic.getLong("topicid"), "bigname", topic.optString("bigname"),
                "serie", topic.optString("serie"), "desc", topic.optString("desc"),
                "picv2", res(r, topic.optString("pic")), "bookcn", topic.getJSONArray("books").length());
    }

    static List<Group> classes(Request r) {
        List<Group> classes = new ArrayList<>();
        for (Group group : r.store.groups.values()) {
            if (group.gtype == 1) {
                classes.add(group);
            }
        }
        return classes;
    }

    /** GroupInfo.parseDetail: the member count under its blank key. */
    static JSONObject classDetail(Group group, User user) {
        return Request.obj("info", ImPaths.groupInfo(group), "", group.members.size(),
                "ismember", group.members.contains(user.uid));
    }

    static String res(Request r, String name) {
        return name.isEmpty() ? "" : r.base + "/res/" + name;
    }

    /** A file the app names by its upload's uri (or already by its url), as a url. */
    static String url(Request r, String uriOrUrl) {
        return uriOrUrl.startsWith("http") ? uriOrUrl : res(r, uriOrUrl);
    }

    static JSONObject ent(Object... keysAndValues) {
        return Request.obj("ent", Request.obj(keysAndValues));
    }

    /** QueryList's page of a list: offset and limit as asked. */
    static JSONObject page(Request r, JSONArray all) throws Exception {
        int offset = Math.max(0, r.body.optInt("offset"));
        int limit = r.body.optInt("limit", 20) > 0 ? r.body.optInt("limit", 20) : 20;
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            items.put(all.get(i));
        }
        return Request.obj("items", items, "more", offset + limit < all.length(),
                "offset", offset + items.length());
    }
}
