/*
 * Links LoginQrCodeActivity's imgCode and imgBg fields to their views in the layout and clears
 * both on unbind.
 */
package com.alvevel.reading.app.landing.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class LoginQrCodeActivity_ViewBinding<T extends LoginQrCodeActivity> implements Unbinder {
    protected T target;

    @UiThread
    public LoginQrCodeActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if its id is missing or the view is not an ImageView, so both views
        // must be in the layout.
        target.imgCode = Utils.findRequiredViewAsType(source, R.id.img_code, "field 'imgCode'", ImageView.class);
        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind fails here because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgCode = null;
        target.imgBg = null;

        this.target = null;
    }
}
