package cn.cydevex.data.list;

/**
 * Another name for DataSource.DataObserver, as some callers spell it.
 */
public interface DataSourceObserver extends DataSource.DataObserver {
    interface OnDataLoadedListener extends DataSource.DataObserver {
    }
}
