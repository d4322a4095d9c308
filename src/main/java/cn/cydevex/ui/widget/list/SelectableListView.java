package cn.cydevex.ui.widget.list;

/**
 * A list or grid that can be scrolled to show a given position.
 */
public interface SelectableListView {
    void setSelection(int position);
}
