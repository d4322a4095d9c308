/*
 * Connects VipRenewDlg's imgBg field to the img_bg view in the inflated layout and clears it again
 * on unbind.
 */
package com.alvevel.reading.app.home.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class VipRenewDlg_ViewBinding<T extends VipRenewDlg> implements Unbinder {
    protected T target;

    @UiThread
    public VipRenewDlg_ViewBinding(T target, View source) {
        this.target = target;

        // Throws if img_bg is missing or is not an ImageView, so the layout must contain it.
        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind fails here because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgBg = null;

        this.target = null;
    }
}
