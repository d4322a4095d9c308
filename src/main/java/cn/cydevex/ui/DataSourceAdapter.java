/*
 * Adapts a DataSource to an Android list adapter. Counts and items come straight from the source,
 * and the source's change callback both refreshes the list and fans out to observers added through
 * addDataObserver. Subclasses supply the row views, and release frees the collected Releasable
 * views and unregisters the adapter.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.data.list.DataSource;

import java.util.HashSet;

public abstract class DataSourceAdapter<T> extends BaseAdapter
        implements DataSource.DataObserver, Releasable {

    /**
     * These labels are only stored here for subclasses; nothing in this class reads them.
     */
    protected String firstLabel = "";
    protected String secondLabel = "";

    protected Context context;
    protected DataSource<? extends T> dataSource;
    private HashSet<Releasable> recyclableViews = new HashSet<>();
    private final HashSet<DataSource.DataObserver> dataObservers = new HashSet<>();

    public DataSourceAdapter(Context context, DataSource<? extends T> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        // The adapter registers itself at construction, so release must be called to unregister
        // it.
        this.dataSource.registerObserver(this);
    }

    public void setLabels(String one, String two){
        firstLabel=one;
        secondLabel=two;
    }

    @Override
    public int getCount() {
        return dataSource.count();
    }

    @Override
    public Object getItem(int i) {
        return dataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View re = createView(i, view, viewGroup);
        // Releasable views are collected so release can free them; the set keeps one entry per
        // view even when a reused convertView comes back.
        if (re instanceof Releasable) {
            recyclableViews.add((Releasable) re);
        }
        return re;
    }

    @Override
    public void release() {
        for (Releasable v : recyclableViews) {
            v.release();
        }
        recyclableViews.clear();
        dataSource.unregisterObserver(this);
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
        // The list is refreshed first, then each added observer is told, in no fixed order.
        notifyObservers();
    }

    private void notifyObservers(){
        for(DataSource.DataObserver observer: dataObservers){
            observer.onDataChanged();
        }
    }

    public void addDataObserver(DataSource.DataObserver observer){
        dataObservers.add(observer);
    }

    public void removeDataObserver(DataSource.DataObserver observer){
        dataObservers.remove(observer);
    }

    protected abstract View createView(int position, View convertView, ViewGroup parent);
}
