/*
 * Stand-in for the app's backend (stubs/server): the classroom, growth, VIP and shell-paper paths
 * (com.alvevel.reading's classroom, achievement, vip and shellpager), answered from the store in
 * the shapes their callers read: homework a class owner assigns and members list (HomeworkList,
 * HomeworkInfo, HomeworkTopic), done by the members' recordings of its books (ReadingPaths), its
 * check lists (ClassCheckUsers, ClassCheckTopics, TopicFinishStatus, ClassHomeworkProductCache),
 * the flowers a teacher awards (FlowerAward) and the ranks they make (ClassUser{Week,Total}RankList,
 * ClassRankList, GroupManager.fetchHomeworkClassRank), the books a class may be given
 * (ClassLevelList), applying to join a class (GroupApplyActivity) and the owner's answer
 * (GroupApplyMessageManager, GroupApplyAdapter), looking up or inviting a teacher
 * (ClassInviteHelper), commodities bought
 * with shells and who bought them (BuyCommodityAlert, CommodityOnSaleList) and the treasure box
 * (AchievementManager.openBox), the VIP page
 * (VipEquityList) and its orders (PayFlow), exchange codes (VipCodeHelper), and shell papers
 * (HongbaoRequests, ShellPaperDetailRequest). No one is VIP and no order is paid: every exchange
 * code is refused, and an order is paid only when code (a test) marks it so.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Group;
import stubserver.Store.User;

final class GrowthPaths {
    private GrowthPaths() {
    }

    /** The message type of a shell paper's notice in a chat (MessageType.kShellRedPagerNotice). */
    static final int SHELL_PAPER_NOTICE = 1000008;

    /** Flowers a teacher gives a student for one homework (UserHomeworkActivity's button). */
    static final int HOMEWORK_AWARD = 5;

    static final class Homework {
        final long workId;
        final long bussId;
        final long uid;
        long createSeconds = System.currentTimeMillis() / 1000;
        long deadline;
        String desc;
        int workType;
        /** Topic id -> book id, in the order assigned. */
        final Map<Long, Long> topics = new LinkedHashMap<>();
        /** Student -> 1 checked by the teacher, 2 rewarded. */
        final Map<Long, Integer> checks = new HashMap<>();

        Homework(long workId, long bussId, long uid) {
            this.workId = workId;
            this.bussId = bussId;
            this.uid = uid;
        }
    }

    /** An application to join a class, waiting for its owner (GroupApplyMessage). */
    static final class Ask {
        final long askId;
        final long dialogId;
        final long uid;
        final long seconds = System.currentTimeMillis() / 1000;

        Ask(long askId, long dialogId, long uid) {
            this.askId = askId;
            this.dialogId = dialogId;
            this.uid = uid;
        }
    }

    static final class Flower {
        final long bussId;
        final long uid;
        final int count;
        final long day = StartPaths.today();

        Flower(long bussId, long uid, int count) {
            this.bussId = bussId;
            this.uid = uid;
            this.count = count;
        }
    }

    static final class ShellPaper {
        final long id;
        final long uid;
        final int htype;
        final long bussId;
        final int partCount;
        final int totalShells;
        final String wishText;
        /** Grabber -> shells, in the order grabbed. */
        final Map<Long, Integer> grabs = new LinkedHashMap<>();
        final Map<Long, Long> grabSeconds = new HashMap<>();

        ShellPaper(long id, long uid, int htype, long bussId, int partCount, int totalShells, String wishText) {
            this.id = id;
            this.uid = uid;
            this.htype = htype;
            this.bussId = bussId;
            this.partCount = partCount;
            this.totalShells = totalShells;
            this.wishText = wishText;
        }

        int grabbedShells() {
            int sum = 0;
            for (int shells : grabs.values()) {
                sum += shells;
            }
            return sum;
        }

        /** The next share: the shells left split evenly over the shares left, the odd ones first. */
        int nextShare() {
            int left = partCount - grabs.size();
            int shellsLeft = totalShells - grabbedShells();
            return shellsLeft / left + (shellsLeft % left > 0 ? 1 : 0);
        }
    }

    static final class Order {
        final long orderId;
        final long uid;
        final int vtype;
        final int amount;
        final int payMethod;

        Order(long orderId, long uid, int vtype, int amount, int payMethod) {
            this.orderId = orderId;
            this.uid = uid;
            this.vtype = vtype;
            this.amount = amount;
            this.payMethod = payMethod;
        }
    }

    /** This area's part of the store. */
    static final class State {
        final List<Homework> homework = new ArrayList<>();
        final List<Flower> flowers = new ArrayList<>();
        final Map<Long, ShellPaper> shellPapers = new LinkedHashMap<>();
        final Map<Long, Order> orders = new LinkedHashMap<>();
        /** Commodity pieces from the treasure box: uid -> commodity id -> bits of pieces 0..3. */
        final Map<Long, Map<Long, Integer>> pieces = new HashMap<>();
        /** When each commodity was bought: commodity id -> uid -> epoch seconds. */
        final Map<Long, Map<Long, Long>> sales = new HashMap<>();
        /** Applications to join a class by their ids, until the owner answers them. */
        final Map<Long, Ask> asks = new LinkedHashMap<>();
        /** Phone numbers teachers were invited at (PhoneInviteTeacherActivity), by inviter. */
        final Map<Long, List<String>> invites = new HashMap<>();
        private long nextId = 1;

        long nextId() {
            return nextId++;
        }

        /** A homework of the seed ("homework"): its ids, times and topics as given there. */
        void seedHomework(JSONObject json) throws JSONException {
            Homework work = new Homework(json.getLong("workid"), json.getLong("bussid"), json.getLong("uid"));
            work.createSeconds = json.getLong("ct");
            work.deadline = json.getLong("deadline");
            work.desc = json.optString("desc");
            work.workType = json.optInt("worktype", 1);
            JSONArray topics = json.getJSONArray("topics");
            for (int i = 0; i < topics.length(); i++) {
                work.topics.put(topics.getJSONObject(i).getLong("topicid"), topics.getJSONObject(i).getLong("bookid"));
                nextId = Math.max(nextId, topics.getJSONObject(i).getLong("topicid") + 1);
            }
            nextId = Math.max(nextId, work.workId + 1);
            homework.add(work);
        }
    }

    static void register(Map<String, Server.Handler> routes, Server server) {
        registerHomework(routes);
        registerJoin(routes, server);
        registerRanks(routes);
        registerGrowth(routes);
        registerVip(routes);
        registerShellPaper(routes, server);
    }

    // ---- homework

    private static void registerHomework(Map<String, Server.Handler> routes) {
        // HomeworkFragment.assignHomework: status 0 opens the assign screen, else msg is shown
        routes.put("/ugc/homework/assign/status/get", r -> {
            User user = r.user();
            Group group = r.store.group(r.body.optLong("bussid"));
            int max = r.store.seed.getJSONObject("config").getJSONObject("config").optInt("homework_maxnum", 20);
            String refusal = group.owner != user.uid ? "只有班主任可以布置作业"
                    : current(r, group.dialogId).size() >= max ? "作业数量已达上限" : null;
            return StartPaths.ent("bussid", group.dialogId, "status", refusal == null ? 0 : 1,
                    "msg", refusal == null ? "" : refusal);
        });
        routes.put("/ugc/homework/add", r -> {
            User user = r.user();
            Group group = r.store.group(r.body.optLong("bussid"));
            if (group.owner != user.uid) {
                throw new Request.ApiError(-1, "只有班主任可以布置作业");
            }
            JSONArray bookIds = r.body.optJSONArray("topicbussids");
            if (bookIds == null || bookIds.length() == 0) {
                throw new Request.ApiError(-1, "请选择绘本");
            }
            if (r.body.optLong("deadline") <= System.currentTimeMillis() / 1000) {
                throw new Request.ApiError(-1, "截止时间须晚于现在");
            }
            Homework work = new Homework(r.store.growth.nextId(), group.dialogId, user.uid);
            work.deadline = r.body.optLong("deadline");
            work.desc = r.body.optString("desc");
            work.workType = r.body.optInt("worktype");
            for (int i = 0; i < bookIds.length(); i++) {
                ReadingPaths.book(r, bookIds.getLong(i));
                work.topics.put(r.store.growth.nextId(), bookIds.getLong(i));
            }
            r.store.growth.homework.add(work);
            return new JSONObject();
        });
        routes.put("/ugc/homework/list", r -> homeworkPage(r, false));
        routes.put("/ugc/homework/history/list", r -> homeworkPage(r, true));
        routes.put("/ugc/homework/delete", r -> {
            User user = r.user();
            Homework work = homework(r, r.body.optLong("workid"));
            if (work.uid != user.uid) {
                throw new Request.ApiError(-1, "只有布置作业的老师可以删除");
            }
            r.store.growth.homework.remove(work);
            return new JSONObject();
        });
        // ChatActivity's red point on the homework tab: status 1 when the member has done all
        // the current homework (or there is none)
        routes.put("/ugc/homework/user/finish/status/get", r -> {
            User user = r.user();
            Group group = ImPaths.member(r, user, r.body.optLong("bussid"));
            boolean done = true;
            for (Homework work : current(r, group.dialogId)) {
                done &= group.owner == user.uid || finishedTopics(r, work, user.uid) == work.topics.size();
            }
            return StartPaths.ent("status", done ? 1 : 0);
        });
        // HomeworkCheckActivity: each student's state for one homework, for the class owner
        routes.put("/ugc/homework/class/check/user/list", r -> {
            User user = r.user();
            Homework work = homework(r, r.body.optLong("workid"));
            Group group = ImPaths.member(r, user, work.bussId);
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            int awarded = 0;
            for (long uid : students(group)) {
                int check = work.checks.getOrDefault(uid, 0);
                awarded += check == 2 ? HOMEWORK_AWARD : 0;
                items.put(Request.obj("uid", uid, "completed", finishedTopics(r, work, uid), "status", check,
                        "awardcn", check == 2 ? HOMEWORK_AWARD : 0, "ct", finishTime(r, work, uid)));
                users.put(AccountPaths.userInfo(r.store.user(uid)));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("workinfo", homeworkJson(r, work, user.uid));
            page.put("users", users);
            page.put("totalaward", HOMEWORK_AWARD * students(group).size());
            page.put("alreadyaward", awarded);
            return Request.obj("ent", page);
        });
        // UserHomeworkActivity: one student's topics; the class owner opening them checks them
        routes.put("/ugc/homework/class/check/topic/list", r -> {
            User user = r.user();
            Homework work = homework(r, r.body.optLong("workid"));
            Group group = ImPaths.member(r, user, work.bussId);
            long owner = r.body.optLong("owner");
            if (group.owner == user.uid && group.members.contains(owner) && owner != group.owner) {
                work.checks.putIfAbsent(owner, 1);
            }
            JSONArray items = new JSONArray();
            JSONArray books = new JSONArray();
            JSONArray products = new JSONArray();
            for (Map.Entry<Long, Long> topic : work.topics.entrySet()) {
                items.put(topicJson(r, work, topic.getKey(), topic.getValue(), owner));
                books.put(r.store.reading.bookInfo(r, ReadingPaths.book(r, topic.getValue())));
                ReadingPaths.Product product = product(r, work, topic.getValue(), owner);
                if (product != null) {
                    products.put(r.store.reading.productJson(product, user));
                }
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("bookinfos", books);
            page.put("productinfos", products);
            page.put("awardcn", HOMEWORK_AWARD);
            return Request.obj("ent", page);
        });
        routes.put("/ugc/homework/class/flower/award", r -> {
            User user = r.user();
            Homework work = homework(r, r.body.optLong("workid"));
            Group group = r.store.group(work.bussId);
            long student = r.body.optLong("awardid");
            if (group.owner != user.uid || group.dialogId != r.body.optLong("bussid")) {
                throw new Request.ApiError(-1, "只有班主任可以奖励小红花");
            }
            if (!students(group).contains(student)) {
                throw new Request.ApiError(-1, "该学生不在班级中");
            }
            if (work.checks.getOrDefault(student, 0) == 2) {
                throw new Request.ApiError(-1, "已经奖励过了");
            }
            work.checks.put(student, 2);
            r.store.growth.flowers.add(new Flower(group.dialogId, student, HOMEWORK_AWARD));
            return new JSONObject();
        });
        // ClassHomeworkProductListActivity: the recordings that finished the class's homework,
        // the newest first, with their books and authors
        routes.put("/ugc/homework/class/finish/product/list", r -> {
            User user = r.user();
            Group group = ImPaths.member(r, user, r.body.optLong("bussid"));
            Map<Long, ReadingPaths.Product> done = new LinkedHashMap<>();
            for (Homework work : r.store.growth.homework) {
                if (work.bussId != group.dialogId) {
                    continue;
                }
                for (long bookId : work.topics.values()) {
                    for (long uid : students(group)) {
                        ReadingPaths.Product product = product(r, work, bookId, uid);
                        if (product != null) {
                            done.put(product.productId, product);
                        }
                    }
                }
            }
            List<ReadingPaths.Product> products = new ArrayList<>(done.values());
            products.sort(Comparator.comparing((ReadingPaths.Product p) -> -p.publishTime));
            JSONArray items = new JSONArray();
            Map<Long, JSONObject> books = new LinkedHashMap<>();
            Map<Long, JSONObject> users = new LinkedHashMap<>();
            for (ReadingPaths.Product product : products) {
                items.put(r.store.reading.productJson(product, user));
                books.put(product.bookId, r.store.reading.bookInfo(r, ReadingPaths.book(r, product.bookId)));
                users.put(product.uid, AccountPaths.userInfo(r.store.user(product.uid)));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("bookinfos", new JSONArray(books.values()));
            page.put("users", new JSONArray(users.values()));
            return Request.obj("ent", page);
        });
        // HomeworkCompletenessActivity: who has done one topic
        routes.put("/ugc/homework/topic/finish/status/list", r -> {
            User user = r.user();
            long topicId = r.body.optLong("topicid");
            for (Homework work : r.store.growth.homework) {
                Long bookId = work.topics.get(topicId);
                if (bookId != null) {
                    Group group = ImPaths.member(r, user, work.bussId);
                    JSONArray finishes = new JSONArray();
                    JSONArray unfinishes = new JSONArray();
                    JSONArray users = new JSONArray();
                    JSONArray products = new JSONArray();
                    for (long uid : students(group)) {
                        ReadingPaths.Product product = product(r, work, bookId, uid);
                        (product != null ? finishes : unfinishes).put(uid);
                        users.put(AccountPaths.userInfo(r.store.user(uid)));
                        if (product != null) {
                            products.put(r.store.reading.productJson(product, user));
                        }
                    }
                    return Request.obj("ent", Request.obj("finishes", finishes, "unfinishes", unfinishes),
                            "ext", Request.obj("users", users, "productinfos", products));
                }
            }
            throw new Request.ApiError(-1, "作业不存在");
        });
        // PictureBookSelectActivity: the books of one difficulty, with when the class was last
        // given each
        routes.put("/ugc/picturebook/class/level/list", r -> {
            User user = r.user();
            Group group = ImPaths.member(r, user, r.body.optLong("bussid"));
            JSONArray books = r.store.seed.getJSONArray("books");
            JSONArray items = new JSONArray();
            int level = 0;
            for (int i = 0; i < books.length(); i++) {
                if (books.getJSONObject(i).optInt("difficulty", 1) == r.body.optInt("difficulty", 1)) {
                    items.put(r.store.reading.bookInfo(r, books.getJSONObject(i)));
                    level = books.getJSONObject(i).getInt("level");
                }
            }
            Map<Long, Long> assigned = new LinkedHashMap<>();
            for (Homework work : r.store.growth.homework) {
                if (work.bussId == group.dialogId) {
                    for (long bookId : work.topics.values()) {
                        assigned.merge(bookId, work.createSeconds, Math::max);
                    }
                }
            }
            JSONArray assigns = new JSONArray();
            for (Map.Entry<Long, Long> e : assigned.entrySet()) {
                assigns.put(Request.obj("bookid", e.getKey(), "time", e.getValue()));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("assigns", assigns);
            if (level != 0) {
                page.put("levelinfo", r.store.reading.levelInfo(r, user, level));
            }
            return Request.obj("ent", page);
        });
    }

    // ---- joining a class, inviting a teacher

    private static void registerJoin(Map<String, Server.Handler> routes, Server server) {
        // GroupApi.applyToJoin (GroupApplyActivity): a "fast" group is joined at once, else the
        // application waits for its owner, who is told of it at once by a pushed group control
        // message (ChatType 101) of type kGroupApplyMessage (1003), as ChatManager takes it.
        // Code 5 tells a member to go to the chat, 7 that the application already waits.
        routes.put("/im/group/askadd", r -> {
            User user = r.user();
            Group group = r.store.group(r.body.optLong("dialogid"));
            if (group.members.contains(user.uid)) {
                throw new Request.ApiError(5, "你已经在群里了");
            }
            if (group.fast) {
                group.members.add(user.uid);
                return new JSONObject();
            }
            for (Ask ask : r.store.growth.asks.values()) {
                if (ask.dialogId == group.dialogId && ask.uid == user.uid) {
                    throw new Request.ApiError(7, "已经申请过了，请等待群主审核");
                }
            }
            Ask ask = new Ask(r.store.growth.nextId(), group.dialogId, user.uid);
            r.store.growth.asks.put(ask.askId, ask);
            JSONObject message = Request.obj("ctype", 101, "mtype", 1003, "msgid", r.store.nextMsgId(),
                    "ct_mills", ask.seconds * 1000, "content", askJson(r, ask).toString());
            server.push.deliver(group.owner, Request.obj("mid", group.owner, "type", 101, "data", message).toString());
            return new JSONObject();
        });
        // GroupApplyMessageManager.fetchApplyList: the applications waiting for the user's answer
        routes.put("/im/group/asklist", r -> {
            User user = r.user();
            JSONArray asks = new JSONArray();
            for (Ask ask : r.store.growth.asks.values()) {
                Group group = r.store.groups.get(ask.dialogId);
                if (group != null && group.owner == user.uid) {
                    asks.put(askJson(r, ask));
                }
            }
            return Request.obj("asks", asks);
        });
        // GroupApplyAdapter: the owner lets the applicants in (op 1) or turns them away (2)
        routes.put("/im/group/askop", r -> {
            User user = r.user();
            Group group = r.store.group(r.body.optLong("dialogid"));
            if (group.owner != user.uid) {
                throw new Request.ApiError(-1, "只有群主可以审核");
            }
            JSONArray uids = r.body.optJSONArray("opuids");
            for (int i = 0; uids != null && i < uids.length(); i++) {
                Ask found = null;
                for (Ask ask : r.store.growth.asks.values()) {
                    found = ask.dialogId == group.dialogId && ask.uid == uids.getLong(i) ? ask : found;
                }
                if (found == null) {
                    throw new Request.ApiError(-1, "申请不存在");
                }
                r.store.growth.asks.remove(found.askId);
                if (r.body.optInt("op") == 1) {
                    group.members.add(found.uid);
                }
            }
            return new JSONObject();
        });
        // ClassInviteHelper.queryUserByPhone: the user with that number (an empty userinfo if
        // none), whether they own a class; the store gives no shells for a look-up
        routes.put("/base/account/phone/userinfo/get", r -> {
            r.user();
            User found = null;
            for (User u : r.store.users.values()) {
                found = !u.guest && u.phone.equals(r.need("phone")) ? u : found;
            }
            boolean hasClass = false;
            for (Group group : StartPaths.classes(r)) {
                hasClass |= found != null && group.owner == found.uid;
            }
            return Request.obj("ent", Request.obj("userinfo", found == null ? new JSONObject() : AccountPaths.userInfo(found)),
                    "ext", Request.obj("hasclass", hasClass, "experience", 0));
        });
        // ClassInviteHelper.inviteTeacher: the invitation text message, kept (and logged) here
        routes.put("/base/account/class/invite/teacher/msg/send", r -> {
            User user = r.user();
            String phone = r.need("phone");
            r.store.growth.invites.computeIfAbsent(user.uid, k -> new ArrayList<>()).add(phone);
            Server.LOG.info("class invitation to " + phone + " from " + user.name);
            return new JSONObject();
        });
    }

    /** GroupApplyMessage: the application, its time (under the blank key), group and applicant. */
    private static JSONObject askJson(Request r, Ask ask) {
        return Request.obj("askid", ask.askId, "", ask.seconds,
                "group", ImPaths.groupInfo(r.store.group(ask.dialogId)),
                "user", AccountPaths.userInfo(r.store.user(ask.uid)));
    }

    /** Current homework (deadline ahead) or history (deadline passed), newest first. */
    private static JSONObject homeworkPage(Request r, boolean history) throws Exception {
        User user = r.user();
        Group group = ImPaths.member(r, user, r.body.optLong("bussid"));
        long now = System.currentTimeMillis() / 1000;
        List<Homework> shown = new ArrayList<>();
        boolean hasHistory = false;
        for (Homework work : r.store.growth.homework) {
            if (work.bussId == group.dialogId) {
                hasHistory |= work.deadline <= now;
                if ((work.deadline <= now) == history) {
                    shown.add(0, work);
                }
            }
        }
        JSONArray items = new JSONArray();
        JSONArray books = new JSONArray();
        JSONArray users = new JSONArray();
        Map<Integer, JSONObject> levels = new LinkedHashMap<>();
        for (Homework work : shown) {
            items.put(homeworkJson(r, work, user.uid));
            for (long bookId : work.topics.values()) {
                JSONObject book = ReadingPaths.book(r, bookId);
                books.put(r.store.reading.bookInfo(r, book));
                levels.put(book.getInt("level"), r.store.reading.levelInfo(r, user, book.getInt("level")));
            }
        }
        users.put(AccountPaths.userInfo(r.store.user(group.owner)));
        JSONObject page = StartPaths.page(r, items);
        page.put("bookinfos", books);
        page.put("users", users);
        page.put("levelinfos", new JSONArray(levels.values()));
        // the store keeps no record of the notices a teacher has seen, so it asks for none
        page.put("isshowassignedtip", false);
        page.put("isshowinvitedtip", false);
        page.put("headcount", students(group).size());
        page.put("ishavehistory", hasHistory);
        page.put("groupinfo", ImPaths.groupInfo(group));
        page.put("textmembercn", group.members.size());
        page.put("textflowercn", flowers(r, group.dialogId, 0, -1));
        return Request.obj("ent", page);
    }

    private static JSONObject homeworkJson(Request r, Homework work, long viewer) throws Exception {
        JSONArray topics = new JSONArray();
        for (Map.Entry<Long, Long> topic : work.topics.entrySet()) {
            topics.put(topicJson(r, work, topic.getKey(), topic.getValue(), viewer));
        }
        int done = 0;
        for (long uid : students(r.store.group(work.bussId))) {
            done += finishedTopics(r, work, uid) == work.topics.size() ? 1 : 0;
        }
        return Request.obj("uid", work.uid, "bussid", work.bussId, "workid", work.workId,
                "ct", work.createSeconds, "deadline", work.deadline, "desc", work.desc,
                "worktype", work.workType, "finishcount", done, "topicinfos", topics);
    }

    private static JSONObject topicJson(Request r, Homework work, long topicId, long bookId, long uid) throws Exception {
        int done = 0;
        for (long student : students(r.store.group(work.bussId))) {
            done += finished(r, work, bookId, student) ? 1 : 0;
        }
        return Request.obj("workid", work.workId, "topicid", topicId, "topicbussid", bookId,
                "status", finished(r, work, bookId, uid) ? 1 : 0, "finishcount", done);
    }

    /**
     * The student's recording (product) of the book published while the homework was open (the
     * latest if several), null if none: a topic is done by one.
     */
    private static ReadingPaths.Product product(Request r, Homework work, long bookId, long uid) throws Exception {
        ReadingPaths.Product found = null;
        for (ReadingPaths.Product p : r.store.reading.published(r)) {
            if (p.uid == uid && p.bookId == bookId && p.publishTime >= work.createSeconds
                    && p.publishTime <= work.deadline) {
                found = p;
            }
        }
        return found;
    }

    private static boolean finished(Request r, Homework work, long bookId, long uid) throws Exception {
        return product(r, work, bookId, uid) != null;
    }

    /** When the student finished every topic (the last recording's time), 0 if not yet. */
    private static long finishTime(Request r, Homework work, long uid) throws Exception {
        long last = 0;
        for (long bookId : work.topics.values()) {
            ReadingPaths.Product product = product(r, work, bookId, uid);
            if (product == null) {
                return 0;
            }
            last = Math.max(last, product.publishTime);
        }
        return last;
    }

    private static int finishedTopics(Request r, Homework work, long uid) throws Exception {
        int done = 0;
        for (long bookId : work.topics.values()) {
            done += finished(r, work, bookId, uid) ? 1 : 0;
        }
        return done;
    }

    private static List<Homework> current(Request r, long bussId) {
        List<Homework> current = new ArrayList<>();
        for (Homework work : r.store.growth.homework) {
            if (work.bussId == bussId && work.deadline > System.currentTimeMillis() / 1000) {
                current.add(work);
            }
        }
        return current;
    }

    private static Homework homework(Request r, long workId) {
        for (Homework work : r.store.growth.homework) {
            if (work.workId == workId) {
                return work;
            }
        }
        throw new Request.ApiError(-1, "作业不存在");
    }

    // ---- flowers and ranks

    private static void registerRanks(Map<String, Server.Handler> routes) {
        routes.put("/ugc/homework/class/user/week/rank/list", r -> memberRank(r, weekStart()));
        routes.put("/ugc/homework/class/user/total/rank/list", r -> memberRank(r, 0));
        // ClassRankList(2): the classes by all their flowers (the week's are in StartPaths)
        routes.put("/ugc/homework/class/rank/list", r -> classRank(r, 0));
        // GroupSettingsView: the class's flowers in all and its place among the classes (as
        // ClassRankList orders them), under the key the first commit left blank
        routes.put("/ugc/homework/class/rank/get", r -> {
            r.user();
            Group group = r.store.group(r.body.optLong("bussid"));
            int score = flowers(r, group.dialogId, 0, -1);
            int number = 1;
            for (Group other : StartPaths.classes(r)) {
                int otherScore = flowers(r, other.dialogId, 0, -1);
                number += otherScore > score || (otherScore == score && other.dialogId < group.dialogId) ? 1 : 0;
            }
            return Request.obj("", Request.obj("info",
                    Request.obj("bussid", group.dialogId, "score", score, "number", number)));
        });
    }

    /** ClassUser{Week,Total}RankList: the class's students by flowers since the given day. */
    private static JSONObject memberRank(Request r, long sinceDay) throws Exception {
        User user = r.user();
        Group group = ImPaths.member(r, user, r.body.optLong("bussid"));
        List<Long> students = new ArrayList<>(students(group));
        Map<Long, Integer> scores = new HashMap<>();
        for (long uid : students) {
            scores.put(uid, flowers(r, group.dialogId, sinceDay, uid));
        }
        students.sort(Comparator.comparing((Long uid) -> -scores.get(uid)).thenComparing(uid -> uid));
        JSONArray items = new JSONArray();
        JSONArray users = new JSONArray();
        JSONObject owner = Request.obj("uid", user.uid, "rank", 0, "score", scores.getOrDefault(user.uid, 0));
        for (int i = 0; i < students.size(); i++) {
            long uid = students.get(i);
            JSONObject item = Request.obj("uid", uid, "rank", i + 1, "score", scores.get(uid));
            items.put(item);
            users.put(AccountPaths.userInfo(r.store.user(uid)));
            if (uid == user.uid) {
                owner = item;
            }
        }
        JSONObject page = StartPaths.page(r, items);
        page.put("users", users);
        page.put("ownerinfo", owner);
        page.put("scoreinfo", Request.obj("uid", user.uid,
                "todayscore", flowers(r, group.dialogId, StartPaths.today(), user.uid),
                "totalscore", flowers(r, group.dialogId, 0, user.uid)));
        return Request.obj("ent", page);
    }

    /** ClassRankList: classes by their students' flowers since the given day, groups beside. */
    static JSONObject classRank(Request r, long sinceDay) throws Exception {
        User user = r.user();
        List<Group> classes = StartPaths.classes(r);
        classes.sort(Comparator.comparing((Group g) -> -flowers(r, g.dialogId, sinceDay, -1))
                .thenComparing(g -> g.dialogId));
        JSONArray items = new JSONArray();
        JSONArray groups = new JSONArray();
        int number = 0;
        for (Group group : classes) {
            items.put(Request.obj("bussid", group.dialogId, "score", flowers(r, group.dialogId, sinceDay, -1),
                    "number", ++number));
            groups.put(StartPaths.classDetail(group, user));
        }
        JSONObject page = StartPaths.page(r, items);
        page.put("groups", groups);
        page.put("number", number);
        return Request.obj("ent", page);
    }

    /** Flowers given in a class since an epoch day, to one student (or all: uid -1). */
    private static int flowers(Request r, long bussId, long sinceDay, long uid) {
        int sum = 0;
        for (Flower flower : r.store.growth.flowers) {
            if (flower.bussId == bussId && flower.day >= sinceDay && (uid == -1 || flower.uid == uid)) {
                sum += flower.count;
            }
        }
        return sum;
    }

    static long weekStart() {
        return LocalDate.now(ZoneId.systemDefault()).with(DayOfWeek.MONDAY).toEpochDay();
    }

    /** The class's members less its owner (the teacher). */
    private static List<Long> students(Group group) {
        List<Long> students = new ArrayList<>();
        for (long uid : group.members) {
            if (uid != group.owner) {
                students.add(uid);
            }
        }
        students.sort(null);
        return students;
    }

    // ---- shells: commodities and the treasure box

    private static void registerGrowth(Map<String, Server.Handler> routes) {
        routes.put("/base/growthsystem/commodity/buy", r -> {
            User user = r.user();
            long id = r.body.optLong("commodityid");
            JSONObject commodity = commodity(r, id);
            if (user.commodities.contains(id)) {
                throw new Request.ApiError(-1, "已经兑换过了");
            }
            int price = commodity.optInt("price");
            if (user.expRemain < price) {
                throw new Request.ApiError(-1, "贝壳不足，还差" + (price - user.expRemain) + "个贝壳");
            }
            user.expRemain -= price;
            user.commodities.add(id);
            r.store.growth.sales.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(user.uid, System.currentTimeMillis() / 1000);
            return Request.obj("ext", Request.obj("expinfo", Request.obj("total", user.expTotal,
                    "remain", user.expRemain, "delta", 0, "text", "", "action", 0, "url", "")));
        });
        // BuyCommodityAlert's "show off": the picture of a commodity the owner has bought, as an
        // ImageMessage's JSON text
        routes.put("/ugc/picturebook/user/achievement/picture/get", r -> {
            r.user();
            User owner = r.store.user(r.body.optLong("owner"));
            long id = r.body.optLong("commodityid");
            JSONObject commodity = commodity(r, id);
            if (!owner.commodities.contains(id)) {
                throw new Request.ApiError(-1, "还没有兑换这个成就");
            }
            String url = StartPaths.res(r, commodity.optString("picture"));
            return StartPaths.ent("picture", Request.obj("origin", Request.obj("url", url),
                    "tiny", Request.obj("url", url)).toString());
        });
        // CommodityOnSaleList: who bought a commodity, the latest first
        routes.put("/base/growthsystem/commodity/sell/list", r -> {
            r.user();
            long id = r.body.optLong("commodityid");
            commodity(r, id);
            List<Map.Entry<Long, Long>> sold = new ArrayList<>(r.store.growth.sales.getOrDefault(id, new HashMap<>()).entrySet());
            for (User owner : r.store.users.values()) {
                if (owner.commodities.contains(id) && !r.store.growth.sales.getOrDefault(id, new HashMap<>()).containsKey(owner.uid)) {
                    sold.add(new AbstractMap.SimpleEntry<>(owner.uid, 0L));
                }
            }
            sold.sort(Comparator.comparing((Map.Entry<Long, Long> e) -> -e.getValue()));
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            JSONArray vips = new JSONArray();
            for (Map.Entry<Long, Long> sale : sold) {
                User owner = r.store.user(sale.getKey());
                items.put(Request.obj("commodityid", id, "uid", owner.uid, "ct", sale.getValue(), "sellcount", sold.size()));
                users.put(AccountPaths.userInfo(owner));
                vips.put(AppPaths.vipInfo(owner));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("users", users);
            page.put("vipinfos", vips);
            return Request.obj("ent", page);
        });
        // One box a day (the daily award's box is location 1, the achievements page's 2): it
        // holds a piece (0..3) of the first commodity the user has neither bought nor all pieces of
        routes.put("/base/growthsystem/box/open", r -> {
            User user = r.user();
            if (user.boxOpenDay == StartPaths.today()) {
                throw new Request.ApiError(-1, "今天的宝箱已经打开过了，明天再来吧");
            }
            Map<Long, Integer> mine = r.store.growth.pieces.computeIfAbsent(user.uid, k -> new HashMap<>());
            JSONArray topics = r.store.seed.getJSONArray("commodity_topics");
            for (int i = 0; i < topics.length(); i++) {
                JSONArray commodities = topics.getJSONObject(i).getJSONArray("commodities");
                for (int j = 0; j < commodities.length(); j++) {
                    JSONObject c = commodities.getJSONObject(j);
                    long id = c.getLong("commodityid");
                    int bits = mine.getOrDefault(id, 0);
                    if (!user.commodities.contains(id) && bits != 0xF) {
                        int piece = Integer.numberOfTrailingZeros(~bits);
                        mine.put(id, bits | (1 << piece));
                        user.boxOpenDay = StartPaths.today();
                        return StartPaths.ent("info", Request.obj("url", StartPaths.res(r, c.optString("picture")),
                                "text", "获得<b>" + c.optString("name") + "</b>的第" + (piece + 1) + "块碎片"));
                    }
                }
            }
            throw new Request.ApiError(-1, "所有成就都已集齐");
        });
    }

    /** The pieces the box gave the user (CommodityListRequest's "pieces"). */
    static JSONArray pieces(Request r, User user) {
        JSONArray pieces = new JSONArray();
        for (Map.Entry<Long, Integer> e : r.store.growth.pieces.getOrDefault(user.uid, new HashMap<>()).entrySet()) {
            for (int n = 0; n < 4; n++) {
                if ((e.getValue() & (1 << n)) != 0) {
                    pieces.put(Request.obj("commodityid", e.getKey(), "number", n));
                }
            }
        }
        return pieces;
    }

    private static JSONObject commodity(Request r, long id) throws Exception {
        JSONArray topics = r.store.seed.getJSONArray("commodity_topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONArray commodities = topics.getJSONObject(i).getJSONArray("commodities");
            for (int j = 0; j < commodities.length(); j++) {
                if (commodities.getJSONObject(j).getLong("commodityid") == id) {
                    return commodities.getJSONObject(j);
                }
            }
        }
        throw new Request.ApiError(-1, "没有这个成就");
    }

    // ---- VIP: the page, orders and exchange codes

    private static void registerVip(Map<String, Server.Handler> routes) {
        // VipEquityList: the equities and the price of the asked VIP type, for a user not VIP; the
        // page's cards show the life price (rawprice, showprice) and the year's
        routes.put("/base/growthsystem/user/vip/equity/get", r -> {
            User user = r.user();
            JSONObject plan = vipPlan(r, r.body.optInt("vtype"));
            JSONObject life = vipPlan(r, 0);
            JSONObject year = vipPlan(r, 1);
            JSONArray equities = r.store.seed.getJSONObject("vip").getJSONArray("equities");
            JSONArray items = new JSONArray();
            for (int i = 0; i < equities.length(); i++) {
                JSONObject e = equities.getJSONObject(i);
                String picture = StartPaths.res(r, e.optString("picture"));
                items.put(Request.obj("title", e.optString("title"), "bigtitle", e.optString("title"),
                        "desc", e.optString("desc"), "topdesc", "", "route", "", "toppicurl", picture,
                        "urlv3", Request.obj("tiny", picture, "origin", picture), "etag", i + 1));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("vipinfo", AppPaths.vipInfo(user));
            page.put("price", plan.optInt("price"));
            page.put("rawprice", life.optInt("price"));
            page.put("showprice", life.optInt("price"));
            page.put("reduceprice", 0);
            page.put("yearvipshowprice", year.optInt("price"));
            page.put("userinfo", AccountPaths.userInfo(user));
            return Request.obj("ent", page);
        });
        // VipApi: coupons and VIP friends; the store gives no coupon and no one is VIP
        routes.put("/base/growthsystem/user/vip/coupon/get", r -> {
            r.user();
            return Request.obj("ent", new JSONObject());
        });
        routes.put("/ugc/picturebook/vipfriendremind/get", r -> {
            r.user();
            return StartPaths.ent("vipfriendsavatar", new JSONArray(), "vipfriendsamount", 0, "remind", "");
        });
        // PayFlow.submitDepositOrder / submitWeiXinOrder: an unpaid order at the plan's price
        // (the client's amount is not trusted), paid in an app (Alipay 1, WeChat 2) or by scanning a
        // code (WeChat 5, Alipay 8), whose picture here is a plain placeholder: nothing pays it
        routes.put("/order/requiredepositorder", r -> {
            User user = r.user();
            int method = r.body.optInt("pay_method");
            if (method != 1 && method != 2 && method != 5 && method != 8) {
                throw new Request.ApiError(-1, "不支持这种支付方式");
            }
            JSONObject context = new JSONObject(r.body.optString("paycontext", "{}"));
            JSONObject plan = vipPlan(r, context.optInt("viptype"));
            Order order = new Order(r.store.growth.nextId(), user.uid, plan.optInt("vtype"),
                    plan.optInt("price"), method);
            r.store.growth.orders.put(order.orderId, order);
            String para = method == 5 || method == 8 ? payCode(r) : method == 1
                    ? "out_trade_no=" + order.orderId + "&total_amount=" + order.amount + "&subject=VIP"
                    : Request.obj("partnerid", "", "prepayid", String.valueOf(order.orderId), "package", "Sign=WXPay",
                            "noncestr", r.store.randomHex(8), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                            "sign", "").toString();
            return Request.obj("order_id", order.orderId, "para_str", para);
        });
        // VipCodeHelper: exchange codes give VIP, which no one is given here, so the store holds
        // none and every code is refused
        routes.put("/ugc/picturebook/vip/code/check", r -> {
            r.user();
            r.need("code");
            return StartPaths.ent("valid", false, "text", "兑换码无效");
        });
        routes.put("/ugc/picturebook/vip/code/use", r -> {
            r.user();
            r.need("code");
            throw new Request.ApiError(-1, "兑换码无效");
        });
    }

    /** The picture of a code to scan (QrPayDlg): one dark square on white, kept as an upload. */
    private static String payCode(Request r) throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 120, 120);
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(10, 10, 100, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return AppPaths.save(r, new Request.Part("paycode.png", "image/png", out.toByteArray()), "png");
    }

    private static JSONObject vipPlan(Request r, int vtype) throws Exception {
        JSONArray plans = r.store.seed.getJSONObject("vip").getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optInt("vtype") == vtype) {
                return plans.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "没有这种会员");
    }

    // ---- shell papers (red packets of shells)

    private static void registerShellPaper(Map<String, Server.Handler> routes, Server server) {
        routes.put("/activity/hongbao/config", r -> {
            r.user();
            return StartPaths.ent("config", r.store.seed.getJSONObject("shell_paper"));
        });
        // A paper for one user (htype 0, bussid the receiver) or a group (bussid its dialog id):
        // its shells leave the sender's remaining ones at once, and its notice (ShellPaperShareInfo)
        // is posted into that chat
        routes.put("/activity/shellhongbao/gen", r -> {
            User user = r.user();
            JSONObject config = r.store.seed.getJSONObject("shell_paper");
            int parts = r.body.optInt("partcn");
            int shells = r.body.optInt("shellcn");
            int htype = r.body.optInt("htype");
            long bussId = r.body.optLong("bussid");
            if (htype == 0) {
                r.store.user(bussId);
            } else {
                ImPaths.member(r, user, bussId);
            }
            if (parts < 1 || parts > config.optInt("maxpartcn") || shells < parts || shells > config.optInt("maxshellcn")) {
                throw new Request.ApiError(-1, "红包个数或贝壳数不对");
            }
            if (user.expRemain < shells) {
                throw new Request.ApiError(-1, "贝壳不足");
            }
            user.expRemain -= shells;
            ShellPaper paper = new ShellPaper(r.store.growth.nextId(), user.uid, htype, bussId, parts, shells,
                    r.body.optString("wishtext"));
            r.store.growth.shellPapers.put(paper.id, paper);
            ImPaths.post(server, r.store, htype == 0 ? 1 : 2, user.uid, bussId, SHELL_PAPER_NOTICE, Request.obj(
                    "icon", "", "tips", user.name + " sent a shell paper", "name", user.name, "hbid", paper.id).toString());
            return StartPaths.ent("info", paperJson(paper, user.uid));
        });
        routes.put("/activity/shellhongbao/check", r -> paperAnswer(r, shellPaper(r), r.user()));
        // The first open by a user who may have a share takes the next one
        routes.put("/activity/shellhongbao/open", r -> {
            User user = r.user();
            ShellPaper paper = shellPaper(r);
            if (!paper.grabs.containsKey(user.uid) && paper.grabs.size() < paper.partCount && mayGrab(r, paper, user)) {
                int share = paper.nextShare();
                paper.grabs.put(user.uid, share);
                paper.grabSeconds.put(user.uid, System.currentTimeMillis() / 1000);
                user.expTotal += share;
                user.expRemain += share;
            }
            return paperAnswer(r, paper, user);
        });
        // ShellPaperDetailRequest: who took which share
        routes.put("/activity/shellhongbao/get", r -> {
            User user = r.user();
            ShellPaper paper = shellPaper(r);
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            JSONArray vips = new JSONArray();
            long best = 0;
            for (Map.Entry<Long, Integer> grab : paper.grabs.entrySet()) {
                items.put(grabJson(paper, grab.getKey()));
                User grabber = r.store.user(grab.getKey());
                users.put(AccountPaths.userInfo(grabber));
                vips.put(AppPaths.vipInfo(grabber));
                best = best == 0 || grab.getValue() > paper.grabs.get(best) ? grab.getKey() : best;
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("info", paperJson(paper, user.uid));
            page.put("grabinfo", grabJson(paper, user.uid));
            page.put("bestuid", paper.grabs.size() == paper.partCount ? best : 0);
            page.put("userinfos", users);
            page.put("vipinfos", vips);
            page.put("isfollow", false);
            page.put("backtips", "");
            return Request.obj("ent", page);
        });
    }

    private static boolean mayGrab(Request r, ShellPaper paper, User user) {
        return paper.htype == 0 ? paper.bussId == user.uid : r.store.group(paper.bussId).members.contains(user.uid);
    }

    /** HongbaoRequests.requestHongbao: ent.info and ent.grabinfo, ext.vipinfo, userinfo, tips. */
    private static JSONObject paperAnswer(Request r, ShellPaper paper, User user) {
        User sender = r.store.user(paper.uid);
        boolean open = paper.grabs.size() < paper.partCount;
        String tips = paper.grabs.containsKey(user.uid) ? "你领到了" + paper.grabs.get(user.uid) + "个贝壳"
                : !open ? "手慢了，贝壳红包已被领完" : mayGrab(r, paper, user) ? "" : "这个贝壳红包不是给你的";
        return Request.obj("ent", Request.obj("info", paperJson(paper, user.uid), "grabinfo", grabJson(paper, user.uid)),
                "ext", Request.obj("vipinfo", AppPaths.vipInfo(sender), "userinfo", AccountPaths.userInfo(sender),
                        "headtips", sender.name + "的贝壳红包", "tips", tips));
    }

    private static JSONObject paperJson(ShellPaper paper, long viewer) {
        return Request.obj("id", paper.id, "uid", paper.uid, "grabcn", paper.grabs.size(), "partcn", paper.partCount,
                "grabshellcn", paper.grabbedShells(), "totalshellcn", paper.totalShells,
                "status", paper.grabs.size() < paper.partCount ? 0 : 1, "htype", paper.htype,
                "wishtext", paper.wishText, "mygrabcn", paper.grabs.getOrDefault(viewer, 0));
    }

    private static JSONObject grabJson(ShellPaper paper, long uid) {
        Integer shells = paper.grabs.get(uid);
        return shells == null ? new JSONObject() : Request.obj("id", paper.id, "uid", uid,
                "ut", paper.grabSeconds.get(uid), "grabshellcn", shells);
    }

    private static ShellPaper shellPaper(Request r) {
        ShellPaper paper = r.store.growth.shellPapers.get(r.body.optLong("id"));
        if (paper == null) {
            throw new Request.ApiError(-1, "红包不存在");
        }
        return paper;
    }
}
