/*
 * Binds the qvRecommend list view of EnterClassListActivity by id and type in the ButterKnife
 * pattern, and clears it on unbind; a second unbind throws.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.reading.R;

public class EnterClassListActivity_ViewBinding<T extends EnterClassListActivity> implements Unbinder {
    protected T target;

    @UiThread
    public EnterClassListActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Throws with the field name when qv_recommend is missing or is not a QueryListView.
        target.qvRecommend = Utils.findRequiredViewAsType(source, R.id.qv_recommend, "field 'qvRecommend'", QueryListView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.qvRecommend = null;

        this.target = null;
    }
}
