/*
 * ButterKnife binding that sets DifficultyListAdapter.ViewHolder's textName from the row view and
 * sets it back to null on unbind.
 */
package com.alvevel.reading.level;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class DifficultyListAdapter$ViewHolder_ViewBinding<T extends DifficultyListAdapter.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public DifficultyListAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // This throws if text_name is missing or is not a SelectRoundTextView.
        target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", SelectRoundTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A repeated unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textName = null;

        this.target = null;
    }
}
