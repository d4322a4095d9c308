/*
 * Binds PhoneInviteTeacherActivity's five view fields and attaches click listeners to text_confirm
 * and text_invite, which call confirm and invite. Those two views are kept only in this binding,
 * not in the activity, so that unbind can clear their listeners. unbind nulls the fields and
 * listeners, and a second call throws IllegalStateException.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alvevel.reading.R;

public class PhoneInviteTeacherActivity_ViewBinding<T extends PhoneInviteTeacherActivity> implements Unbinder {
    protected T target;

    private View viewTextConfirm;

    private View viewTextInvite;

    @UiThread
    public PhoneInviteTeacherActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.imgBanner = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.img_banner, "field 'imgBanner'", ImageView.class);
        // The layout must hold a PlayVoiceView under img_voice, or the typed lookup fails at bind
        // time.
        target.imgVoice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.img_voice, "field 'imgVoice'", PlayVoiceView.class);
        target.textInput = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_input, "field 'textInput'", TextView.class);
        target.textHint = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_hint, "field 'textHint'", TextView.class);
        // vgBody is used only for scrolling, so it stays an untyped View.
        target.vgBody = butterknife.internal.Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody'");

        View view;
        // Only a click method needs this view, so the description string names the method and no
        // field.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.text_confirm, "method 'confirm'");
        viewTextConfirm = view;
        // Debouncing drops rapid repeat taps, so a double tap starts a single phone lookup.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.confirm();
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.text_invite, "method 'invite'");
        viewTextInvite = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.invite();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imgBanner = null;
        target.imgVoice = null;
        target.textInput = null;
        target.textHint = null;
        target.vgBody = null;

        // Clearing the listeners stops the views from keeping the activity reachable through the
        // anonymous listener classes.
        viewTextConfirm.setOnClickListener(null);
        viewTextConfirm = null;

        viewTextInvite.setOnClickListener(null);
        viewTextInvite = null;

        this.target = null;
    }
}
