/*
 * Loads a paged list of picture-book products, either for one user or for one book, and joins each
 * item with lookup data sent alongside it. The int type picks the endpoint and the request
 * parameters. parseExtras fills maps of levels, books, users, VIP data and flower levels from each
 * response, and buildProduct, reached through parseItem, attaches the matching book and author to
 * each parsed ProductInfo. Nothing here clears the maps, so they only grow and later pages can
 * reuse entries from earlier ones.
 */
package com.alvevel.reading.product.picturebook;

import android.annotation.SuppressLint;
import android.support.v4.util.LongSparseArray;

import com.alvevel.reading.achievement.data.UserLevel;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.vip.model.VipStatus;
import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListLoader extends ApiListLoader {
    /**
     * Types 1 and 5 query by owner on the uid list. Types 2 and 4 query by book on the rank list,
     * with rank 0 and 2. Type 3 and any other value query by book on the new list.
     */
    private final int type;
    private int strategy;
    private long owner;
    private long bookId;
    /**
     * The single book from the bookinfo extra, shared by every item when type is 2, 3 or 4.
     */
    private BookInfo bookInfo;
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, UserInfo> users = new HashMap<>();
    private final LongSparseArray<BookInfo> bookInfos = new LongSparseArray<>();
    private final LongSparseArray<LevelInfo> levels = new LongSparseArray<>();
    private final LongSparseArray<com.alvevel.reading.achievement.data.LevelInfo> flowerInfos = new LongSparseArray<>();
    private final LongSparseArray<UserLevel> flowerLevels = new LongSparseArray<>();
    private final LongSparseArray<VipStatus> vipInfos = new LongSparseArray<>();
    private final HashSet<Long> vipUids = new HashSet<>();

    @Override
    protected Object parseItem(JSONObject object) {
        return buildProduct(object);
    }

    /**
     * Stores id as bookId or owner depending on type. For example, type 4 with id 99 sends bookid
     * 99 and rank 2 to the rank list path.
     */
    public ProductListLoader(int type, long id) {
        this.type = type;
        // 类型2、3、4按绘本加载，其余按用户加载
        if (type == 2 || type == 3 || type == 4) {
            bookId = id;
        } else {
            owner = id;
        }
    }

    /**
     * Sets owner and strategy directly and leaves bookId at zero; strategy is only sent when type
     * is 5.
     */
    public ProductListLoader(int type, long owner, int strategy){
        this.type = type;
        this.owner = owner;
        this.strategy = strategy;
    }

    @Override
    protected String getPath() {
        if (type == 1 || type == 5) {
            return "/ugc/picturebook/product/uid/list";
        } else if (type == 2 || type == 4) {
            return "/ugc/picturebook/product/rank/list";
        }
        return "/ugc/picturebook/product/new/list";
    }

    /**
     * Adds type-specific keys after the base parameters. JSONObject.put declares a checked
     * JSONException, which rethrow passes on without wrapping it.
     */
    @Override
    protected void putParams(JSONObject params) {
        super.putParams(params);
        try {
            if (type == 1) {
                params.put("owner", owner);
            } else if (type == 5) {
                params.put("owner", owner);
                params.put("strategy", strategy);
            } else {
                params.put("bookid", bookId);
                if (type == 2) {
                    params.put("rank", 0);
                } else if (type == 4) {
                    params.put("rank", 2);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Lookups only find entries that parseExtras has already stored. A missing book or user leaves
     * null on the product, and types outside 1 to 5 get no book at all.
     */
    protected ProductInfo buildProduct(JSONObject o) {
        ProductInfo info = new ProductInfo();
        info.fromJson(o);
        if ((this.type == 2)
                || (this.type == 3)
                || (this.type == 4)) {
            info.setBook(bookInfo);
        } else if (this.type == 1 || this.type == 5) {
            info.setBook(bookInfos.get(info.getBookId()));
        }
        info.setAuthor(users.get(info.getUid()));

        return info;
    }

    @Override
    protected void parseExtras(JSONObject object) {
        super.parseExtras(object);

        {
            // Levels are parsed first because the book entries below look up their LevelInfo by
            // level number.
            JSONArray arr = object.optJSONArray("levels");
            if (null != arr) {
                for (int i = 0, count = arr.length(); i < count; ++i) {
                    JSONObject o = arr.optJSONObject(i);
                    LevelInfo levelInfo = new LevelInfo();
                    levelInfo.parse(o);
                    levels.put(levelInfo.getLevel(), levelInfo);
                }
            }
        }

        {
            JSONArray arr = object.optJSONArray("bookinfos");
            if (null != arr) {
                for (int i = 0, count = arr.length(); i < count; ++i) {
                    JSONObject o = arr.optJSONObject(i);
                    if (null == o) {
                        continue;
                    }

                    BookInfo bookInfo = new BookInfo();
                    bookInfo.parseJson(o);
                    // Books are keyed by book id, so a repeated id replaces the earlier entry.
                    bookInfos.put(bookInfo.getBookId(), bookInfo);
                    LevelInfo levelInfo = levels.get(bookInfo.getLevel());
                    bookInfo.setLevelInfo(levelInfo);
                }
            }
        }

        {
            JSONObject o = object.optJSONObject("bookinfo");
            if (null != o) {
                BookInfo bookInfo = new BookInfo();
                bookInfo.parseJson(o);
                LevelInfo levelInfo = levels.get(bookInfo.getLevel());
                bookInfo.setLevelInfo(levelInfo);
                this.bookInfo = bookInfo;
            }
        }

        {
            JSONArray arr = object.optJSONArray("users");
            if (null != arr) {
                for (int i = 0, count = arr.length(); i < count; ++i) {
                    JSONObject o = arr.optJSONObject(i);
                    if (null == o) {
                        continue;
                    }

                    // Users are keyed by id, and buildProduct matches that id against each
                    // product's uid.
                    UserInfo user = new UserInfo().fromJson(o);
                    users.put(user.getId(), user);
                }
            }
        }

        {
            JSONArray vipUids = object.optJSONArray("vipuids");
            if (null != vipUids) {
                for (int i = 0, count = vipUids.length(); i < count; ++i) {
                    // optLong yields 0 for an entry that is not a number.
                    long uid = vipUids.optLong(i);
                    this.vipUids.add(uid);
                }
            }
        }

        {
            JSONArray levels = object.optJSONArray("flowerlevels");
            if (null != levels) {
                for (int i = 0, count = levels.length(); i < count; ++i) {
                    JSONObject o = levels.optJSONObject(i);
                    if (null == o) {
                        continue;
                    }

                    UserLevel userLevel = new UserLevel();
                    userLevel.parseJson(o);
                    flowerLevels.put(userLevel.getLevel(), userLevel);
                }
            }
        }

        {
            JSONArray infos = object.optJSONArray("flowerinfos");
            if (null != infos) {
                for (int i = 0, count = infos.length(); i < count; ++i) {
                    JSONObject o = infos.optJSONObject(i);
                    if (null == o) {
                        continue;
                    }

                    com.alvevel.reading.achievement.data.LevelInfo info = new com.alvevel.reading.achievement.data.LevelInfo();
                    info.parseJson(o);
                    // Keyed by the uid field of the raw JSON, not by anything parsed into the
                    // LevelInfo.
                    flowerInfos.put(o.optLong("uid"), info);
                }
            }
        }

        {
            JSONArray infos = object.optJSONArray("vipinfos");
            if (null != infos) {
                for (int i = 0, count = infos.length(); i < count; ++i) {
                    JSONObject o = infos.optJSONObject(i);
                    if (null == o) {
                        continue;
                    }

                    VipStatus status = new VipStatus();
                    status.parse(o);
                    vipInfos.put(status.getUid(), status);
                }
            }
        }
    }

    /**
     * Returns a new default VipStatus when the uid has no entry. That default is not stored, so
     * each miss creates another instance.
     */
    public VipStatus getVipInfo(long uid) {
        VipStatus vipstatus = vipInfos.get(uid);
        if (null == vipstatus) {
            vipstatus = new VipStatus();
        }

        return vipstatus;
    }

    /**
     * Removes the product from the inherited items list by equals, then notifies listeners so the
     * shown list refreshes.
     */
    public void removeProduct(ProductInfo productInfo) {
        this.items.remove(productInfo);
        this.notifyListUpdate();
    }

    // 不声明受检异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates unchanged.
        // The caller infers T as RuntimeException, and the return type lets the call be written as
        // throw rethrow(...).
        throw (T) thrown;
    }
}
