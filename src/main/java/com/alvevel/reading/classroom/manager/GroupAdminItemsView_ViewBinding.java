/*
 * Wires GroupAdminItemsView's five view fields by id from a source view and clears them again. The
 * constructor uses findRequiredViewAsType, which fails when an id is absent or has the wrong type.
 * unbind nulls each field and then the stored target, so a second unbind throws
 * IllegalStateException.
 */
package com.alvevel.reading.classroom.manager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class GroupAdminItemsView_ViewBinding<T extends GroupAdminItemsView> implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the binding as cleared.
     */
    protected T target;

    @UiThread
    public GroupAdminItemsView_ViewBinding(T target, View source) {
        this.target = target;

        target.textSetting = Utils.findRequiredViewAsType(source, R.id.text_setting, "field 'textSetting'", TextView.class);
        target.imgAvator1 = Utils.findRequiredViewAsType(source, R.id.img_avator1, "field 'imgAvator1'", ImageView.class);
        target.imgAvator2 = Utils.findRequiredViewAsType(source, R.id.img_avator2, "field 'imgAvator2'", ImageView.class);
        target.imgAvator3 = Utils.findRequiredViewAsType(source, R.id.img_avator3, "field 'imgAvator3'", ImageView.class);
        target.textCount = Utils.findRequiredViewAsType(source, R.id.text_count, "field 'textCount'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textSetting = null;
        target.imgAvator1 = null;
        target.imgAvator2 = null;
        target.imgAvator3 = null;
        target.textCount = null;

        // Cleared last, so the null check at the top of unbind catches repeated calls.
        this.target = null;
    }
}
