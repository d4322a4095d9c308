/*
 * Connects EnterClassListHead's two image fields to their layout views and routes each view's
 * clicks to the matching method; unbind undoes both. The constructor keeps each view in a field of
 * its own so that unbind can clear its click listener. unbind may run only once, since a second
 * call finds target null and throws.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.alvevel.reading.R;

public class EnterClassListHead_ViewBinding<T extends EnterClassListHead> implements Unbinder {
    protected T target;

    private View viewImgInvite;

    private View viewImgSearch;

    @UiThread
    public EnterClassListHead_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails when the id is missing from the layout; the string names the
        // field and method for that error message.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.img_invite, "field 'imgInvite' and method 'gotoInvite'");
        target.imgInvite = butterknife.internal.Utils.castView(view, R.id.img_invite, "field 'imgInvite'", ImageView.class);
        viewImgInvite = view;
        // The debouncing listener ignores rapid repeat taps, so a double tap calls gotoInvite
        // once.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.gotoInvite();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.img_search, "field 'imgSearch' and method 'gotoSearch'");
        target.imgSearch = butterknife.internal.Utils.castView(view, R.id.img_search, "field 'imgSearch'", ImageView.class);
        viewImgSearch = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.gotoSearch();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgInvite = null;
        target.imgSearch = null;

        // Removing the listeners drops the anonymous classes' hold on target along with the field
        // references.
        viewImgInvite.setOnClickListener(null);
        viewImgInvite = null;

        viewImgSearch.setOnClickListener(null);
        viewImgSearch = null;

        this.target = null;
    }
}
