/*
 * Fills the eight ClassListItemView fields from the view tree and clears them on unbind, in the
 * ButterKnife binding pattern. It adds no click listeners, so unbind only nulls fields. Each
 * lookup fails with an error naming the field when its id is missing or the view has the wrong
 * type.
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

public class ClassListItemView_ViewBinding<T extends ClassListItemView> implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means this binding is already spent.
     */
    protected T target;

    @UiThread
    public ClassListItemView_ViewBinding(T target, View source) {
        this.target = target;

        target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.textNumber = Utils.findRequiredViewAsType(source, R.id.text_number, "field 'textNumber'", TextView.class);
        target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
        target.textLiveness = Utils.findRequiredViewAsType(source, R.id.text_liveness, "field 'textLiveness'", TextView.class);
        target.imgV = Utils.findRequiredViewAsType(source, R.id.img_v, "field 'imgV'", ImageView.class);
        target.textRank = Utils.findRequiredViewAsType(source, R.id.text_rank, "field 'textRank'", TextView.class);
        target.textEnter = Utils.findRequiredViewAsType(source, R.id.text_enter, "field 'textEnter'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind twice throws rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgAvator = null;
        target.textTitle = null;
        target.textNumber = null;
        target.textDesc = null;
        target.textLiveness = null;
        target.imgV = null;
        target.textRank = null;
        target.textEnter = null;

        this.target = null;
    }
}
