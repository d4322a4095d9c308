/*
 * Connects HomeMessageHead's three view fields to the children with matching ids in a source view,
 * and clears them again on unbind; ButterKnife.bind in HomeMessageHead uses it.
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

public class HomeMessageHead_ViewBinding<T extends HomeMessageHead> implements Unbinder {
    protected T target;

    @UiThread
    public HomeMessageHead_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so the layout must
        // contain all three.
        target.imgIcon = Utils.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
        target.tvScholarNotice = Utils.findRequiredViewAsType(source, R.id.tvScholarNotice, "field 'tvScholarNotice'", TextView.class);
        // The id is spelled differently from the field it fills.
        target.tvFetchScholarNotice = Utils.findRequiredViewAsType(source, R.id.tvFetchSchorlarShip, "field 'tvFetchScholarNotice'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgIcon = null;
        target.tvScholarNotice = null;
        target.tvFetchScholarNotice = null;

        this.target = null;
    }
}
