/*
 * Looks up the eight child views of MyClassListItem by id and assigns them to its fields; unbind
 * sets all of them back to null. No click listeners are attached here: vgStatus is bound as a
 * plain View, and MyClassListItem sets or clears its listener itself. A second unbind call throws
 * IllegalStateException, because target has already been nulled.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alvevel.reading.R;

public class MyClassListItem_ViewBinding<T extends MyClassListItem> implements Unbinder {
    protected T target;

    @UiThread
    public MyClassListItem_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is missing or the view is not of the given
        // class; the string names the field in that error.
        target.imgAvator = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
        target.textTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.textNumber = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_number, "field 'textNumber'", TextView.class);
        target.textDesc = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
        target.textHomeworkStatus = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_homework_status, "field 'textHomeworkStatus'", TextView.class);
        target.textFinishStatus = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_finish_status, "field 'textFinishStatus'", TextView.class);
        target.imgV = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.img_v, "field 'imgV'", ImageView.class);
        // vgStatus needs no cast, so the untyped lookup is used.
        target.vgStatus = butterknife.internal.Utils.findRequiredView(source, R.id.vgStatus, "field 'vgStatus'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgAvator = null;
        target.textTitle = null;
        target.textNumber = null;
        target.textDesc = null;
        target.textHomeworkStatus = null;
        target.textFinishStatus = null;
        target.imgV = null;
        target.vgStatus = null;

        this.target = null;
    }
}
