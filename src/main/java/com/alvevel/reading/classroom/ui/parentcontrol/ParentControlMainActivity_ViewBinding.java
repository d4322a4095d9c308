/*
 * Connects ParentControlMainActivity to its layout: radio_switch is bound to radioSwitch with
 * clicks sent to onSwitch, and text_tips is bound to textTips. unbind clears both fields and the
 * click listener, and throws IllegalStateException if called again.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class ParentControlMainActivity_ViewBinding<T extends ParentControlMainActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove the click listener after target.radioSwitch has been nulled.
     */
    private View switchView;

    @UiThread
    public ParentControlMainActivity_ViewBinding(final T target, View source) {
        this.target = target;
        View view;
        view = Utils.findRequiredView(source, R.id.radio_switch, "field 'radioSwitch' and method 'onSwitch'");
        target.radioSwitch = Utils.castView(view, R.id.radio_switch, "field 'radioSwitch'", RadioButton.class);
        switchView = view;
        // Debounced, so a quick repeat tap is dropped instead of calling onSwitch again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSwitch();
            }
        });
        target.textTips = Utils.findRequiredViewAsType(source, R.id.text_tips, "field 'textTips'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.radioSwitch = null;
        target.textTips = null;

        switchView.setOnClickListener(null);
        switchView = null;

        this.target = null;
    }
}
