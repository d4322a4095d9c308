package cn.cydevex.ui;

/**
 * DataSourceAdapter.release calls this on each collected view.
 */
public interface Releasable {
    void release();
}
