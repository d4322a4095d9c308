/*
 * Assigns the activity's password input from the view with id vg_password, throwing at
 * construction if it is missing. unbind clears that reference.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class OpenParentControlActivity_ViewBinding<T extends OpenParentControlActivity> implements Unbinder {
  protected T target;

  @UiThread
  public OpenParentControlActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.passwordInputView = Utils.findRequiredViewAsType(source, R.id.vg_password, "field 'passwordInputView'", PasswordInputView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind nulls target, so a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.passwordInputView = null;

    this.target = null;
  }
}
