/*
 * Fills the five view fields of ClassAuthListAdapter.ViewHolder from a row view and clears them
 * again on unbind, which ties the holder to the ids in the row layout. Each typed lookup throws,
 * naming the field, if its id is absent or the view has the wrong class.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class ClassAuthListAdapter$ViewHolder_ViewBinding<T extends ClassAuthListAdapter.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public ClassAuthListAdapter$ViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.textNumber = Utils.findRequiredViewAsType(source, R.id.text_number, "field 'textNumber'", TextView.class);
        target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
        // viewSelect is looked up without a type check because the holder declares it as a plain
        // View.
        target.viewSelect = Utils.findRequiredView(source, R.id.view_select, "field 'viewSelect'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Calling unbind twice throws, because target is already null after the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgAvator = null;
        target.textTitle = null;
        target.textNumber = null;
        target.textDesc = null;
        target.viewSelect = null;

        this.target = null;
    }

}
