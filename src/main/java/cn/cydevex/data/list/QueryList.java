package cn.cydevex.data.list;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list loaded page by page from the server. refresh() loads the first page and replaces the items
 * with it; queryMore() appends the next page while hasMore().
 *
 * Each query is a signed JSON post (JsonTask) to getQueryUrl() with {"offset", "limit"} and what
 * fillQueryBody adds. A successful answer's data.ent is the page:
 * {"items": [...], "more": bool, "offset": next offset (optional, else the asked offset plus the
 * page's element count), ...}.
 * The page goes to handleQueryResult, which reads the extra data (parseExtra) and then turns each
 * element of "items" into an item with parseItem; null items and those shouldIgnoreItem names are
 * dropped. Observers then hear onDataChanged and the query callback (see DataSource.DataObserver).
 *
 * The hooks go by several names in the subclasses; each name passes on to the next, so a subclass
 * may override any one of them:
 * fillQueryBody > fillParams > fillQueryParams > fillRequestParams > fillJsonParams > putParams >
 * saveJson > fillCommonParams; handleQueryResult > parseResponse > onQueryResult > onResult >
 * handleQuerySuccess > restoreJson (which does the work); parseItem > parseListItem > parse >
 * parseElement > parseObject > createItem > parseResult; getCount > getItemCount > itemCount;
 * getItem > getItemAt > itemAt; handleMessage > showError; reset > clear.
 */
public abstract class QueryList<T> extends DataSource<T> {
    /** Items asked for per page. */
    public static final int PAGE_SIZE = 20;

    // The listener names callers use; any of them may be registered with any register method.
    public interface OnQueryFinishListener extends DataObserver {
    }

    public interface OnQueryFinishedListener extends DataObserver {
    }

    public interface OnLoadFinishedListener extends DataObserver {
    }

    public interface LoadListener extends DataObserver {
    }

    public interface OnLoadedListener extends DataObserver {
    }

    public interface OnDataLoadedListener extends DataObserver {
    }

    public interface OnListUpdateListener extends DataObserver {
    }

    public interface OnClearListener extends DataObserver {
    }

    protected final ArrayList<T> items = new ArrayList<>();

    private JsonTask queryTask;
    private boolean more = true;
    private boolean loadingMore;
    private long nextOffset;
    /** The observer setLoadListener installed, replaced by the next call. */
    private DataObserver loadListener;

    protected abstract String getQueryUrl();

    protected NetworkClient getNetworkClient() {
        return NetworkClient.getInstanceOrThrow();
    }

    // ---- queries

    public void refresh() {
        query(false);
    }

    /**
     * Does nothing while a query runs or when the last page said there is no more.
     */
    public void queryMore() {
        if (null != queryTask || !more) {
            return;
        }
        query(true);
    }

    public void load() {
        refresh();
    }

    public void reload() {
        refresh();
    }

    public void startQuery() {
        refresh();
    }

    public boolean hasMore() {
        return more;
    }

    /** True while a queryMore runs, including while its page is being read. */
    public boolean isLoadingMore() {
        return loadingMore;
    }

    public boolean isQuerying() {
        return null != queryTask;
    }

    /** The running query's answer is dropped and its observers hear nothing. */
    public void cancelQuery() {
        if (null != queryTask) {
            queryTask.cancel();
            queryTask = null;
        }
        loadingMore = false;
    }

    public void cancel() {
        cancelQuery();
    }

    /** Cancels the running query and lets go of every observer: the list is done with. */
    public void release() {
        cancelQuery();
        observers.clear();
    }

    private void query(final boolean append) {
        cancelQuery();
        loadingMore = append;
        JSONObject body = new JSONObject();
        try {
            body.put("offset", append ? nextOffset : 0);
            body.put("limit", PAGE_SIZE);
        } catch (JSONException e) {
            // put only throws for non-finite doubles.
            throw new IllegalStateException(e);
        }
        fillQueryBody(body);
        queryTask = new JsonTask(getQueryUrl(), getNetworkClient(), body, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                queryTask = null;
                onQueryDone(task.result, append);
            }
        });
        queryTask.start();
    }

    private void onQueryDone(NetworkClient.HttpResponse response, boolean append) {
        if (response.success) {
            JSONObject page = response.data.optJSONObject("ent");
            handleQueryResult(null == page ? new JSONObject() : page);
            loadingMore = false;
            notifyListUpdate();
            notifyQueryFinish(true, append, null);
        } else {
            loadingMore = false;
            handleMessage(response.getErrorMsg());
            notifyQueryFinish(false, append, response.getErrorMsg());
        }
    }

    /** Observers hear whether the query was a refresh (the first page), not a later page. */
    private void notifyQueryFinish(boolean success, boolean append, String msg) {
        for (DataObserver observer : observers) {
            observer.onQueryFinish(success, !append, msg);
        }
    }

    // ---- request body hooks

    protected void fillQueryBody(JSONObject body) {
        fillParams(body);
    }

    protected void fillParams(JSONObject body) {
        fillQueryParams(body);
    }

    protected void fillQueryParams(JSONObject body) {
        fillRequestParams(body);
    }

    protected void fillRequestParams(JSONObject body) {
        fillJsonParams(body);
    }

    protected void fillJsonParams(JSONObject body) {
        putParams(body);
    }

    protected void putParams(JSONObject body) {
        saveJson(body);
    }

    protected void saveJson(JSONObject body) {
        fillCommonParams(body);
    }

    /** The client's common params (token and the like). */
    protected void fillCommonParams(JSONObject body) {
        getNetworkClient().addCommonParams(body);
    }

    // ---- page hooks

    /**
     * Reads one page into the list; subclasses also call it with a page kept in a cache.
     */
    protected void handleQueryResult(JSONObject page) {
        parseResponse(page);
    }

    protected void parseResponse(JSONObject page) {
        onQueryResult(page);
    }

    protected void onQueryResult(JSONObject page) {
        onResult(page);
    }

    protected void onResult(JSONObject page) {
        handleQuerySuccess(page);
    }

    protected void handleQuerySuccess(JSONObject page) {
        restoreJson(page);
    }

    protected void restoreJson(JSONObject page) {
        if (!isLoadingMore()) {
            items.clear();
        }
        parseExtra(page);
        JSONArray array = page.optJSONArray("items");
        for (int i = 0, n = null == array ? 0 : array.length(); i < n; ++i) {
            JSONObject element = array.optJSONObject(i);
            if (null == element) {
                continue;
            }
            @SuppressWarnings("unchecked")
            T item = (T) parseItem(element);
            if (null != item && !shouldIgnoreItem(item)) {
                items.add(item);
            }
        }
        more = page.optBoolean("more");
        nextOffset = page.optLong("offset", (isLoadingMore() ? nextOffset : 0) + (null == array ? 0 : array.length()));
    }

    /**
     * The page's data beside its items, read before them. Each of the names below runs in turn;
     * a subclass overrides the one it uses.
     */
    protected void parseExtra(JSONObject page) {
        parseExtraData(page);
        parseExtras(page);
        parseExtraInfo(page);
        parseRelatedData(page);
        parseInfo(page);
        parseOwner(page);
        handleQuerySuccResult(page);
    }

    // Extra-data hooks for subclasses (called by parseExtra); nothing to read by default.

    protected void parseExtraData(JSONObject page) {
    }

    protected void parseExtras(JSONObject page) {
    }

    protected void parseExtraInfo(JSONObject page) {
    }

    protected void parseRelatedData(JSONObject page) {
    }

    protected void parseInfo(JSONObject page) {
    }

    protected void parseOwner(JSONObject page) {
    }

    protected void handleQuerySuccResult(JSONObject page) {
    }

    protected Object parseItem(JSONObject element) {
        return parseListItem(element);
    }

    protected Object parseListItem(JSONObject element) {
        return parse(element);
    }

    protected Object parse(JSONObject element) {
        return parseElement(element);
    }

    protected Object parseElement(JSONObject element) {
        return parseObject(element);
    }

    protected Object parseObject(JSONObject element) {
        return createItem(element);
    }

    protected Object createItem(JSONObject element) {
        return parseResult(element);
    }

    /** Without a parser in the subclass the items are the JSON objects themselves. */
    protected Object parseResult(JSONObject element) {
        return element;
    }

    protected boolean shouldIgnoreItem(T item) {
        return false;
    }

    /** A failed query's message. */
    protected void handleMessage(String error) {
        showError(error);
    }

    protected void showError(String error) {
        Logger.warn("query failed: " + error);
    }

    // ---- items

    @Override
    public int getCount() {
        return getItemCount();
    }

    public int getItemCount() {
        return itemCount();
    }

    public int itemCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Object getItemAt(int position) {
        return itemAt(position);
    }

    /**
     * Null for a slot past the loaded items: lists that count a placeholder card after them
     * (VipTopicListRequest.itemCount) have their adapter ask for that slot's item too.
     */
    public T itemAt(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    /**
     * Cancels the running query, empties the list and starts paging over; observers hear
     * onDataChanged and onListClear.
     */
    public void clear() {
        cancelQuery();
        items.clear();
        more = true;
        nextOffset = 0;
        notifyListUpdate();
        for (DataObserver observer : observers) {
            observer.onListClear();
        }
    }

    /**
     * Empties the list and loads the first page again (the talent-show screens reload with it,
     * their data-loaded listeners waiting for the answer).
     */
    public void reset() {
        clear();
        refresh();
    }

    public void clearItems() {
        clear();
    }

    public int size() {
        return itemCount();
    }

    /** Puts an item (one just created here, a comment for example) at the top of the list. */
    public void addItem(T item) {
        items.add(0, item);
        notifyListUpdate();
    }

    public void removeItem(T item) {
        items.remove(item);
        notifyListUpdate();
    }

    // ---- listeners, under the names callers use

    public void registerOnQueryFinishListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void unregisterOnQueryFinishListener(DataObserver listener) {
        unregisterObserver(listener);
    }

    public void registerOnQueryFinishedListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void registerOnLoadFinishedListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void registerOnLoadListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void addLoadListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void setLoadListener(DataObserver listener) {
        if (null != loadListener) {
            unregisterObserver(loadListener);
        }
        loadListener = listener;
        if (null != listener) {
            registerObserver(listener);
        }
    }

    public void registerOnLoadedListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void addOnLoadedListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void registerOnDataLoadedListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void registerOnListUpdateListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void registerOnClearListener(DataObserver listener) {
        registerObserver(listener);
    }

    public void unregisterOnClearListener(DataObserver listener) {
        unregisterObserver(listener);
    }
}
