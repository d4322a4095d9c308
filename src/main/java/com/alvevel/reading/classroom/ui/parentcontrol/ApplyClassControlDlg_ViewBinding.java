/*
 * Connects the dialog's password input and confirm text to the views with matching ids in the
 * inflated layout. Confirm clicks go through ButterKnife's debouncing listener to onConfirm.
 * unbind clears the references and the listener and may run only once.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class ApplyClassControlDlg_ViewBinding<T extends ApplyClassControlDlg> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener it set.
   */
  private View confirmView;

  @UiThread
  public ApplyClassControlDlg_ViewBinding(final T target, View source) {
    this.target = target;

    target.passwordInputView = Utils.findRequiredViewAsType(source, R.id.vg_password, "field 'passwordInputView'", PasswordInputView.class);
    // If the id is missing, this throws, naming the field and method that need it.
    confirmView = Utils.findRequiredView(source, R.id.text_confirm, "field 'textConfirm' and method 'onConfirm'");
    target.textConfirm = Utils.castView(confirmView, R.id.text_confirm, "field 'textConfirm'", TextView.class);
    confirmView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Because the first unbind nulls target, a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.passwordInputView = null;
    target.textConfirm = null;

    confirmView.setOnClickListener(null);
    confirmView = null;

    this.target = null;
  }
}
