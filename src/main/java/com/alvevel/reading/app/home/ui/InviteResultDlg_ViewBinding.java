/*
 * Fills InviteResultDlg's four view fields from the children of a source view by id, and nulls
 * them on unbind.
 */
package com.alvevel.reading.app.home.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class InviteResultDlg_ViewBinding<T extends InviteResultDlg> implements Unbinder {
    protected T target;

    @UiThread
    public InviteResultDlg_ViewBinding(T target, View source) {
        this.target = target;

        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.textConfirm = Utils.findRequiredViewAsType(source, R.id.text_confirm, "field 'textConfirm'", TextView.class);
        target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
        // vgBody is only found, not type-checked, since the field is a plain View; like the
        // lookups above it throws when the id is missing.
        target.vgBody = Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, since target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textTitle = null;
        target.textConfirm = null;
        target.imgDecoration = null;
        target.vgBody = null;

        this.target = null;
    }
}
