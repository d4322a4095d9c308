/*
 * Connects the confirm and cancel views of a ReadingVipGuideDlg to its click method, and unbind
 * removes those listeners. Both views route to the same method, which tells them apart by id.
 * Clicks go through DebouncingOnClickListener, so a second tap arriving in the same burst is
 * dropped.
 */
package com.alvevel.reading.product.ui.pages;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

import com.alvevel.reading.R;

public class ReadingVipGuideDlg_ViewBinding<T extends ReadingVipGuideDlg> implements Unbinder {
    protected T target;

    private View confirmView;

    private View cancelView;

    @UiThread
    public ReadingVipGuideDlg_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout lacks the id, naming the target method in the
        // message.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.text_confirm, "method 'click'");
        confirmView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View v) {
                target.click(v);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.text_cancel, "method 'click'");
        cancelView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View v) {
                target.click(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second unbind throws, because target is already null after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        confirmView.setOnClickListener(null);
        confirmView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;

        // Clearing the target lets the dialog be released and marks the binding as used.
        target = null;
    }
}
