/*
 * Wires ParentControlCloseDlg's fields and handlers to its inflated views. It finds the four
 * required views and sends text changes from the code and phone fields to onTextChange. Clicks on
 * the get-code and confirm buttons go to getCode and checkCode. unbind undoes each of these
 * wirings and nulls the dialog's fields; it can run once, and a second call throws
 * IllegalStateException.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class ParentControlCloseDlg_ViewBinding<T extends ParentControlCloseDlg> implements Unbinder {
    protected T target;

    /**
     * Views are kept apart from the target's fields so unbind can still detach listeners after
     * those fields are nulled.
     */
    private View textCodeView;
    private TextWatcher textCodeTextWatcher;
    private View getCodeView;
    private View confirmView;

    @UiThread
    public ParentControlCloseDlg_ViewBinding(final T target, View source) {
        this.target = target;
        target.textPhone = Utils.findRequiredViewAsType(source, R.id.text_phone, "field 'textPhone'", EditText.class);
        View view;
        // findRequiredView fails with the given description if the id is missing, so the layout
        // must contain all four ids.
        view = Utils.findRequiredView(source, R.id.text_code, "field 'textCode' and method 'onTextChange'");
        target.textCode = Utils.castView(view, R.id.text_code, "field 'textCode'", EditText.class);
        textCodeView = view;
        // Both text_code and text_phone get this watcher, so onTextChange runs after code edits and
        // after phone edits.
        textCodeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after the text is updated, so onTextChange reads the new field contents.
            @Override
            public void afterTextChanged(Editable editable) {
                target.onTextChange();
            }
        };
        ((TextView) view).addTextChangedListener(textCodeTextWatcher);
        target.textPhone.addTextChangedListener(textCodeTextWatcher);
        view = Utils.findRequiredView(source, R.id.text_get_code, "field 'textGetCode' and method 'getCode'");
        target.textGetCode = Utils.castView(view, R.id.text_get_code, "field 'textGetCode'", TextView.class);
        getCodeView = view;
        // Clicks go through DebouncingOnClickListener, which drops a quick repeat click instead of
        // calling getCode again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.getCode();
            }
        });
        view = Utils.findRequiredView(source, R.id.text_confirm, "field 'textConfirm' and method 'checkCode'");
        target.textConfirm = Utils.castView(view, R.id.text_confirm, "field 'textConfirm'", TextView.class);
        confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.checkCode();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The watcher was added to both fields, so it is removed from textPhone here and from
        // textCodeView below.
        target.textPhone.removeTextChangedListener(textCodeTextWatcher);
        target.textPhone = null;
        target.textCode = null;
        target.textGetCode = null;
        target.textConfirm = null;

        ((TextView) textCodeView).removeTextChangedListener(textCodeTextWatcher);
        textCodeTextWatcher = null;
        textCodeView = null;

        // Clearing the click listeners keeps later clicks from reaching a dialog whose fields are
        // now null.
        getCodeView.setOnClickListener(null);
        getCodeView = null;
        confirmView.setOnClickListener(null);
        confirmView = null;

        this.target = null;
    }
}
