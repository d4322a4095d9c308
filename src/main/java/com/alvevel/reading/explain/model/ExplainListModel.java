/*
 * Loads pages of explain products from one API path, filtered by lock type and difficulty and
 * optionally capped by a limit. Each response also carries lists of books and lock states.
 * handleQueryResult caches both by book id before the base loader parses the items, and
 * parseProduct joins each product to its cached book and that book's lock state. The caches only
 * grow, so getBook and getLockStatus also answer for books from earlier pages.
 */
package com.alvevel.reading.explain.model;

import android.support.v4.util.LongSparseArray;

import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExplainListModel extends ApiListLoader {
    private int totalCount;
    private final int lockType;
    private final int difficulty;
    /**
     * -1 means no limit is sent.
     */
    private int limit = -1;
    private final LongSparseArray<BookInfo> bookCache = new LongSparseArray<>();
    /**
     * Keyed by book id; a later response for the same id replaces the entry.
     */
    private final LongSparseArray<LockStatus> lockStatusCache = new LongSparseArray<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseProduct(jsonObject);
    }

    public ExplainListModel(int difficulty, int lockType) {
        this.lockType = lockType;
        this.difficulty = difficulty;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected void fillJsonParams(JSONObject postData) {
        try {
            // The base parameters go first. Any exception, checked ones included, is rethrown
            // unchanged through sneakyThrow.
            super.fillJsonParams(postData);
            postData.put("lock", lockType);
            postData.put("version", 1);
            postData.put("difficulty", difficulty);
            if (limit != -1) {
                postData.put("limit", limit);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected ProductInfo parseProduct(JSONObject data) {
        ProductInfo productInfo = new ProductInfo();
        productInfo.fromJson(data);
        // A product whose book is not cached is returned without a book. The lock state is looked
        // up by the book's own id and may be null.
        BookInfo bookInfo = bookCache.get(productInfo.getBookId());
        if (bookInfo != null) {
            bookInfo.setLockInfo(lockStatusCache.get(bookInfo.getBookId()));
            productInfo.setBook(bookInfo);
        }
        return productInfo;
    }

    @Override
    protected void handleQueryResult(JSONObject jsonObject) {
        JSONArray bookInfos = jsonObject.optJSONArray("bookinfos");
        if (bookInfos != null) {
            int size = bookInfos.length();
            for (int i = 0; i < size; ++i) {
                JSONObject jsonInfo = bookInfos.optJSONObject(i);
                if (jsonInfo != null) {
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.parseJson(jsonInfo);
                    bookCache.put(bookInfo.getBookId(), bookInfo);
                }
            }
        }

        totalCount = jsonObject.optInt("count");

        JSONArray levels = jsonObject.optJSONArray("lockinfos");
        if (levels != null) {
            for (int i = 0; i < levels.length(); ++i) {
                JSONObject jsonInfo = levels.optJSONObject(i);
                // A null array entry still yields a LockStatus, because parse leaves it at book id
                // 0 and status 0, and that entry is cached under id 0.
                LockStatus lockStatus = new LockStatus();
                lockStatus.parse(jsonInfo);
                lockStatusCache.put(lockStatus.getBookId(), lockStatus);
            }
        }
        // The items last: parseProduct gives each its book and lock state from the caches above
        // (read after them, the first page's products had no book, and tapping one did nothing).
        super.handleQueryResult(jsonObject);
    }

    public BookInfo getBook(long bookId) {
        return bookCache.get(bookId);
    }

    public LockStatus getLockStatus(long bookId) {
        return lockStatusCache.get(bookId);
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/product/explain/lock/status/list";
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
