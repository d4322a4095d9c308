package cn.cydevex.data.list;

/**
 * Another name for QueryList, as some callers spell it (its listener types are QueryList's).
 * LoadListener is named here too, for Kotlin callers, which do not reach a superclass's nested
 * types through a subclass.
 */
public abstract class DataLoader<T> extends QueryList<T> {
    public interface LoadListener extends QueryList.LoadListener {
    }
}
