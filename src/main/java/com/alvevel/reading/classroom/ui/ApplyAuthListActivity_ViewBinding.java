/*
 * Sets ApplyAuthListActivity's list and button fields from a source view and sends clicks on the
 * vgButton container to the activity's confirm method; unbind undoes both. If a required view is
 * missing from the layout, the lookup throws an exception that names the field or method.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.reading.R;

public class ApplyAuthListActivity_ViewBinding<T extends ApplyAuthListActivity> implements Unbinder {
    protected T target;

    private View confirmView;

    @UiThread
    public ApplyAuthListActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.qvList = Utils.findRequiredViewAsType(source, R.id.qv_list, "field 'qvList'", QueryListView.class);
        target.tvButton = Utils.findRequiredViewAsType(source, R.id.tvButton, "field 'tvButton'", TextView.class);

        confirmView = Utils.findRequiredView(source, R.id.vgButton, "method 'confirm'");

        // The debouncing listener suppresses rapid repeat clicks, so one tap runs confirm only
        // once.
        confirmView.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                target.confirm();
            }

        });

    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first call has already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.qvList = null;
        target.tvButton = null;

        // The click listener is removed before the reference is dropped, so the view no longer
        // calls into the activity.
        confirmView.setOnClickListener(null);

        confirmView = null;

        this.target = null;
    }

}
