package cn.cydevex.data.list;

/**
 * Another name for QueryList, as some callers spell it. OnLoadedListener is named here too, for
 * Kotlin callers, which do not reach a superclass's nested types through a subclass.
 */
public abstract class PagedDataSource<T> extends QueryList<T> {
    public interface OnLoadedListener extends QueryList.OnLoadedListener {
    }
}
