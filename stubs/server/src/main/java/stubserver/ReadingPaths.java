/*
 * Stand-in for the app's backend (stubs/server): the picture-book paths (com/alvevel/reading's
 * book, product, level, explain, discovery, user, audio-album and home screens), answered from
 * the store in the shapes their parsers read: the book detail (PictureBookApi), the page lists of
 * a reading (ProductPageList: the official reading, the user's own recording, one product),
 * recording a page and publishing (PictureBookRecorder, ProductManager), product lists, likes,
 * detail and comments (ProductListLoader, ProductLikeHelper, ProductDetailLoader, CommentList,
 * CommentApi), explain locks (PictureBookApi.unlockBook, ExplainListModel), the library by
 * difficulty (LevelBookList), discovery (DiscoverListModel), search (BookSearchApi,
 * BookSearchListLoader, UserSearchRequest), follows (FollowManager; kept in Store.follows), audio
 * albums and the song collection (AlbumTypeListModel, AudioPlayList, LyricLoader, PlaylistApi),
 * guide-card taps (GuideCardStats), collecting and sharing a work (PlaylistApi, ProductManager),
 * the dictionary (DictionaryApi).
 *
 * Each seed book has an official product (id 100 + the book's; its page audio read by
 * seed.book_reader) and, if seed.explains names it, an explain product; seed.products are users'
 * published readings; users' own products are made as they record; a user's take is scored. No
 * user is VIP (the store grants none), so a VIP book shows its free pages only. Lists are pages:
 * data.ent = {items, more, offset, ...}.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.User;

final class ReadingPaths {
    /** ProductInfo.productType: a user's recording, the official reading, the explained one. */
    static final int OWN = 0;
    static final int OFFICIAL = 1;
    static final int EXPLAIN = 2;

    static final class Record {
        final long recordId;
        final long pageId;
        final String url;
        final long duration;
        /** EvaluationResult's shape: the take's score (a user's take only). */
        JSONObject evaluation;

        Record(long recordId, long pageId, String url, long duration) {
            this.recordId = recordId;
            this.pageId = pageId;
            this.url = url;
            this.duration = duration;
        }
    }

    static final class Product {
        final long productId;
        final long bookId;
        final long uid;
        final int type;
        final Map<Long, Record> records = new LinkedHashMap<>();
        final Set<Long> likes = new HashSet<>();
        final Set<Long> collectors = new HashSet<>();
        boolean published;
        long publishTime;
        long playCount;
        int ability = 1;

        Product(long productId, long bookId, long uid, int type) {
            this.productId = productId;
            this.bookId = bookId;
            this.uid = uid;
            this.type = type;
        }

        /** The work's score: its scored pages' mean. */
        int score() {
            int total = 0;
            int scored = 0;
            for (Record record : records.values()) {
                if (record.evaluation != null) {
                    total += record.evaluation.optJSONObject("totalscore").optInt("score");
                    scored++;
                }
            }
            return scored == 0 ? 0 : Math.round((float) total / scored);
        }
    }

    static final class Comment {
        final long cid;
        final long uid;
        final long replied;
        final String text;
        final String audio;
        final int audioLength;
        final long time = System.currentTimeMillis() / 1000;

        Comment(long cid, long uid, long replied, String text, String audio, int audioLength) {
            this.cid = cid;
            this.uid = uid;
            this.replied = replied;
            this.text = text;
            this.audio = audio;
            this.audioLength = audioLength;
        }
    }

    private final Map<Long, Product> products = new LinkedHashMap<>();
    /** "commenttype:bussid" -> its comments, the newest last. */
    private final Map<String, List<Comment>> comments = new HashMap<>();
    /** uid -> the songs ("albumid:audioid") in the user's collection. */
    private final Map<Long, Set<String>> collectedSongs = new HashMap<>();
    private long nextCommentId = 1;
    /** uid -> gtype -> the last thing the user did with that guide card. */
    final Map<Long, Map<String, Integer>> cardActions = new HashMap<>();
    /** uid -> books the user listened to the end, explains listened to, explains unlocked. */
    private final Map<Long, Set<Long>> readBooks = new HashMap<>();
    private final Map<Long, Set<Long>> readExplains = new HashMap<>();
    private final Map<Long, Set<Long>> unlocked = new HashMap<>();
    private long nextProductId = 30000;
    /** The talent show's one period, when it began, and the products entered in it. */
    private static final long SHOW_PERIOD = 1;
    private final long showStart = System.currentTimeMillis() / 1000;
    private final List<Long> showEntries = new ArrayList<>();
    private long nextRecordId = 1;
    private boolean seeded;

    private ReadingPaths() {
    }

    /**
     * Every path here first makes the seed's products (once), which any of them may read; the
     * paths' products are handed back for the homework (GrowthPaths) to read.
     */
    static ReadingPaths register(Map<String, Server.Handler> routes) {
        ReadingPaths paths = new ReadingPaths();
        Map<String, Server.Handler> own = new HashMap<>();
        paths.routes(own);
        for (Map.Entry<String, Server.Handler> route : own.entrySet()) {
            routes.put(route.getKey(), r -> {
                paths.seed(r);
                return route.getValue().handle(r);
            });
        }
        return paths;
    }

    private void routes(Map<String, Server.Handler> routes) {
        moreRoutes(routes);
        workRoutes(routes);
        routes.put("/ugc/picturebook/detail", this::detail);
        routes.put("/ugc/picturebook/official/product/bookid/page/list", r -> {
            JSONObject book = book(r, r.body.optLong("bookid"));
            return pages(r, book, official(r, book.getLong("bookid")), null);
        });
        routes.put("/ugc/picturebook/product/bookid/page/list", r -> {
            JSONObject book = book(r, r.body.optLong("bookid"));
            return pages(r, book, draft(r, r.user(), book.getLong("bookid")), official(r, book.getLong("bookid")));
        });
        routes.put("/ugc/picturebook/product/productid/page/list", r -> {
            Product product = product(r, r.body.optLong("productid"));
            return pages(r, book(r, product.bookId), product, null);
        });
        // ShareStatusApi: the store keeps no course page to advertise at a reading's end
        routes.put("/ugc/picturebook/sharepage/curriculum/status/get", r -> {
            r.user();
            return StartPaths.ent("status", 0, "url", "");
        });
        routes.put("/ugc/picturebook/product/play", r -> {
            r.user();
            product(r, r.body.optLong("productid")).playCount++;
            return new JSONObject();
        });
        routes.put("/ugc/picturebook/product/read/set", r -> {
            User user = r.user();
            Product product = product(r, r.body.optLong("productid"));
            (product.type == EXPLAIN ? readExplains : readBooks)
                    .computeIfAbsent(user.uid, k -> new HashSet<>()).add(product.bookId);
            return Request.obj("ent", new JSONObject(), "ext", Request.obj("learninfo", learnInfo(r, user)));
        });
        // RecommendFetcher: the books the user has not listened to yet, other than this one
        routes.put("/ugc/picturebook/uid/recommend/list", r -> {
            User user = r.user();
            JSONArray infos = new JSONArray();
            JSONArray books = r.store.seed.getJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                long bookId = book.getLong("bookid");
                if (bookId != r.body.optLong("bookid") && !set(readBooks, user.uid).contains(bookId)) {
                    infos.put(bookInfo(r, book));
                }
            }
            return Request.obj("ent", Request.obj("infos", infos), "ext", new JSONObject());
        });

        // recording a page: the file, then the page's record in the user's unpublished product
        routes.put("/upload/picturebook/audio", r -> {
            r.user();
            return Request.obj("url", AppPaths.save(r, r.file("data"), "amr"));
        });
        routes.put("/ugc/picturebook/product/record/set", r -> {
            Product product = own(r, r.user(), r.body.optLong("productid"));
            long pageId = r.body.optLong("pageid");
            Record record = new Record(nextRecordId++, pageId, r.need("url"), r.body.optLong("duration"));
            record.evaluation = evaluate(r, page(book(r, product.bookId), pageId), record);
            product.records.put(pageId, record);
            return Request.obj("ent", Request.obj("recordid", record.recordId),
                    "ext", Request.obj("evaluation", record.evaluation));
        });
        routes.put("/ugc/picturebook/product/ability/score/set", r -> {
            own(r, r.user(), r.body.optLong("productid")).ability = r.body.optInt("ability", 1);
            return new JSONObject();
        });
        routes.put("/ugc/picturebook/product/complete/check", r -> {
            User user = r.user();
            Product product = product(r, r.body.optLong("productid"));
            return Request.obj("ent", Request.obj("info", productJson(product, user)),
                    "ext", Request.obj("learninfo", learnInfo(r, user), "text", ""));
        });
        routes.put("/ugc/picturebook/product/publish", r -> {
            User user = r.user();
            Product product = own(r, user, r.body.optLong("productid"));
            if (!complete(r, product)) {
                throw new Request.ApiError(-1, "还有页面没有录完");
            }
            product.published = true;
            product.publishTime = System.currentTimeMillis() / 1000;
            return Request.obj("ent", Request.obj("info", productJson(product, user)),
                    "ext", Request.obj("learninfo", learnInfo(r, user)));
        });

        // a book's published products: by likes (rank 0), by score (rank 2), the newest first
        routes.put("/ugc/picturebook/product/rank/list", r -> productList(r, r.body.optLong("bookid"), 0, true));
        routes.put("/ugc/picturebook/product/new/list", r -> productList(r, r.body.optLong("bookid"), 0, false));
        routes.put("/ugc/picturebook/product/uid/list", r -> productList(r, 0, r.body.optLong("owner"), false));
        // ProductLikeHelper: action 0 likes, 1 takes the like back
        routes.put("/ugc/picturebook/product/like", r -> {
            User user = r.user();
            Product product = product(r, r.body.optLong("productid"));
            if (r.body.optInt("action") == 0) {
                product.likes.add(user.uid);
            } else {
                product.likes.remove(user.uid);
            }
            return StartPaths.ent("likecount", product.likes.size());
        });

        // an explain stays locked until the user unlocks it the way its lock asks: a daily
        // sign-in today (1), or a share (2, which the server cannot see and takes on trust)
        routes.put("/ugc/picturebook/unlock", r -> {
            User user = r.user();
            long bookId = r.body.optLong("bookid");
            int lock = lock(r, bookId);
            if (lock == 0) {
                throw new Request.ApiError(-1, "这本绘本没有讲解");
            }
            if (r.body.optInt("action") != lock) {
                throw new Request.ApiError(-1, "解锁方式不对");
            }
            if (lock == 1 && user.lastSignDay != LocalDate.now().toEpochDay()) {
                throw new Request.ApiError(-1, "今天签到后才能解锁");
            }
            set(unlocked, user.uid).add(bookId);
            return new JSONObject();
        });
        talentShowRoutes(routes);
    }

    // ---- the talent show (TalentShowProductList, TalentShowRankList, TalentShowApi): one period
    // runs, open to entries, and each user may enter one of their published recordings in it

    private void talentShowRoutes(Map<String, Server.Handler> routes) {
        routes.put("/ugc/picturebook/product/show/list", r -> {
            User user = r.user();
            if (r.body.optLong("period") != 0 && r.body.optLong("period") != SHOW_PERIOD) {
                throw new Request.ApiError(-1, "没有这一期");
            }
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            JSONArray follows = new JSONArray();
            Set<Long> seen = new HashSet<>();
            for (Product p : shown()) {
                items.put(productJson(p, user));
                if (seen.add(p.uid)) {
                    users.put(AccountPaths.userInfo(r.store.user(p.uid)));
                    follows.put(Request.obj("uid", p.uid, "isfollow", r.store.isFollowing(user.uid, p.uid)));
                }
            }
            JSONObject info = Request.obj("period", SHOW_PERIOD, "ct", showStart, "flag", 0);
            return Request.obj("ent", Request.obj("items", items, "info", info), "ext", Request.obj(
                    "levels", showLevels(r, user), "users", users, "books", showBooks(r), "follows", follows));
        });
        // status: the period takes entries (until endtime)
        routes.put("/ugc/picturebook/product/show/isjoin", r -> {
            r.user();
            return StartPaths.ent("status", true, "endtime", showStart + 7 * 24 * 3600);
        });
        // the entries by likes, the earlier entry first on a tie; owner: the user's own entry
        routes.put("/ugc/picturebook/product/show/rank/list", r -> {
            User user = r.user();
            List<Product> ranked = shown();
            ranked.sort((a, b) -> b.likes.size() - a.likes.size());
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            JSONArray vipinfos = new JSONArray();
            JSONArray products = new JSONArray();
            JSONObject owner = new JSONObject();
            for (int i = 0; i < ranked.size(); i++) {
                Product p = ranked.get(i);
                JSONObject entry = Request.obj("uid", p.uid, "productid", p.productId, "rank", i + 1);
                items.put(entry);
                owner = p.uid == user.uid ? entry : owner;
                users.put(AccountPaths.userInfo(r.store.user(p.uid)));
                vipinfos.put(AppPaths.vipInfo(r.store.user(p.uid)));
                products.put(productJson(p, user));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("owner", owner);
            page.put("users", users);
            page.put("vipinfos", vipinfos);
            page.put("products", products);
            page.put("books", showBooks(r));
            page.put("levels", showLevels(r, user));
            return Request.obj("ent", page);
        });
        routes.put("/ugc/picturebook/product/show/uid/join", r -> {
            User user = r.user();
            Product product = product(r, r.body.optLong("productid"));
            if (product.type != OWN || product.uid != user.uid || !product.published) {
                throw new Request.ApiError(-1, "只能报名自己发布的作品");
            }
            for (Product p : shown()) {
                if (p.uid == user.uid) {
                    throw new Request.ApiError(-1, "本期已经报名了");
                }
            }
            showEntries.add(product.productId);
            return new JSONObject();
        });
    }

    private List<Product> shown() {
        List<Product> shown = new ArrayList<>();
        for (long productId : showEntries) {
            shown.add(products.get(productId));
        }
        return shown;
    }

    private JSONArray showBooks(Request r) throws Exception {
        JSONArray books = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (Product p : shown()) {
            if (seen.add(p.bookId)) {
                books.put(bookInfo(r, book(r, p.bookId)));
            }
        }
        return books;
    }

    private JSONArray showLevels(Request r, User user) throws Exception {
        JSONArray levels = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (Product p : shown()) {
            int level = book(r, p.bookId).getInt("level");
            if (seen.add(level)) {
                levels.put(levelInfo(r, user, level));
            }
        }
        return levels;
    }

    private void moreRoutes(Map<String, Server.Handler> routes) {
        routes.put("/ugc/picturebook/product/detail", r -> {
            User user = r.user();
            Product p = product(r, r.body.optLong("productid"));
            User author = r.store.user(p.uid);
            return Request.obj("ent", Request.obj("productinfo", productJson(p, user),
                    "bookinfo", bookInfo(r, book(r, p.bookId))), "ext", Request.obj(
                    "users", new JSONArray().put(AccountPaths.userInfo(author)), "vipinfo", AppPaths.vipInfo(author),
                    "isfollow", r.store.isFollowing(user.uid, author.uid)));
        });
        // CommentList, CommentApi: comments on a thing (commenttype 1: a product), newest first
        routes.put("/ugc/generalcomment/comment/list", r -> {
            r.user();
            List<Comment> list = comments(r);
            JSONArray items = new JSONArray();
            JSONArray users = new JSONArray();
            Set<Long> seen = new HashSet<>();
            for (int i = list.size() - 1; i >= 0; i--) {
                Comment c = list.get(i);
                items.put(commentJson(c));
                for (long uid : new long[] {c.uid, c.replied}) {
                    if (uid != 0 && seen.add(uid)) {
                        users.put(AccountPaths.userInfo(r.store.user(uid)));
                    }
                }
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("users", users);
            page.put("count", list.size());
            page.put("vipinfos", new JSONArray());
            return Request.obj("ent", page);
        });
        routes.put("/ugc/generalcomment/comment/add", r -> {
            User user = r.user();
            List<Comment> list = comments(r);
            String text = r.body.optString("text").trim();
            String audio = r.body.optString("audio");
            // a voice comment names the uri its upload answered; it is listed with its URL
            audio = StartPaths.url(r, audio);
            if (text.isEmpty() && audio.isEmpty()) {
                throw new Request.ApiError(-1, "评论内容不能为空");
            }
            long replied = r.body.optLong("replied");
            Comment comment = new Comment(nextCommentId++, user.uid, replied, text, audio, r.body.optInt("audiolen"));
            list.add(comment);
            JSONArray users = new JSONArray().put(AccountPaths.userInfo(user));
            if (replied != 0 && replied != user.uid) {
                users.put(AccountPaths.userInfo(r.store.user(replied)));
            }
            return Request.obj("ent", Request.obj("info", commentJson(comment)), "ext", Request.obj("users", users));
        });
        routes.put("/ugc/generalcomment/comment/delete", r -> {
            User user = r.user();
            long cid = r.body.optLong("cid");
            if (!comments(r).removeIf(c -> c.cid == cid && c.uid == user.uid)) {
                throw new Request.ApiError(-1, "评论不存在");
            }
            return new JSONObject();
        });

        // FollowManager
        routes.put("/ugc/live/follow", r -> {
            User user = r.user();
            User followed = r.store.user(r.body.optLong("followed"));
            if (followed.uid == user.uid) {
                throw new Request.ApiError(-1, "不能关注自己");
            }
            if (set(r.store.follows, user.uid).add(followed.uid)) {
                r.store.followTimes.put(user.uid + ":" + followed.uid, System.currentTimeMillis() / 1000);
            }
            return new JSONObject();
        });
        routes.put("/ugc/live/unfollow", r -> {
            set(r.store.follows, r.user().uid).remove(r.body.optLong("followed"));
            return new JSONObject();
        });

        // LevelBookList: one difficulty's books, all (filter 0), not listened to (1) or not
        // published (2), with the ids the user read and published
        routes.put("/ugc/picturebook/level/list", r -> {
            User user = r.user();
            int difficulty = r.body.optInt("difficulty");
            int filter = r.body.optInt("filter");
            Set<Long> published = publishedBooks(user);
            JSONArray books = r.store.seed.getJSONArray("books");
            JSONArray items = new JSONArray();
            int level = 1;
            boolean explains = false;
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                long bookId = book.getLong("bookid");
                if (difficulty != 0 && book.optInt("difficulty", 1) != difficulty) {
                    continue;
                }
                level = book.getInt("level");
                if (filteredOut(user, filter, bookId, published)) {
                    continue;
                }
                explains |= lock(r, bookId) != 0;
                items.put(bookInfo(r, book));
            }
            JSONArray difficulties = new JSONArray();
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < books.length(); i++) {
                if (seen.add(books.getJSONObject(i).optInt("difficulty", 1))) {
                    difficulties.put(difficultyInfo(r, books.getJSONObject(i).optInt("difficulty", 1)));
                }
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("readids", new JSONArray(set(readBooks, user.uid)));
            page.put("publishids", new JSONArray(published));
            page.put("levelinfo", levelInfo(r, user, level));
            page.put("pkroute", "");
            page.put("isshowexplain", explains);
            page.put("totalbookcn", books.length());
            page.put("guidetext", "");
            page.put("difficultyinfos", difficulties);
            return Request.obj("ent", page);
        });

        // VipTopicBookListRequest: a VIP topic's books under the same filters, with what the user
        // listened to and published of them; no user is VIP, so each is asked to become one
        routes.put("/ugc/picturebook/vip/topic/book/list", r -> {
            User user = r.user();
            JSONObject topic = null;
            JSONArray topics = r.store.seed.getJSONArray("vip_topics");
            for (int i = 0; i < topics.length() && topic == null; i++) {
                if (topics.getJSONObject(i).getLong("topicid") == r.body.optLong("topicid")) {
                    topic = topics.getJSONObject(i);
                }
            }
            if (topic == null) {
                throw new Request.ApiError(-1, "专题不存在");
            }
            Set<Long> published = publishedBooks(user);
            JSONArray items = new JSONArray();
            int listened = 0;
            int recorded = 0;
            for (int i = 0; i < topic.getJSONArray("books").length(); i++) {
                long bookId = topic.getJSONArray("books").getLong(i);
                listened += set(readBooks, user.uid).contains(bookId) ? 1 : 0;
                recorded += published.contains(bookId) ? 1 : 0;
                if (!filteredOut(user, r.body.optInt("filter"), bookId, published)) {
                    items.put(bookInfo(r, book(r, bookId)));
                }
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("topicinfo", StartPaths.vipTopic(r, topic));
            page.put("listencn", listened);
            page.put("recordcn", recorded);
            page.put("payviptips", "Become a VIP to read every book");
            page.put("readids", new JSONArray(set(readBooks, user.uid)));
            page.put("publishids", new JSONArray(published));
            return Request.obj("ent", page);
        });

        // PlaylistApi.setProductInPlaylist: a product collected into the user's play list (or
        // taken out); each product keeps who collected it, which a play list reads back
        routes.put("/ugc/picturebook/playlist/playinfo/add", r -> {
            User user = r.user();
            product(r, r.body.optLong("productid")).collectors.add(user.uid);
            return new JSONObject();
        });
        routes.put("/ugc/picturebook/playlist/playinfo/productid/delete", r -> {
            User user = r.user();
            product(r, r.body.optLong("productid")).collectors.remove(user.uid);
            return new JSONObject();
        });

        // ExplainListModel: the explains still locked for the user (lock 2) or open to them (1)
        routes.put("/ugc/picturebook/product/explain/lock/status/list", r -> {
            User user = r.user();
            boolean locked = r.body.optInt("lock") == 2;
            int difficulty = r.body.optInt("difficulty");
            JSONArray items = new JSONArray();
            JSONArray bookinfos = new JSONArray();
            JSONArray lockinfos = new JSONArray();
            seed(r);
            for (Product p : products.values()) {
                JSONObject book = book(r, p.bookId);
                if (p.type != EXPLAIN || set(unlocked, user.uid).contains(p.bookId) != !locked
                        || (difficulty != 0 && book.optInt("difficulty", 1) != difficulty)) {
                    continue;
                }
                items.put(productJson(p, user));
                bookinfos.put(bookInfo(r, book));
                lockinfos.put(Request.obj("bookid", p.bookId, "status", locked ? lock(r, p.bookId) : 0));
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("bookinfos", bookinfos);
            page.put("lockinfos", lockinfos);
            page.put("count", items.length());
            return Request.obj("ent", page);
        });

        // DiscoverListModel: the seed's discovery entries, the newest first
        routes.put("/base/configuration/picturebook/discover/list", r -> {
            JSONArray discover = r.store.seed.optJSONArray("discover");
            JSONArray items = new JSONArray();
            for (int i = 0; discover != null && i < discover.length(); i++) {
                JSONObject d = discover.getJSONObject(i);
                items.put(Request.obj("discoverid", d.getLong("discoverid"), "title", d.optString("title"),
                        "content", d.optString("content"), "url", StartPaths.res(r, d.optString("picture")),
                        "urlv2", StartPaths.res(r, d.optString("picture")), "route", d.optString("route"),
                        "ut", d.optLong("ut"), "isover", false));
            }
            return Request.obj("ent", StartPaths.page(r, items));
        });

        // search by a word in a book's title or a user's name
        routes.put("/account/search/picturebook/combine", r -> {
            r.user();
            return Request.obj("ent", Request.obj("users", Request.obj("items", foundUsers(r)),
                    "books", Request.obj("items", foundBooks(r))), "ext", Request.obj("levels", levels(r)));
        });
        routes.put("/ugc/picturebook/search/list", r -> {
            r.user();
            JSONObject page = StartPaths.page(r, foundBooks(r));
            page.put("levels", levels(r));
            return Request.obj("ent", page);
        });
        routes.put("/account/search/user/all", r -> {
            r.user();
            return Request.obj("ent", StartPaths.page(r, foundUsers(r)));
        });

        // audio albums: by type (1 songs, 0 picture books read aloud), an album's audio, a song's
        // lyric; the user's collection: the songs they collected and the readings of picture
        // books (a product's collectors, as PlaylistApi.setProductInPlaylist keeps them)
        routes.put("/ugc/album/albumtype/list", r -> {
            User user = r.user();
            JSONArray albums = r.store.seed.optJSONArray("albums");
            JSONArray items = new JSONArray();
            for (int i = 0; albums != null && i < albums.length(); i++) {
                if (albums.getJSONObject(i).optInt("albumtype") == r.body.optInt("albumtype")) {
                    items.put(albumJson(r, albums.getJSONObject(i)));
                }
            }
            JSONObject page = StartPaths.page(r, items);
            page.put("collectcount", collectedSongs(user).size() + collectedReadings(user).size());
            return Request.obj("ent", page);
        });
        routes.put("/ugc/album/single/list", r -> {
            User user = r.user();
            JSONObject album = album(r, r.body.optLong("albumid"));
            // no user is VIP (the store grants none), so a VIP album's audio is served to none
            if (album.optBoolean("isvip")) {
                throw new Request.ApiError(-1, "VIP专辑");
            }
            List<String> songs = new ArrayList<>();
            JSONArray list = album.optJSONArray("songs");
            for (int i = 0; list != null && i < list.length(); i++) {
                songs.add(album.getLong("albumid") + ":" + list.getJSONObject(i).getLong("audioid"));
            }
            List<Product> readings = new ArrayList<>();
            JSONArray books = album.optJSONArray("books");
            for (int i = 0; books != null && i < books.length(); i++) {
                readings.add(official(r, books.getLong(i)));
            }
            return Request.obj("ent", playList(r, user, album, songs, readings));
        });
        routes.put("/ugc/picturebook/playlist/uid/list", r -> {
            User user = r.user();
            JSONObject page = playList(r, user, null, new ArrayList<>(collectedSongs(user)), collectedReadings(user));
            page.put("colleccount", page.getJSONArray("items").length());
            return Request.obj("ent", page);
        });
        // the player's collect button: a song (audiotype 1) or a picture book's reading (0, by
        // its product: the audio id of a reading is its product's)
        routes.put("/ugc/picturebook/audioinfo/collect/set", r -> {
            User user = r.user();
            long audioId = r.body.optLong("audioid");
            boolean collect = r.body.optInt("state") == 0;
            if (r.body.optInt("audiotype") == 0) {
                Set<Long> collectors = product(r, audioId).collectors;
                if (collect) {
                    collectors.add(user.uid);
                } else {
                    collectors.remove(user.uid);
                }
                return new JSONObject();
            }
            JSONObject album = songAlbum(r, audioId);
            String key = album.getLong("albumid") + ":" + audioId;
            if (collect) {
                collectedSongs(user).add(key);
            } else {
                collectedSongs(user).remove(key);
            }
            return new JSONObject();
        });
        // ProductPlayListActivity: empty the collection, or take one out by its play id
        routes.put("/ugc/picturebook/playlist/playinfo/clear", r -> {
            User user = r.user();
            collectedSongs(user).clear();
            for (Product p : collectedReadings(user)) {
                p.collectors.remove(user.uid);
            }
            return new JSONObject();
        });
        routes.put("/ugc/picturebook/playlist/playinfo/delete", r -> {
            User user = r.user();
            long playId = r.body.optLong("playid");
            if (!collectedSongs(user).removeIf(key -> songPlayId(key) == playId)) {
                product(r, playId).collectors.remove(user.uid);
            }
            return new JSONObject();
        });
        routes.put("/ugc/album/single/lyric/get", r -> {
            r.user();
            long audioId = r.body.optLong("audioid");
            return StartPaths.ent("info", Request.obj("audioid", audioId, "audiotype", r.body.optInt("audiotype"),
                    "lyric", song(songAlbum(r, audioId), audioId).optString("lyric")));
        });
        // GuideCardStats: what users did with a guide card (act 1 closed, 2 tapped), kept per user
        routes.put("/ugc/picturebook/guidcard/click", r -> {
            User user = r.user();
            String gtype = r.need("gtype");
            if (r.store.seed.getJSONObject("guide_cards").optJSONObject(gtype) == null) {
                throw new Request.ApiError(-1, "没有这张卡片");
            }
            cardActions.computeIfAbsent(user.uid, k -> new HashMap<>()).put(gtype, r.body.optInt("act"));
            return new JSONObject();
        });
        // AlbumListActivity: shells for visiting the albums, which this store gives none of
        routes.put("/ugc/album/visit", r -> {
            r.user();
            return Request.obj("ent", Request.obj("award", 0), "ext", Request.obj("guidetext", ""));
        });
    }

    /** A work's detail: sharing it (collecting it is with the book's paths); a word of its text in the dictionary. */
    private void workRoutes(Map<String, Server.Handler> routes) {
        // ProductManager.reportShare: the share itself went through the share panel
        routes.put("/ugc/picturebook/product/share", r -> {
            r.user();
            product(r, r.body.optLong("productid"));
            return new JSONObject();
        });
        // DictionaryApi: a word of seed.dictionary with its phonetics and meanings; the store
        // has no recording of a word, so it gives no speech
        routes.put("/dictionary/query", r -> {
            String word = r.need("q").toLowerCase().replaceAll("[^a-z'-]", "");
            JSONObject entry = r.store.seed.getJSONObject("dictionary").optJSONObject(word);
            if (entry == null) {
                return StartPaths.ent("info", Request.obj("isfind", false));
            }
            return StartPaths.ent("info", Request.obj("isfind", true, "ukphonetic", entry.optString("uk"), "ukspeech", "",
                    "usphonetic", entry.optString("us"), "usspeech", "", "explains", entry.getJSONArray("explains")));
        });
    }

    // ---- the book detail

    private JSONObject detail(Request r) throws Exception {
        User user = r.user();
        JSONObject book = book(r, r.body.optLong("bookid"));
        long bookId = book.getLong("bookid");
        Product official = official(r, bookId);
        boolean published = false;
        for (Product p : products.values()) {
            published |= p.type == OWN && p.uid == user.uid && p.bookId == bookId && p.published;
        }
        JSONArray users = new JSONArray().put(AccountPaths.userInfo(r.store.user(official.uid)));
        JSONObject ext = Request.obj("levelinfo", levelInfo(r, user, book.getInt("level")),
                "difficultyinfo", difficultyInfo(r, book.optInt("difficulty", 1)),
                "payviptips", "", "ispublish", published, "isread", set(readBooks, user.uid).contains(bookId),
                "isreadexplain", set(readExplains, user.uid).contains(bookId),
                "isbreakthrough", false, "isopenbox", false, "isfinishbreakthrough", false,
                "breakthroughroute", "", "users", users);
        Product explain = products.get(20000 + bookId);
        if (explain != null) {
            ext.put("explaininfo", productJson(explain, user));
            ext.put("lockinfo", Request.obj("bookid", bookId,
                    "status", set(unlocked, user.uid).contains(bookId) ? 0 : lock(r, bookId)));
        }
        return Request.obj("ent", Request.obj("productinfo", productJson(official, user),
                "bookinfo", bookInfo(r, book)), "ext", ext);
    }

    // ---- page lists (ProductPageList)

    /**
     * The book's pages with the product's records; the user's own recording (second) also has
     * the official one beside it. A reader who is not VIP gets a VIP book's free pages only.
     */
    private JSONObject pages(Request r, JSONObject book, Product product, Product official) throws Exception {
        User user = r.user();
        JSONArray pages = book.getJSONArray("pages");
        int free = book.optBoolean("isvip") ? book.optInt("freepages", pages.length()) : -1;
        JSONArray items = new JSONArray();
        for (int i = 0; i < pages.length() && (free < 0 || i < free); i++) {
            JSONObject page = pages.getJSONObject(i);
            String picture = StartPaths.res(r, page.getString("picture"));
            items.put(Request.obj("bookid", book.getLong("bookid"), "pageid", page.getLong("pageid"),
                    "state", 0, "picture", Request.obj("origin", picture, "tiny", picture),
                    "text", page.optString("text")));
        }
        JSONArray users = new JSONArray().put(AccountPaths.userInfo(r.store.user(product.uid)));
        JSONObject page = StartPaths.page(r, items);
        page.put("bookinfo", bookInfo(r, book));
        page.put("productinfo", productJson(product, user));
        page.put("records", records(product));
        page.put("evaluations", evaluations(product));
        page.put("ability", product.ability);
        page.put("route", "/user/detail/" + product.uid);
        page.put("isvip", false);
        page.put("readpagecn", free);
        page.put("isshowvipguide", free >= 0);
        page.put("isshowvipbubble", false);
        if (official != null) {
            users.put(AccountPaths.userInfo(r.store.user(official.uid)));
            page.put("officialproductinfo", productJson(official, user));
            page.put("officialrecords", records(official));
            page.put("officialevaluations", new JSONArray());
        }
        page.put("users", users);
        return Request.obj("ent", page);
    }

    /**
     * EvaluationResult.fromJson for a take of the page. The store hears no words, so it scores a
     * take by its length against the page's model reading: shorter misses words, up to three
     * times as long is read slowly but whole, longer is mostly silence. Each word of the page has
     * the take's score and an even share of its time (startts and endts count 10 ms).
     */
    private static JSONObject evaluate(Request r, JSONObject page, Record record) throws Exception {
        long model = AudioLength.millis(served(r, StartPaths.res(r, page.getString("audio"))));
        long take = AudioLength.millis(served(r, record.url));
        if (take < 0) {
            throw new Request.ApiError(-1, "录音格式不对");
        }
        int score = take == 0 || model <= 0 ? 0 : (int) Math.round(100 * Math.min(1, (double) take / model) * Math.min(1, 3.0 * model / take));
        int rank = score >= 90 ? 3 : score >= 70 ? 2 : score >= 50 ? 1 : 0;
        List<String> words = new ArrayList<>();
        for (String word : page.optString("text").split("[^A-Za-z'-]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        JSONArray wordScores = new JSONArray();
        for (int i = 0; i < words.size(); i++) {
            wordScores.put(Request.obj("content", words.get(i), "score", score, "rank", rank, "index", i,
                    "startts", take / 10 * i / words.size(), "endts", take / 10 * (i + 1) / words.size()));
        }
        return Request.obj("recordid", record.recordId, "totalscore", Request.obj("content", page.optString("text"),
                "score", score, "rank", rank, "index", 0, "startts", 0, "endts", take / 10), "wordscore", wordScores);
    }

    /** The bytes the stand-in serves at a URL it handed out: an upload, or a file of the seed's. */
    private static byte[] served(Request r, String url) throws Exception {
        String name = url.contains("/res/") ? url.substring(url.indexOf("/res/") + "/res/".length()) : "";
        Request.Part upload = r.store.uploads.get(name);
        if (upload != null) {
            return upload.bytes;
        }
        File file = new File(r.store.resDir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            throw new Request.ApiError(-1, "文件不存在");
        }
        return Files.readAllBytes(file.toPath());
    }

    private static JSONArray evaluations(Product product) {
        JSONArray evaluations = new JSONArray();
        for (Record record : product.records.values()) {
            if (record.evaluation != null) {
                evaluations.put(record.evaluation);
            }
        }
        return evaluations;
    }

    private static JSONArray records(Product product) {
        JSONArray records = new JSONArray();
        for (Record record : product.records.values()) {
            records.put(Request.obj("recordid", record.recordId, "pageid", record.pageId,
                    "url", record.url, "duration", record.duration));
        }
        return records;
    }

    // ---- product lists (ProductListLoader)

    private JSONObject productList(Request r, long bookId, long owner, boolean byLikes) throws Exception {
        User user = r.user();
        List<Product> list = new ArrayList<>();
        for (Product p : products.values()) {
            if (p.type == OWN && p.published && (bookId == 0 || p.bookId == bookId) && (owner == 0 || p.uid == owner)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> byLikes && a.likes.size() != b.likes.size()
                ? b.likes.size() - a.likes.size() : Long.compare(b.publishTime, a.publishTime));
        JSONArray items = new JSONArray();
        JSONArray users = new JSONArray();
        JSONArray vipinfos = new JSONArray();
        JSONArray bookinfos = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (Product p : list) {
            items.put(productJson(p, user));
            if (seen.add(p.uid)) {
                users.put(AccountPaths.userInfo(r.store.user(p.uid)));
                vipinfos.put(AppPaths.vipInfo(r.store.user(p.uid)));
            }
            if (seen.add(-p.bookId)) {
                bookinfos.put(bookInfo(r, book(r, p.bookId)));
            }
        }
        JSONObject page = StartPaths.page(r, items);
        page.put("users", users);
        page.put("vipinfos", vipinfos);
        page.put("levels", new JSONArray().put(levelInfo(r, user, 1)));
        if (bookId != 0) {
            page.put("bookinfo", bookInfo(r, book(r, bookId)));
        } else {
            page.put("bookinfos", bookinfos);
        }
        return Request.obj("ent", page);
    }

    // ---- the store's products

    /** The official and explain products, made from the seed at the first request. */
    private void seed(Request r) throws Exception {
        if (seeded) {
            return;
        }
        seeded = true;
        long reader = r.store.seed.optLong("book_reader");
        JSONArray books = r.store.seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            long bookId = book.getLong("bookid");
            readAloud(r, new Product(100 + bookId, bookId, reader, OFFICIAL), book);
            if (lock(r, bookId) != 0) {
                readAloud(r, new Product(20000 + bookId, bookId, reader, EXPLAIN), book);
            }
        }
        JSONArray seedProducts = r.store.seed.optJSONArray("products");
        for (int i = 0; seedProducts != null && i < seedProducts.length(); i++) {
            JSONObject json = seedProducts.getJSONObject(i);
            long productId = json.has("productid") ? json.getLong("productid") : nextProductId++;
            Product product = new Product(productId, json.getLong("bookid"), json.getLong("uid"), OWN);
            readAloud(r, product, book(r, product.bookId));
            product.publishTime = json.optLong("publishtime");
        }
    }

    private void readAloud(Request r, Product product, JSONObject book) throws Exception {
        JSONArray pages = book.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            long pageId = page.getLong("pageid");
            Record record = new Record(nextRecordId++, pageId, StartPaths.res(r, page.getString("audio")), page.optLong("duration"));
            record.evaluation = product.type == OWN ? evaluate(r, page, record) : null;
            product.records.put(pageId, record);
        }
        product.published = true;
        products.put(product.productId, product);
    }

    private Product product(Request r, long productId) throws Exception {
        seed(r);
        Product product = products.get(productId);
        if (product == null) {
            throw new Request.ApiError(-1, "作品不存在");
        }
        return product;
    }

    private Product official(Request r, long bookId) throws Exception {
        return product(r, 100 + bookId);
    }

    /** The user's product of the book still being recorded, a new one if none is. */
    private Product draft(Request r, User user, long bookId) throws Exception {
        seed(r);
        for (Product p : products.values()) {
            if (p.type == OWN && p.uid == user.uid && p.bookId == bookId && !p.published) {
                return p;
            }
        }
        Product product = new Product(nextProductId++, bookId, user.uid, OWN);
        products.put(product.productId, product);
        return product;
    }

    /** A product the user may still record: their own, not yet published. */
    private Product own(Request r, User user, long productId) throws Exception {
        Product product = product(r, productId);
        if (product.type != OWN || product.uid != user.uid) {
            throw new Request.ApiError(-1, "不是你的作品");
        }
        if (product.published) {
            throw new Request.ApiError(-1, "作品已经发布");
        }
        return product;
    }

    private boolean complete(Request r, Product product) throws Exception {
        JSONArray pages = book(r, product.bookId).getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (!product.records.containsKey(pages.getJSONObject(i).getLong("pageid"))) {
                return false;
            }
        }
        return true;
    }

    /** The book's explain lock as seed.explains gives it, 0 if it has no explain. */
    private static int lock(Request r, long bookId) throws Exception {
        JSONArray explains = r.store.seed.optJSONArray("explains");
        for (int i = 0; explains != null && i < explains.length(); i++) {
            if (explains.getJSONObject(i).getLong("bookid") == bookId) {
                return explains.getJSONObject(i).getInt("lock");
            }
        }
        return 0;
    }

    private List<Comment> comments(Request r) throws Exception {
        int type = r.body.optInt("commenttype");
        long bussId = r.body.optLong("bussid");
        if (type == 1) {
            product(r, bussId);
        }
        return comments.computeIfAbsent(type + ":" + bussId, k -> new ArrayList<>());
    }

    /** PodcastComment.parse; its id is also under the key the first commit left blank. */
    private static JSONObject commentJson(Comment c) {
        return Request.obj("cid", c.cid, "", c.cid, "uid", c.uid, "replied", c.replied, "text", c.text,
                "audio", c.audio, "audiolen", c.audioLength, "ct", c.time);
    }

    /** The users' published recordings, the seed's among them. */
    List<Product> published(Request r) throws Exception {
        seed(r);
        List<Product> published = new ArrayList<>();
        for (Product p : products.values()) {
            if (p.type == OWN && p.published) {
                published.add(p);
            }
        }
        return published;
    }

    private Set<Long> publishedBooks(User user) {
        Set<Long> books = new HashSet<>();
        for (Product p : products.values()) {
            if (p.type == OWN && p.uid == user.uid && p.published) {
                books.add(p.bookId);
            }
        }
        return books;
    }

    /** A list's filter: 1 leaves out the books the user listened to, 2 those they published. */
    private boolean filteredOut(User user, int filter, long bookId, Set<Long> published) {
        return (filter == 1 && set(readBooks, user.uid).contains(bookId))
                || (filter == 2 && published.contains(bookId));
    }

    private JSONArray foundBooks(Request r) throws Exception {
        String key = r.need("key").toLowerCase();
        JSONArray books = r.store.seed.getJSONArray("books");
        JSONArray found = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).optString("title").toLowerCase().contains(key)) {
                found.put(bookInfo(r, books.getJSONObject(i)));
            }
        }
        return found;
    }

    private static JSONArray foundUsers(Request r) {
        String key = r.need("key").toLowerCase();
        JSONArray found = new JSONArray();
        for (User user : r.store.users.values()) {
            if (!user.guest && user.name.toLowerCase().contains(key)) {
                found.put(AccountPaths.userInfo(user));
            }
        }
        return found;
    }

    private JSONArray levels(Request r) throws Exception {
        JSONArray levels = new JSONArray();
        JSONArray seedLevels = r.store.seed.optJSONArray("book_levels");
        for (int i = 0; seedLevels != null && i < seedLevels.length(); i++) {
            levels.put(levelInfo(r, r.user(), seedLevels.getJSONObject(i).getInt("level")));
        }
        return levels;
    }

    private static JSONObject album(Request r, long albumId) throws Exception {
        JSONArray albums = r.store.seed.optJSONArray("albums");
        for (int i = 0; albums != null && i < albums.length(); i++) {
            if (albums.getJSONObject(i).getLong("albumid") == albumId) {
                return albums.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "专辑不存在");
    }

    /** The album that holds the song. */
    private static JSONObject songAlbum(Request r, long audioId) throws Exception {
        JSONArray albums = r.store.seed.optJSONArray("albums");
        for (int i = 0; albums != null && i < albums.length(); i++) {
            JSONArray songs = albums.getJSONObject(i).optJSONArray("songs");
            for (int j = 0; songs != null && j < songs.length(); j++) {
                if (songs.getJSONObject(j).getLong("audioid") == audioId) {
                    return albums.getJSONObject(i);
                }
            }
        }
        throw new Request.ApiError(-1, "歌曲不存在");
    }

    private static JSONObject song(JSONObject album, long audioId) throws Exception {
        JSONArray songs = album.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            if (songs.getJSONObject(i).getLong("audioid") == audioId) {
                return songs.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "歌曲不存在");
    }

    /** AlbumInfo.parse: count is its songs, or its books read aloud. */
    private static JSONObject albumJson(Request r, JSONObject album) throws Exception {
        String cover = StartPaths.res(r, album.optString("cover"));
        JSONArray audios = album.has("songs") ? album.getJSONArray("songs") : album.getJSONArray("books");
        return Request.obj("albumid", album.getLong("albumid"), "title", album.optString("title"),
                "albumtype", album.optInt("albumtype"), "cover", Request.obj("tiny", cover, "origin", cover),
                "count", audios.length(), "isvip", album.optBoolean("isvip"));
    }

    /** AudioInfo.parseJson. */
    private static JSONObject songJson(Request r, JSONObject album, JSONObject song) throws Exception {
        String cover = StartPaths.res(r, album.optString("cover"));
        return Request.obj("audioid", song.getLong("audioid"), "title", song.optString("title"),
                "cover", Request.obj("tiny", cover, "origin", cover), "url", StartPaths.res(r, song.optString("audio")));
    }

    /**
     * AudioPlayList's page: PlayAudioItem.parse for each song ("albumid:audioid", audiotype 1) and
     * each picture book's reading (audiotype 0; it plays as one audio, its first page's), with
     * what they refer to: songs and albums; productaudios, products, books, users and levels.
     * The readings of an album are in it; the collection's in none.
     */
    private JSONObject playList(Request r, User user, JSONObject album, List<String> songs,
                                List<Product> readings) throws Exception {
        JSONArray items = new JSONArray();
        Map<String, JSONArray> related = new LinkedHashMap<>();
        for (String name : new String[] {"songs", "albums", "productaudios", "products", "books", "users", "levels"}) {
            related.put(name, new JSONArray());
        }
        if (album != null) {
            related.get("albums").put(albumJson(r, album));
        }
        for (String key : songs) {
            JSONObject songAlbum = album(r, Long.parseLong(key.split(":")[0]));
            JSONObject song = song(songAlbum, Long.parseLong(key.split(":")[1]));
            items.put(Request.obj("playid", songPlayId(key), "albumid", songAlbum.getLong("albumid"), "audiotype", 1,
                    "audioid", song.getLong("audioid"), "iscollect", collectedSongs(user).contains(key),
                    "isshowlyric", !song.optString("lyric").isEmpty()));
            related.get("songs").put(songJson(r, songAlbum, song));
            related.get("albums").put(albumJson(r, songAlbum));
        }
        for (Product p : readings) {
            JSONObject book = book(r, p.bookId);
            items.put(Request.obj("playid", p.productId, "albumid", album == null ? 0 : album.getLong("albumid"),
                    "audiotype", 0, "audioid", p.productId, "iscollect", p.collectors.contains(user.uid),
                    "isshowlyric", false));
            related.get("productaudios").put(Request.obj("audioid", p.productId, "productid", p.productId,
                    "producttype", p.type, "url", p.records.isEmpty() ? "" : p.records.values().iterator().next().url));
            related.get("products").put(productJson(p, user));
            related.get("books").put(bookInfo(r, book));
            related.get("users").put(AccountPaths.userInfo(r.store.user(p.uid)));
            related.get("levels").put(levelInfo(r, user, book.getInt("level")));
        }
        JSONObject page = StartPaths.page(r, items);
        for (Map.Entry<String, JSONArray> entry : related.entrySet()) {
            page.put(entry.getKey(), entry.getValue());
        }
        return page;
    }

    /** A song's play id in a play list: its album's id and its own, "albumid:audioid". */
    private static long songPlayId(String key) {
        return Long.parseLong(key.split(":")[0]) * 1000 + Long.parseLong(key.split(":")[1]);
    }

    /** The user's collected songs, "albumid:audioid", the first collected first. */
    private Set<String> collectedSongs(User user) {
        return collectedSongs.computeIfAbsent(user.uid, k -> new LinkedHashSet<>());
    }

    /** The readings of picture books the user collected. */
    private List<Product> collectedReadings(User user) {
        List<Product> collected = new ArrayList<>();
        for (Product p : products.values()) {
            if (p.collectors.contains(user.uid)) {
                collected.add(p);
            }
        }
        return collected;
    }

    /** The songs in the user's collection (the profile's count, AppPaths). */
    int collected(long uid) {
        return set(collectedSongs, uid).size();
    }

    /** The profile's follow counts and whether the asking user follows this one (AppPaths). */
    static JSONObject follows(Request r, User user, JSONObject profile) {
        User viewer = r.store.byToken(r.body.optString("token"));
        int fans = 0;
        for (Set<Long> followed : r.store.follows.values()) {
            fans += followed.contains(user.uid) ? 1 : 0;
        }
        try {
            profile.put("isfollow", viewer != null && r.store.isFollowing(viewer.uid, user.uid));
            profile.put("fanscount", fans);
            profile.put("followcount", set(r.store.follows, user.uid).size());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return profile;
    }

    // ---- JSON in the app's shapes

    /** ProductInfo.fromJson, as the viewer sees it (islike, iscollect). */
    JSONObject productJson(Product p, User viewer) {
        return Request.obj("productid", p.productId, "bookid", p.bookId, "uid", p.uid,
                "state", p.published ? 2 : 0, "playcount", p.playCount, "likecount", p.likes.size(),
                "islike", p.likes.contains(viewer.uid), "publishtime", p.publishTime, "score", p.score(),
                "rank", 0, "iscollect", p.collectors.contains(viewer.uid), "producttype", p.type);
    }

    /** BookInfo.parseJson; the play count is that of all the book's products. */
    JSONObject bookInfo(Request r, JSONObject book) throws Exception {
        seed(r);
        long bookId = book.getLong("bookid");
        long plays = 0;
        for (Product p : products.values()) {
            plays += p.bookId == bookId ? p.playCount : 0;
        }
        String cover = StartPaths.res(r, book.optString("cover"));
        // version 1: a book whose pages carry their text (BookInfo.isNewVersion)
        boolean text = false;
        for (int i = 0; i < book.getJSONArray("pages").length(); i++) {
            text |= !book.getJSONArray("pages").getJSONObject(i).optString("text").isEmpty();
        }
        return Request.obj("bookid", bookId, "level", book.getInt("level"), "title", book.optString("title"),
                "cover", Request.obj("tiny", cover, "origin", cover), "screen", book.optInt("screen"),
                "pagecount", book.getJSONArray("pages").length(), "playcount", plays,
                "difficulty", book.optInt("difficulty", 1), "isvip", book.optBoolean("isvip"),
                "version", text ? 1 : 0);
    }

    static JSONObject book(Request r, long bookId) throws Exception {
        JSONArray books = r.store.seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getLong("bookid") == bookId) {
                return books.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "绘本不存在");
    }

    private static JSONObject page(JSONObject book, long pageId) throws Exception {
        JSONArray pages = book.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getJSONObject(i).getLong("pageid") == pageId) {
                return pages.getJSONObject(i);
            }
        }
        throw new Request.ApiError(-1, "没有这一页");
    }

    /** LevelInfo.parse: the level's name, its books, and those the user read or published. */
    JSONObject levelInfo(Request r, User user, int level) throws Exception {
        String name = "";
        JSONArray levels = r.store.seed.optJSONArray("book_levels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            if (levels.getJSONObject(i).getInt("level") == level) {
                name = levels.getJSONObject(i).optString("name");
            }
        }
        int count = 0;
        int read = 0;
        Set<Long> publishedBooks = new HashSet<>();
        JSONArray books = r.store.seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (book.getInt("level") == level) {
                count++;
                read += set(readBooks, user.uid).contains(book.getLong("bookid")) ? 1 : 0;
            }
        }
        for (Product p : products.values()) {
            if (p.type == OWN && p.uid == user.uid && p.published && book(r, p.bookId).getInt("level") == level) {
                publishedBooks.add(p.bookId);
            }
        }
        return Request.obj("level", level, "name", name, "count", count, "readcount", read,
                "publishcount", publishedBooks.size());
    }

    /** DifficultyInfo.parse: difficulty 1 is letter A, 2 B, and so on (BookInfo's letters). */
    private static JSONObject difficultyInfo(Request r, int difficulty) throws Exception {
        int count = 0;
        int level = 0;
        JSONArray books = r.store.seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).optInt("difficulty", 1) == difficulty) {
                count++;
                level = books.getJSONObject(i).getInt("level");
            }
        }
        return Request.obj("difficulty", difficulty, "level", level,
                "name", String.valueOf((char) ('A' + difficulty - 1)), "color", "", "count", count);
    }

    /** LearnStatistics.parseJson: what the user has read and published. */
    private JSONObject learnInfo(Request r, User user) {
        long published = 0;
        long plays = 0;
        for (Product p : products.values()) {
            if (p.type == OWN && p.uid == user.uid && p.published) {
                published++;
                plays += p.playCount;
            }
        }
        return Request.obj("uid", user.uid, "daycount", user.signTotal, "readcount", set(readBooks, user.uid).size(),
                "learncount", set(readExplains, user.uid).size(), "publishcount", published, "playcount", plays,
                "totalsigncount", user.signTotal, "istodaysign", user.lastSignDay == LocalDate.now().toEpochDay());
    }

    private static <T> Set<T> set(Map<Long, Set<T>> sets, long uid) {
        return sets.computeIfAbsent(uid, k -> new HashSet<>());
    }
}
