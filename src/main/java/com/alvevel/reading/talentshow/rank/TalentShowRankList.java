/*
 * Pages through the talent-show ranking through ApiListLoader, using the rank list path. Each list
 * item becomes a TalentShowRankEntry. The extras in each response fill lookup maps keyed by id for
 * users, levels, products, books and VIP status. An entry is kept only if its product id is
 * already in the products map, so products have to be parsed before the items that refer to them.
 * The owner entry is the current user's own rank row, read from "owner".
 */
package com.alvevel.reading.talentshow.rank;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.vip.model.VipStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 才艺舞台排名列表
 */
public class TalentShowRankList extends ApiListLoader {

    /**
     * Starts as an empty entry, so getOwner is non-null before any load.
     */
    private TalentShowRankEntry owner = new TalentShowRankEntry();
    private final LongSparseArray<UserInfo> users = new LongSparseArray<>();
    private final LongSparseArray<LevelInfo> levels = new LongSparseArray<>();
    private final LongSparseArray<BookInfo> books = new LongSparseArray<>();
    private final LongSparseArray<ProductInfo> products = new LongSparseArray<>();
    private final LongSparseArray<VipStatus> vipInfos = new LongSparseArray<>();

    @Override
    protected String getPath() {
        return "/ugc/picturebook/product/show/rank/list";
    }

    @Override
    protected Object parseResult(JSONObject data) {
        return parseEntry(data);
    }

    /**
     * An entry whose product is not in the products map gives null instead of an entry.
     */
    protected TalentShowRankEntry parseEntry(JSONObject data) {
        TalentShowRankEntry entry = new TalentShowRankEntry();
        entry.parse(data);
        if (getProduct(entry.getProductId()) == null) {
            return null;
        }
        return entry;
    }

    @Override
    protected void parseOwner(JSONObject jsonObject) {
        // A new object replaces the old one, so a response without "owner" resets the owner to all
        // zeros.
        owner = new TalentShowRankEntry();
        owner.parse(jsonObject.optJSONObject("owner"));
    }

    public UserInfo getUser(long id) {
        return users.get(id);
    }

    public LevelInfo getLevel(long id) {
        return levels.get(id);
    }

    public BookInfo getBook(long id) {
        return books.get(id);
    }

    public ProductInfo getProduct(long id) {
        return products.get(id);
    }

    public TalentShowRankEntry getOwner() {
        return owner;
    }

    /**
     * An unknown uid gives a new default VipStatus, so callers can read it without a null check.
     */
    public VipStatus getVipInfo(long uid) {
        VipStatus vipStatus = vipInfos.get(uid);
        return null == vipStatus ? new VipStatus() : vipStatus;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected void parseExtras(JSONObject jsonObject) {
        // A first or refreshed page clears the user, level, product and book maps; a load-more
        // page adds to them, so entries from earlier pages stay available.
        if (!isLoadingMore()) {
            users.clear();
            levels.clear();
            products.clear();
            books.clear();
        }
        JSONArray array = jsonObject.optJSONArray("users");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject ext = array.optJSONObject(i);
                UserInfo userEntity = new UserInfo();
                userEntity.fromJson(ext);
                // Each map is keyed by the id the parsed object reports, not by a separate JSON
                // key.
                users.put(userEntity.getId(), userEntity);
            }
        }
        array = jsonObject.optJSONArray("levels");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject ext = array.optJSONObject(i);
                LevelInfo entity = new LevelInfo();
                entity.parse(ext);
                // Levels are keyed by their level value, which is what getLevel looks up.
                levels.put(entity.getLevel(), entity);
            }
        }
        array = jsonObject.optJSONArray("products");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject ext = array.optJSONObject(i);
                ProductInfo info = new ProductInfo();
                info.fromJson(ext);
                // This map is what parseEntry checks, so a product missing here drops every rank
                // entry that points at it.
                products.put(info.getProductId(), info);
            }
        }
        array = jsonObject.optJSONArray("books");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject ext = array.optJSONObject(i);
                BookInfo info = new BookInfo();
                info.parseJson(ext);
                books.put(info.getBookId(), info);
            }
        }
        array = jsonObject.optJSONArray("vipinfos");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject ext = array.optJSONObject(i);
                VipStatus vipStatus = new VipStatus();
                vipStatus.parse(ext);
                // VIP entries are keyed by uid and looked up through getVipInfo.
                vipInfos.put(vipStatus.getUid(), vipStatus);
            }
        }
    }
}
