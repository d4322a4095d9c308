/*
 * Binds SettingClassManagerActivity's background image, decoration image and grid by id; each
 * lookup fails if the view is missing or of another type. unbind nulls those fields and then the
 * target, so calling it twice throws IllegalStateException.
 */
package com.alvevel.reading.classroom.manager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class SettingClassManagerActivity_ViewBinding<T extends SettingClassManagerActivity> implements Unbinder {
    protected T target;

    @UiThread
    public SettingClassManagerActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
        target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
        target.gridview = Utils.findRequiredViewAsType(source, R.id.gridview, "field 'gridview'", GridView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgBg = null;
        target.imgDecoration = null;
        target.gridview = null;

        this.target = null;
    }
}
