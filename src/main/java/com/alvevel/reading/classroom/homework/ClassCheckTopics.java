/*
 * Pages through the topics of one homework for a checking view by extending the shared list
 * loader. The request body gets the work id and owner id after the base fields, and each listed
 * item becomes a HomeworkTopic. The same response also carries book, product and level tables,
 * which are cached in sparse arrays keyed by book id or level number. Callers resolve a topic's
 * book, product and level through the getters. clear() empties those tables along with the base
 * list, so a reload starts fresh.
 */
package com.alvevel.reading.classroom.homework;

import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class ClassCheckTopics extends ApiListLoader {
    private final long workId;
    private final long ownerId;
    /**
     * Award count from the last result, read from "awardcn". It is zero before any result arrives
     * or when the key is absent.
     */
    private int awardCn;
    private final LongSparseArray<BookInfo> books = new LongSparseArray<>();
    private final LongSparseArray<ProductInfo> products = new LongSparseArray<>();
    private final SparseArray<LevelInfo> levels = new SparseArray<>();

    public ClassCheckTopics(long workId, long ownerId) {
        super();
        this.workId = workId;
        this.ownerId = ownerId;
    }

    @Override
    protected void fillQueryBody(JSONObject jsonObject) {
        super.fillQueryBody(jsonObject);
        try {
            jsonObject.put("workid", workId);
            jsonObject.put("owner", ownerId);
        } catch (JSONException e) {
            // sneakyThrow rethrows the checked JSONException unchecked, so this override keeps the
            // base method's signature.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void clear() {
        super.clear();
        books.clear();
        products.clear();
        levels.clear();
    }

    @Override
    protected String getPath() {
        return "/ugc/homework/class/check/topic/list";
    }

    protected HomeworkTopic parseTopic(JSONObject jsonObject) {
        HomeworkTopic topic = new HomeworkTopic();
        topic.parse(jsonObject);

        return topic;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTopic(jsonObject);
    }

    @Override
    protected void handleQueryResult(JSONObject result) {
        super.handleQueryResult(result);
        // Each table keeps the last entry for a repeated key. Tables are not emptied here, so
        // pages loaded one after another accumulate until clear().
        JSONArray objJsArrays = result.optJSONArray("bookinfos");
        if (objJsArrays != null) {
            for (int i = 0; i < objJsArrays.length(); ++i) {
                JSONObject jsonBook = objJsArrays.optJSONObject(i);
                BookInfo book = new BookInfo();
                book.parseJson(jsonBook);
                books.put(book.getBookId(), book);
            }
        }

        objJsArrays = result.optJSONArray("productinfos");
        if (objJsArrays != null) {
            for (int i = 0; i < objJsArrays.length(); ++i) {
                JSONObject jsonProduct = objJsArrays.optJSONObject(i);
                ProductInfo productInfo = new ProductInfo();
                productInfo.fromJson(jsonProduct);
                // Products are keyed by their book id, so getProduct(bookId) finds the product for
                // a topic's book.
                products.put(productInfo.getBookId(), productInfo);
            }
        }

        objJsArrays = result.optJSONArray("levelinfos");
        if (null != objJsArrays) {
            for (int i = 0; i < objJsArrays.length(); ++i) {
                JSONObject jsonLevel = objJsArrays.optJSONObject(i);
                LevelInfo levelInfo = new LevelInfo();
                levelInfo.parse(jsonLevel);
                levels.put(levelInfo.getLevel(), levelInfo);
            }
        }

        awardCn = result.optInt("awardcn");
    }

    /**
     * Returns null when no book with that id has been loaded.
     */
    public BookInfo getBook(long bookId) {
        return books.get(bookId);
    }

    public ProductInfo getProduct(long bookId) {
        return products.get(bookId);
    }

    public int getAwardCn() {
        return awardCn;
    }

    /**
     * Never returns null. A null book, or a book whose level has no "levelinfos" entry (for
     * example level 3 with no entry for 3), yields a fresh, empty LevelInfo.
     */
    public LevelInfo getLevel(BookInfo bookInfo) {
        if (null == bookInfo) {
            return new LevelInfo();
        }

        LevelInfo levelInfo = levels.get(bookInfo.getLevel());
        if (null == levelInfo) {
            levelInfo = new LevelInfo();
        }

        return levelInfo;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
