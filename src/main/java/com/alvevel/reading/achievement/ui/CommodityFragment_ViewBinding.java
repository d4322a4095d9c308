/*
 * Binds and releases the grid view of a CommodityFragment. The constructor looks up the grid by id
 * in the inflated view and assigns it to the fragment's field. unbind() clears that field, and a
 * second unbind() throws because target is already null.
 */
package com.alvevel.reading.achievement.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryGridView;

import com.alvevel.reading.R;

public class CommodityFragment_ViewBinding<T extends CommodityFragment> implements Unbinder {
    protected T target;

    @UiThread
    public CommodityFragment_ViewBinding(T target, View source) {
        this.target = target;
        // ButterKnife's findRequiredViewAsType throws if the id is absent or the view is not a
        // QueryGridView.
        target.gvCommodity = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_innerscrollview,
                "field 'gvCommodity'", QueryGridView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.gvCommodity = null;

        this.target = null;
    }
}
