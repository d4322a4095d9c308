/*
 * Loads every page of a picture book or product, choosing the endpoint and request body by type: 1
 * the official listing by book id, 2 a product by product id, and any other value a listing by
 * book id. Each response's extra data supplies the book, users, recordings, evaluations, product
 * info and VIP limits. parsePage uses the recording and evaluation maps to attach audio and
 * evaluations to each BookPage. Because the object registers itself as its own query listener,
 * after startLoading it keeps calling queryMore until no pages remain, reporting the first page,
 * errors and completion to its PageListListener.
 */
package com.alvevel.reading.product.picturebook;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.data.list.QueryList;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;
import cn.cydevex.module.account.UserInfo;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.user.profile.SelfProfileManager;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPageList extends ApiListLoader implements QueryList.OnQueryFinishListener {
    private final int type;
    private ProductInfo productInfo;
    private ProductInfo officialProductInfo;
    private ProductPageList.PageListListener listener;
    private BookInfo bookInfo;
    private boolean showVipBubble;
    private long productId;
    private long bookId;
    private final int productType;
    /**
     * -1 means no page limit; parseExtra overwrites it from readpagecn on each response.
     */
    private int readPageCn = -1;
    private boolean isVip;
    private String route;
    private boolean showVipGuide = false;
    public interface PageListListener {
        void onFirstPageLoaded();

        void onError(String error);

        void onFinished();
    }

    @Override
    protected Object parseItem(JSONObject jsonData) {
        return parsePage(jsonData);
    }

    private final LongSparseArray<UserInfo> userMap = new LongSparseArray<>();

    // 原图录音
    private LongSparseArray<PageRecord> records = new LongSparseArray<>();
    // 原图录音的评测
    private LongSparseArray<EvaluationResult> evaluations = new LongSparseArray<>();

    // 老师发现录音
    private LongSparseArray<PageRecord> officialRecords = new LongSparseArray<>();
    // 老师发现录音的评测
    private LongSparseArray<EvaluationResult> officialEvaluations = new LongSparseArray<>();

    /**
     * 评测模式
     */
    private int ability = 1;

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }


    /**
     * Type 2 treats id as the product id, and every other type treats it as the book id, leaving
     * the other id at 0.
     */
    public ProductPageList(int type, long id, int productType) {
        super();
        this.type = type;
        this.productType = productType;
        if (type == 2) {
            this.productId = id;
        } else {
            this.bookId = id;
        }
        // This registration is what drives loading past the first page in onQueryFinish.
        registerOnQueryFinishListener(this);
    }

    public void setListener(ProductPageList.PageListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getPath() {
        if (type == 1) {
            return "/ugc/picturebook/official/product/bookid/page/list";
        } else if (type == 2) {
            return "/ugc/picturebook/product/productid/page/list";
        } else {
            return "/ugc/picturebook/product/bookid/page/list";
        }
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public BookInfo getBook() {
        return bookInfo;
    }

    /**
     * Starts loading from the first page; onQueryFinish goes on to load the rest.
     */
    public void startLoading() {
        refresh();
    }

    /**
     * The page at index, or null outside the pages loaded (an empty book has no page 0).
     */
    public BookPage getPage(int index) {
        return index >= 0 && index < itemCount() ? (BookPage) itemAt(index) : null;
    }

    /**
     * The pages the reader may turn to: every page, or only the free ones for a reader who may not
     * read the whole book (see getItemCount).
     */
    public int getPageCount() {
        return getItemCount();
    }

    /**
     * The index just past the last page the reader may turn to; callers walk the pages
     * 0 .. getPageIndex() - 1.
     */
    public int getPageIndex() {
        return getPageCount();
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public ProductInfo getOfficialProductInfo() {
        return officialProductInfo;
    }

    public boolean isShowVipBubble() {
        return showVipBubble;
    }

    public String getRoute() {
        return route;
    }

    public boolean isVip() {
        return isVip;
    }

    /**
     * 是否可阅读整本画本
     */
    public boolean canReadAll() {
        // Full access is granted when the server sent no page limit, the user is a VIP, or VIP is
        // reported as not open. For example, readPageCn 3 for a non-VIP with VIP open allows only
        // three pages.
        return readPageCn == -1
                || SelfProfileManager.getInstance().isVip()
                || !AppComponents.getVipInfo().isVipOpen();
    }

    /**
     * 未开通vip时对应页面是否锁定
     *
     * @param index 对应index, 从0开始
     */
    public boolean isPageLocked(int index) {
        // Only index readPageCn - 1 can be locked, and only when the server asked for the VIP
        // guide; readPageCn 3 locks index 2.
        return !canReadAll() && (index == (readPageCn - 1) && showVipGuide);
    }

    /**
     * 提取产品信息
     *
     * @param productInfoJsonObject 画本在服务器侧的表达json
     * @return 画本对应的ProductInfo对象
     */
    private ProductInfo parseProductInfo(JSONObject productInfoJsonObject) {
        // A missing object yields an empty ProductInfo rather than null. The author and book come
        // from userMap and bookInfo, so parseExtra fills those before calling this.
        if (null != productInfoJsonObject) {
            ProductInfo productInfo = new ProductInfo();
            productInfo.fromJson(productInfoJsonObject);
            productInfo.setAuthor(userMap.get(productInfo.getUid()));
            productInfo.setBook(bookInfo);
            return productInfo;
        }
        return new ProductInfo();
    }

    /**
     * 解析服务器的音频录音数组
     *
     * @param recordsJson 由服务器下发的音频数组
     */
    private LongSparseArray<PageRecord> parseRecords(JSONArray recordsJson) {
        LongSparseArray<PageRecord> result = new LongSparseArray<>();
        if (null == recordsJson || recordsJson.length() == 0) {
            return result;
        }
        int len = recordsJson.length();
        for (int i = 0; i < len; ++i) {
            JSONObject jsonPageRecord = recordsJson.optJSONObject(i);
            PageRecord pageRecord = new PageRecord();
            pageRecord.fromJson(jsonPageRecord);
            Long pageId = pageRecord.getPageId();
            String url = pageRecord.getUrl();
            // Entries without a page id or an audio URL are skipped, and a later entry for the
            // same page replaces an earlier one.
            if (pageId == 0 || url == null || url.length() <= 0) {
                continue;
            }
            result.put(pageId, pageRecord);
        }
        return result;
    }

    /**
     * 评测数据
     *
     * @param evaluationsJson json格式的评测数据
     */
    private LongSparseArray<EvaluationResult> parseEvaluations(JSONArray evaluationsJson) {
        LongSparseArray<EvaluationResult> result = new LongSparseArray<>();
        if (null == evaluationsJson || evaluationsJson.length() == 0) {
            return result;
        }
        int len = evaluationsJson.length();
        for (int i = 0; i < len; ++i) {
            JSONObject jsonEvaluationResult = evaluationsJson.optJSONObject(i);
            EvaluationResult evaluationResult = new EvaluationResult();
            evaluationResult.fromJson(jsonEvaluationResult);
            // Keyed by record id, so a missing recordid stores the result under 0 and a duplicate
            // id keeps the last entry.
            result.put(evaluationResult.getRecordId(), evaluationResult);
        }
        return result;
    }

    protected BookPage parsePage(JSONObject jsonData) {
        BookPage page = new BookPage();
        page.fromJson(jsonData);

        // Reads the maps stored by the latest parseExtra; a page with no matching recording gets
        // no audio and no record evaluation.
        PageRecord record = records.get(page.getPageId());
        if (record != null) {
            page.setAudioPath(record.getUrl());
            //获取评测结果
            EvaluationResult evaluationResult = evaluations.get(record.getRecordId());
            page.setRecordEvaluation(evaluationResult);
        }

        PageRecord recordOfficial = officialRecords.get(page.getPageId());
        if (recordOfficial != null) {
            page.setRecordPath(recordOfficial.getUrl());
            page.setScore(recordOfficial.getDuration());
        }

        EvaluationResult evalOfficial = null;
        // The teacher evaluation comes from the page's own record for type 1 and from the official
        // record for type 3; any other type, or a missing record, leaves it null.
        if (type == 1 && record != null) {
            //获取评测结果
            evalOfficial = evaluations.get(record.getRecordId());
        } else if (type
                == 3 && recordOfficial != null) {
            evalOfficial = officialEvaluations.get(recordOfficial.getRecordId());
        }
        page.setTeacherEvaluation(evalOfficial);
        return page;
    }

    @Override
    protected void parseExtra(JSONObject jsonData) {
        super.parseExtra(jsonData);

        route = jsonData.optString("route");

        // bookInfo is replaced only when the response carries bookinfo, so an earlier book
        // survives a response without it.
        JSONObject bookJson = jsonData.optJSONObject("bookinfo");
        if (null != bookJson) {
            BookInfo parsedBook = new BookInfo();
            parsedBook.parseJson(bookJson);
            bookInfo = parsedBook;
        }

        // 解析作者
        JSONArray userJsonArray = jsonData.optJSONArray("users");
        if (null != userJsonArray) {
            int len = userJsonArray.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jsonUser = userJsonArray.optJSONObject(i);
                if (null == jsonUser) {
                    continue;
                }
                UserInfo user = (new UserInfo()).fromJson(jsonUser);
                userMap.put(user.getId(), user);
            }
        }
        isVip = jsonData.optBoolean("isvip");

        // 解析录音
        records = parseRecords(jsonData.optJSONArray("records"));

        // 解析作品信息
        productInfo = parseProductInfo(jsonData.optJSONObject("productinfo"));

        officialRecords = parseRecords(jsonData.optJSONArray("officialrecords"));
        officialProductInfo = parseProductInfo(jsonData.optJSONObject("officialproductinfo"));

        // 解析原图录音评测数据
        evaluations = parseEvaluations(jsonData.optJSONArray("evaluations"));
        // ability defaults to 1 and is forced back to 1 when no book is known or the book is not
        // featured, so only featured books keep the server's mode.
        ability = jsonData.optInt("ability", 1);

        if (bookInfo == null || !bookInfo.isFeatured()) {
            ability = 1;
        }

        // 老师发现录音评测数据
        officialEvaluations = parseEvaluations(jsonData.optJSONArray("officialevaluations"));
        showVipBubble = jsonData.optBoolean("isshowvipbubble", false);
        // readpagecn and isshowvipguide feed canReadAll, getItemCount and isPageLocked.
        readPageCn = jsonData.optInt("readpagecn", -1);
        showVipGuide = jsonData.optBoolean("isshowvipguide", false);
    }

    @Override
    public int getItemCount() {
        // With limited access this returns readPageCn as it stands; with full access it returns
        // the base count of loaded items.
        return !canReadAll() ? readPageCn : super.getItemCount();
    }

    @SneakyThrows
    @Override
    protected void fillQueryBody(JSONObject jsonInput) {
        super.fillQueryBody(jsonInput);
        // Type 2 sends the product id and product type, and other types send the book id.
        if (type == 2) {
            jsonInput.put("productid", productId);
            jsonInput.put("producttype", productType);
        } else {
            jsonInput.put("bookid", bookId);
        }
        // The version follows the type: 2 for type 2, 1 for type 1 and 3 otherwise.
        if (type == 2) {
            jsonInput.put("version", 2);
        } else if (type == 1) {

            jsonInput.put("version", 1);
        } else {
            jsonInput.put("version", 3);
        }
    }

    @Override
    public void onQueryFinish(boolean success, boolean isRefresh, String errMsg) {
        // On failure the error goes to the listener and no further page is requested.
        if (!success) {
            if (listener != null) {
                listener.onError(errMsg);
            }
            return;
        }

        // isRefresh marks the first page of a load started by refresh, which is reported before
        // further pages are fetched.
        if (isRefresh && listener != null) {
            // 第一次加载
            listener.onFirstPageLoaded();
        }

        // Each successful page requests the next, so the whole book loads in sequence and
        // onFinished fires once hasMore is false.
        if (hasMore()) {
            queryMore();
        } else if (listener != null) {
            // 加载完所有页
            listener.onFinished();
        }
    }
}
