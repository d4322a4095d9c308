/*
 * Drives the loading and reporting of one picture-book product. A load method creates a
 * ProductPageList and registers this object as its listener. This object then relays the list's
 * events to the callback given to setCallback, holding back onFinished until the first page's
 * image has downloaded. The other methods send report requests for play, share, read finish,
 * completion, publishing, ability score and deletion, and several also post a ProductEvent wrapped
 * in an EnumValue to the default EventBus. Most instance methods read the current loader, so a
 * load method has to run before them.
 */
package com.alvevel.reading.product.picturebook;

import android.content.Context;
import android.graphics.Bitmap;

import cn.cydevex.EnumValue;
import cn.cydevex.data.Params;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.user.profile.SelfProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘本处理器
 *
 */
public class ProductManager implements ProductPageList.PageListListener {
    private boolean listenFinished = false;          // 是否已上报阅读完成
    private boolean readFinished = false;            // 是否完成“阅读完成”操作
    private boolean published = false;               // 是否完成“作品发布”操作
    /**
     * Receives the relayed page-list events; while it is null, relayed events are dropped.
     */
    private ProductPageList.PageListListener callback;
    private Context appContext;
    /**
     * Replaced by each load method. The accessors below delegate to it, so it must be set before
     * they are called.
     */
    private ProductPageList loader;

    /**
     * Ids carried as the value of posted ProductEvent messages; both stay 0 unless filled in.
     */
    public static class ProductEventPayload {
        public long bookId = 0;
        public long productId = 0;
    }

    /**
     * 绘本操作逻辑
     */
    public enum ProductEvent {
        TaskSubmitSuccess,         // 完成提交交作业操作
        ProductPublishFinish,      // 完成发布作品操作
        ProductPlay,               // 完成试听操作
        ProductListenFinish,       // 完成听完操作
        ProductShare,              // 完成分享操作
        GetStudyInfoSuccess,       // 学习信息获取成功
        ProductDeleteFinish,       // 完成作品删除操作
        ProductRecordFinish        // 完成作品录制操作
    }


    /**
     * Keeps the application context, which onFirstPageLoaded uses later to look up the network
     * error string.
     */
    public ProductManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 按类型加载作品
     */
    public void loadProductWithType(long bookId, int type) {
        // Each load starts a fresh page list and clears the two ordering flags, so the events of
        // this load are sequenced anew. readFinished, listenFinished and published keep their
        // values across loads.
        loader = new ProductPageList(2, bookId, type);
        pageLoaded = false;
        resumeRequested = false;
        loader.setListener(this);
        loader.startLoading();
    }

    public void loadProduct(long productId) {
        // Same sequence as loadProductWithType, but passes the product id with 1 and 0 to the page
        // list.
        loader = new ProductPageList(1, productId, 0);
        pageLoaded = false;
        resumeRequested = false;
        loader.setListener(this);
        loader.startLoading();
    }

    public void loadProductSeries(long productId) {
        // Same sequence, passing the product id with 3 and 0.
        loader = new ProductPageList(3, productId, 0);
        pageLoaded = false;
        resumeRequested = false;
        loader.setListener(this);
        loader.startLoading();
    }

    public boolean isLoadFinished () {
        return loader.canReadAll();
    }

    public boolean isVipLocked(int num) {
        return loader.isPageLocked(num);
    }

    /**
     * 获取绘本路由
     */
    public String getRoute() {
        return loader.getRoute();
    }

    public boolean isBookFinished() {
        return loader.isVip();
    }

    public BookPage getPage(int index) {
        return loader.getPage(index);
    }

    /**
     * 评测模式
     */
    public int getAbility() {
        return loader.getAbility();
    }

    /**
     * 获取绘本页数
     */
    public int getPageCount() {
        return loader.getPageIndex();
    }

    /**
     * 获取作品加载器
     */
    public ProductPageList getLoader() {
        return loader;
    }

    /**
     * 获取作品信息
     */
    public ProductInfo getCurrentProduct() {
        return loader.getProductInfo();
    }

    /**
     * 是否可以发布作品
     */
    public boolean canPublish () {
        // True only when the app-wide VIP info reports VIP, a self profile exists, and that
        // profile's VIP info is either not VIP or has the 7-day or 21-day send flag set. For
        // example, a profile that is VIP with neither flag set yields false.
        return AppComponents.getVipInfo().isVip() &&
                SelfProfileManager.getInstance().getProfile() != null &&
                (!SelfProfileManager.getInstance().getProfile().getVipInfo().isVip()
                        || SelfProfileManager.getInstance().getProfile().getVipInfo().isSend7Days()
                        || SelfProfileManager.getInstance().getProfile().getVipInfo().isSend21Days());
    }

    /**
     * 获取示范作品信息
     */
    public ProductInfo getOfficialProduct() {
        return loader.getOfficialProductInfo();
    }

    /**
     * 是否完成“听”操作
     */
    public boolean isListenFinished() {
        return listenFinished;
    }

    /**
     * 设置是否完成“阅读完成”操作
     */
    public void setReadFinished(boolean readFinished) {
        this.readFinished = readFinished;
    }

    /**
     * 是否已经发布作品
     */
    public boolean isPublished () {
        return published;
    }

    /**
     * These two flags order the forwarded callbacks. Whichever of the first-page image load and
     * onFinished comes second forwards onFinished, so onFirstPageLoaded always reaches the callback
     * first.
     */
    private boolean pageLoaded = false;
    private boolean resumeRequested = false;
    private boolean pageIndex = false;

    /**
     * Set this before a load starts. Events relayed while it is null are lost, including a
     * held-back onFinished released in onFirstPageLoaded.
     */
    public void setCallback(ProductPageList.PageListListener callback) {
        this.callback = callback;
    }

    /**
     * 作品进度上报通知
     */
    public interface CompletionCallback {
        void onCompletionChecked(LearnStatistics learnStatistics);
        void onCompletionFailed(String error);
    }

    /**
     * The record-finish event is posted for every response, before success is checked. bookId is
     * used only in that event's payload.
     */
    public void checkCompletion(final long bookId, final long productId, final CompletionCallback callback) {
        Params params = new Params();
        params.put("productid", productId);
        // The posted event uses the bookId and productId arguments. The response data, however, is
        // applied to the loader's current product.
        ApiHelper.sendRequest("/ugc/picturebook/product/complete/check", params.toJson(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                EnumValue event = new EnumValue(ProductEvent.ProductRecordFinish);
                ProductEventPayload payload = new ProductEventPayload();
                payload.bookId = bookId;
                payload.productId = productId;
                event.setValue(payload);
                de.greenrobot.event.EventBus.getDefault().post(event);    // 作品录制完成

                if (httpTask.response.success) {
                    if (null != callback) {
                        JSONObject ext = httpTask.response.data.optJSONObject("ext");
                        JSONObject ent = httpTask.response.data.optJSONObject("ent");
                        // Updates the product the loader holds when the response arrives. Score
                        // and rank are copied only when ent.info is present.
                        ProductInfo productInfo = loader.getProductInfo();
                        if (null != ent) {
                            JSONObject infoJson = ent.optJSONObject("info");
                            ProductInfo serverProduct = new ProductInfo();
                            if (null != infoJson) {
                                serverProduct.fromJson(infoJson);
                                productInfo.setScore(serverProduct.getScore());
                                productInfo.setRank(serverProduct.getRank());
                            }
                        }
                        // The text from ext replaces the product's text. Without ext, a successful
                        // response reaches neither callback method, and a missing learninfo is
                        // passed on as null.
                        if (null != ext) {
                            JSONObject learnInfoJson = ext.optJSONObject("learninfo");
                            LearnStatistics learnStatistics = new LearnStatistics();
                            learnStatistics.parseJson(learnInfoJson);
                            productInfo.setText(ext.optString("text"));
                            callback.onCompletionChecked(learnStatistics);
                        }
                    }
                } else {
                    // On failure the server's error message is passed on; the record-finish event
                    // has already been posted by then.
                    if (null != callback) {
                        callback.onCompletionFailed(httpTask.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 发布作品通知
     */
    public interface PublishCallback {
        void onPublished(LearnStatistics learnStatistics);
        void onPublishFailed(String error);
    }

    /**
     * The ids in the posted event come from the loader's current product, not from these
     * arguments.
     */
    public void publishProduct(long productId, long bookId, final PublishCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The book id is sent under the scene key.
            jsonObject.put("scene", bookId);
            jsonObject.put("productid", productId);
            ApiHelper.sendRequest("/ugc/picturebook/product/publish", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        EnumValue event = new EnumValue(ProductEvent.ProductPublishFinish);
                        ProductInfo productInfo = loader.getProductInfo();
                        ProductEventPayload payload = new ProductEventPayload();
                        payload.bookId = productInfo.getBookId();
                        payload.productId = productInfo.getProductId();
                        event.setValue(payload);

                        // 发布通知
                        de.greenrobot.event.EventBus.getDefault().post(event);

                        // Set before the callback runs, so isPublished already reports true inside
                        // onPublished; a failed publish resets it to false.
                        published = true;
                        // Stays at its defaults when ext or learninfo is missing, so onPublished
                        // always receives a non-null object.
                        LearnStatistics learnStatistics = new LearnStatistics();
                        JSONObject ext = httpTask.response.data.optJSONObject("ext");
                        if (null != ext) {
                            JSONObject learnInfoJson = ext.optJSONObject("learninfo");
                            if (null != learnInfoJson) {
                                learnStatistics.parseJson(learnInfoJson);
                            }
                        }

                        JSONObject ent = httpTask.response.data.optJSONObject("ent");
                        if (null != ent) {
                            JSONObject infoJson = ent.optJSONObject("info");
                            ProductInfo serverProduct = new ProductInfo();
                            serverProduct.fromJson(infoJson);
                            // Score and rank are copied onto the loader's current product whenever
                            // ent is present.
                            productInfo.setScore(serverProduct.getScore());
                            productInfo.setRank(serverProduct.getRank());
                        }
                        if (null != callback) {
                            callback.onPublished(learnStatistics);
                        }

                    } else {
                        if (null != callback) {
                            callback.onPublishFailed(httpTask.response.getErrorMessage());
                        }
                        published = false;
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * 发布活动作品通知
     */
    public interface ContestPublishCallback {
        void onContestPublished();
        void onContestPublishFailed(String error);
    }

    /**
     * Publishes to the contest endpoint with only the product id. Unlike publishProduct, it posts
     * no event and leaves the published flag untouched.
     */
    public void publishContestProduct(long productId, final ContestPublishCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productid", productId);
            ApiHelper.sendRequest("/ugc/contest/picturebook/product/publish", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        if (null != callback) {
                            callback.onContestPublished();
                        }

                    } else {
                        if (null != callback) {
                            callback.onContestPublishFailed(httpTask.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * 上报试听开始操作
     */
    public void reportPlayStart(int productType) {
        // Reads the product from the loader, so a load method must have run first; with no product
        // yet it only logs.
        ProductInfo product = loader.getProductInfo();
        if (null == product) {
            Logger.error("cannot report listen start for no product");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        long productId = product.getProductId();
        try {
            jsonObject.put("productid", productId);
            jsonObject.put("producttype", productType);
            // version is sent as the constant 1, next to the product id and the caller's product
            // type.
            jsonObject.put("version", 1);
            ApiHelper.sendRequest("/ugc/picturebook/product/play", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        // 播放通知
                        EnumValue event = new EnumValue(ProductEvent.ProductPlay);
                        // The event's ids are taken from the loader's product as it stands when
                        // the response arrives.
                        ProductInfo productInfo = loader.getProductInfo();
                        ProductEventPayload payload = new ProductEventPayload();
                        payload.bookId = productInfo.getBookId();
                        payload.productId = productInfo.getProductId();
                        event.setValue(payload);
                        de.greenrobot.event.EventBus.getDefault().post(event);
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    /**
     * 上报分享操作
     */
    public static void reportShare(final ProductInfo productInfo, int shareType) {
        // Static, so it needs no manager or loader; the event payload is filled from the
        // productInfo passed in.
        if (null == productInfo) {
            Logger.error("cannot report share start for no product");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        long productId = productInfo.getProductId();
        try {
            jsonObject.put("productid", productId);
            jsonObject.put("sharetype", shareType);
            ApiHelper.sendRequest("/ugc/picturebook/product/share", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        EnumValue event = new EnumValue(ProductEvent.ProductShare);
                        ProductEventPayload payload = new ProductEventPayload();
                        payload.bookId = productInfo.getBookId();
                        payload.productId = productInfo.getProductId();
                        event.setValue(payload);
                        de.greenrobot.event.EventBus.getDefault().post(event);
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }

    }

    /**
     * 阅读完成通知
     */
    public interface ReadFinishCallback {
        void onReadFinished(ProductEventPayload payload, LearnStatistics learnStatistics);
    }

    /**
     * Reports a read finish at most once while a request is pending or has succeeded. The flag is
     * set before sending and cleared only when the server reports failure. listenFinished is set
     * at the same point, and nothing in this class clears it.
     */
    public void reportReadFinish(ReadFinishCallback callback) {
        if (readFinished) {
            return;
        }

        readFinished = true;
        listenFinished = true;

        final ProductInfo product = loader.getProductInfo();
        // Both flags are already set when no product is found, so later calls also return early
        // without sending.
        if (null == product) {
            Logger.error("cannot report listen finish for no product");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        long productId = product.getProductId();
        try {
            jsonObject.put("productid", product.getProductId());
            ApiHelper.sendRequest("/ugc/picturebook/product/read/set", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        ProductInfo productInfo = loader.getProductInfo();
                        ProductEventPayload payload = new ProductEventPayload();
                        payload.bookId = productInfo.getBookId();
                        payload.productId = productInfo.getProductId();

                        LearnStatistics learnStatistics = new LearnStatistics();
                        JSONObject ext = httpTask.response.data.optJSONObject("ext");
                        if (null != ext) {
                            JSONObject learnInfoJson = ext.optJSONObject("learninfo");
                            if (null != learnInfoJson) {
                                learnStatistics.parseJson(learnInfoJson);
                            }
                        }

                        // 完成阅读通知
                        if (null != callback) {
                            // The payload ids come from the loader's product. The learning
                            // statistics stay at their defaults if ext or learninfo is absent.
                            callback.onReadFinished(payload, learnStatistics);
                        }

                    } else {
                        readFinished = false;
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    @Override
    public void onFirstPageLoaded() {
        this.pageIndex = loader.isShowVipBubble();

        // An empty first page is reported through onError. Since pageLoaded then stays false, a
        // later onFinished is held back.
        BookPage page = loader.getPage(0);
        if (null == page) {
            onError("empty pages !");
            return;
        }

        AppComponents.getImageLoader().loadBitmapAsync(page.getPictureUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String strUrl) {
                // The relay order is onFirstPageLoaded, then setting pageLoaded, then any
                // held-back onFinished. For example, if the list finished before the image
                // arrived, resumeRequested is already true, and both events are relayed here one
                // after the other.
                if (success) {
                    if (null != callback) {
                        callback.onFirstPageLoaded();
                    }
                    pageLoaded = true;
                    if (resumeRequested && null != callback) {
                        callback.onFinished();
                    }

                } else {
                    // A failed image download becomes an error carrying the localized network
                    // message. pageLoaded stays false, so onFinished stays held back.
                    ProductManager.this.onError(appContext.getString(R.string.read_network_error));
                }
            }
        });
    }

    @Override
    public void onFinished() {
        // Recorded so that onFirstPageLoaded can forward it later if the first page image is not loaded
        // yet.
        resumeRequested = true;
        if (pageLoaded) {
            if (null != callback) {
                callback.onFinished();
            }
        }
    }

    /**
     * Errors are relayed immediately, without waiting for the first page image.
     */
    @Override
    public void onError(String err) {
        if (null != callback) {
            callback.onError(err);
        }
    }

    public interface AbilityScoreCallback {
        void onAbilityScored();
        void onAbilityScoreFailed(String error);
    }

    /**
     * The loader's ability is updated only after the server accepts the score, so a failed request
     * leaves the local value unchanged.
     */
    public void setAbilityScore(final int ability, final AbilityScoreCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The product id is read from the loader while the request is built, so a load method
            // must have run first.
            long productId = loader.getProductInfo().getProductId();
            jsonObject.put("productid", productId);
            jsonObject.put("ability", ability);
            ApiHelper.sendRequest("/ugc/picturebook/product/ability/score/set", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        loader.setAbility(ability);
                        if (null != callback) {
                            callback.onAbilityScored();
                        }

                    } else {
                        if (null != callback) {
                            callback.onAbilityScoreFailed(httpTask.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    public interface DeleteCallback {
        void onDeleted();
        void onDeleteFailed(String error);
    }

    /**
     * Static and independent of the loader. On success the callback runs before
     * ProductDeleteFinish is posted, and that event carries no payload.
     */
    public static void deleteProduct(final ProductInfo product, final DeleteCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            long productId = product.getProductId();
            jsonObject.put("productid", productId);
            ApiHelper.sendRequest("/ugc/picturebook/product/delete", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        if (null != callback) {
                            callback.onDeleted();
                        }
                        EnumValue event = new EnumValue(ProductEvent.ProductDeleteFinish);
                        de.greenrobot.event.EventBus.getDefault().post(event);    // 作品删除完成

                    } else {
                        if (null != callback) {
                            callback.onDeleteFailed(httpTask.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

}
