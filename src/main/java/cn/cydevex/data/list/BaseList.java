package cn.cydevex.data.list;

/**
 * Another name for QueryList, as some callers spell it (its listener types are QueryList's).
 */
public abstract class BaseList<T> extends QueryList<T> {
}
