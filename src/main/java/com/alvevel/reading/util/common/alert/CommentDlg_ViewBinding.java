/*
 * Wires the dialog's image view from a source view on construction and clears it on unbind;
 * binding fails if img_bg is missing or is not an ImageView.
 */
package com.alvevel.reading.util.common.alert;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class CommentDlg_ViewBinding<T extends CommentDlg> implements Unbinder {
    protected T target;

    @UiThread
    public CommentDlg_ViewBinding(T target, View source) {
        this.target = target;

        target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) {
            // A second unbind throws, since the target reference was already cleared.
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.imgBg = null;

        this.target = null;
    }
}
