/*
 * Butter Knife binding for NoticeView. The constructor finds text_msg and img_bg in the source
 * view and stores them in the target's fields, and unbind clears those fields again.
 */
package com.alvevel.ui.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class NoticeView_ViewBinding<T extends NoticeView> implements Unbinder {
    protected T target;

    @UiThread
    public NoticeView_ViewBinding(T target, View source) {
        this.target = target;

        // Both views are required: findRequiredViewAsType throws if either is missing or of
        // another type.
        target.textMsg = Utils.findRequiredViewAsType(source, R.id.text_msg, "field 'textMsg'", TextView.class);
        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    }

    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            target.textMsg = null;
            target.imgBg = null;
            this.target = null;
        }
    }
}
