/*
 * ButterKnife binding for FreshGuideDlg. Its constructor fills imgBg, textGuide and textConfirm
 * from the inflated view, and unbind sets them back to null. setup uses these fields, so binding
 * must be done before setup runs.
 */
package com.alvevel.reading.level;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class FreshGuideDlg_ViewBinding<T extends FreshGuideDlg> implements Unbinder {
    protected T target;

    @UiThread
    public FreshGuideDlg_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has the wrong type.
        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
        target.textGuide = Utils.findRequiredViewAsType(source, R.id.text_guide, "field 'textGuide'", TextView.class);
        target.textConfirm = Utils.findRequiredViewAsType(source, R.id.text_confirm, "field 'textConfirm'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgBg = null;
        target.textGuide = null;
        target.textConfirm = null;

        this.target = null;
    }
}
