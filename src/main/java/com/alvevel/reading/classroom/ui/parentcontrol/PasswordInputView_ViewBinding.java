/*
 * Connects PasswordInputView to its layout. edit is bound with its Done action sent to onConfirm
 * and its text changes sent to onEdit. text_1 to text_4 are collected into mShowTextviews in that
 * order. unbind removes both listeners from edit and nulls the view's fields, and throws
 * IllegalStateException if called again.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class PasswordInputView_ViewBinding<T extends PasswordInputView> implements Unbinder {
    protected T target;

    private View editView;
    private TextWatcher editTextWatcher;

    @UiThread
    public PasswordInputView_ViewBinding(final T target, View source) {
        this.target = target;
        View view;
        view = Utils.findRequiredView(source, R.id.edit, "field 'edit', method 'onConfirm', and method 'onEdit'");
        target.edit = Utils.castView(view, R.id.edit, "field 'edit'", EditText.class);
        this.editView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                return target.onConfirm(view, i, keyEvent);
            }
        });
        editTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Forwards onTextChanged rather than afterTextChanged, passing start, before and count
            // through; onEdit reads only the new text.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                target.onEdit(charSequence, i, i1, i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        ((TextView) view).addTextChangedListener(editTextWatcher);
        // List order matters: onEdit indexes this list by digit position, so text_1 shows the
        // first digit.
        target.mShowTextviews = Utils.listOf(new TextView[] { Utils.findRequiredViewAsType(source, R.id.text_1, "field 'mShowTextviews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_2, "field 'mShowTextviews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_3, "field 'mShowTextviews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.text_4, "field 'mShowTextviews'", TextView.class) });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Fields are nulled first; editView still holds the EditText, so its listeners can be
        // removed below.
        target.edit = null;
        target.mShowTextviews = null;

        ((TextView) editView).setOnEditorActionListener(null);

        ((TextView) editView).removeTextChangedListener(editTextWatcher);
        editTextWatcher = null;
        editView = null;
        this.target = null;
    }
}
