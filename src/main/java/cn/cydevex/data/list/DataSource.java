package cn.cydevex.data.list;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Items an adapter shows, with observers told when they change.
 */
public abstract class DataSource<T> {

    /**
     * Hears a source. onDataChanged: the items changed. The query callbacks (see QueryList) come
     * after each query with (success, isRefresh: it was the first page, not queryMore, msg: the
     * error text on failure);
     * onQueryFinish, onQueryFinished, onLoadFinish, onLoadFinished, onLoaded, onDataLoaded,
     * onListLoaded, onDataChanged(b, b, s) and onListUpdate(b, b, s) are the same callback under
     * the names observers use: each passes on to the next, so an observer gets it under the first
     * name it implements. onListUpdate() and onListRefreshed() are likewise other names for onDataChanged().
     */
    public interface DataObserver {
        default void onDataChanged() {
            onListUpdate();
        }

        default void onListUpdate() {
            onListRefreshed();
        }

        /** Nothing to do for an observer that does not listen for changes. */
        default void onListRefreshed() {
        }

        default void onQueryFinish(boolean success, boolean isRefresh, String msg) {
            onQueryFinished(success, isRefresh, msg);
        }

        default void onQueryFinished(boolean success, boolean isRefresh, String msg) {
            onLoadFinish(success, isRefresh, msg);
        }

        default void onLoadFinish(boolean success, boolean isRefresh, String msg) {
            onLoadFinished(success, isRefresh, msg);
        }

        default void onLoadFinished(boolean success, boolean isRefresh, String msg) {
            onLoaded(success, isRefresh, msg);
        }

        default void onLoaded(boolean success, boolean isRefresh, String msg) {
            onDataLoaded(success, isRefresh, msg);
        }

        default void onDataLoaded(boolean success, boolean isRefresh, String msg) {
            onListLoaded(success, isRefresh, msg);
        }

        default void onListLoaded(boolean success, boolean isRefresh, String msg) {
            onDataChanged(success, isRefresh, msg);
        }

        default void onDataChanged(boolean success, boolean isRefresh, String msg) {
            onListUpdate(success, isRefresh, msg);
        }

        /** Nothing to do for an observer that does not listen for query results. */
        default void onListUpdate(boolean success, boolean isRefresh, String msg) {
        }

        /** The source was emptied by clear(); nothing to do for an observer that does not care. */
        default void onListClear() {
        }
    }

    protected final CopyOnWriteArraySet<DataObserver> observers = new CopyOnWriteArraySet<>();

    public abstract int getCount();

    public abstract Object getItem(int position);

    public int count() {
        return getCount();
    }

    @SuppressWarnings("unchecked")
    public T get(int position) {
        return (T) getItem(position);
    }

    public T itemAt(int position) {
        return get(position);
    }

    public int itemCount() {
        return count();
    }

    public void registerObserver(DataObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    public void addDataObserver(DataObserver observer) {
        registerObserver(observer);
    }

    public void removeDataObserver(DataObserver observer) {
        unregisterObserver(observer);
    }

    // Other names callers use for registering and unregistering.

    public void addObserver(DataObserver observer) {
        registerObserver(observer);
    }

    public void addListener(DataObserver observer) {
        registerObserver(observer);
    }

    public void removeListener(DataObserver observer) {
        unregisterObserver(observer);
    }

    public void registerListener(DataObserver observer) {
        registerObserver(observer);
    }

    public void unregisterListener(DataObserver observer) {
        unregisterObserver(observer);
    }

    public void notifyListUpdate() {
        for (DataObserver observer : observers) {
            observer.onDataChanged();
        }
    }

    public void notifyObservers() {
        notifyListUpdate();
    }

    protected void notifyDataChanged() {
        notifyListUpdate();
    }
}
