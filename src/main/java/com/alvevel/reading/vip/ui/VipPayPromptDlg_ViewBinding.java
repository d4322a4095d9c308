/*
 * Binds VipPayPromptDlg's decoration field and its onCancel and onConfirm methods to views found
 * under source, and unbind reverses this. The dialog's package-private members are reached
 * directly because both classes share a package.
 */
package com.alvevel.reading.vip.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class VipPayPromptDlg_ViewBinding<T extends VipPayPromptDlg> implements Unbinder {
  protected T target;

  private View cancelView;

  private View bodyView;

  @UiThread
  public VipPayPromptDlg_ViewBinding(final T target, View source) {
    this.target = target;

    // These lookups throw if the id is absent, naming the field or method from the quoted text.
    target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
    cancelView = Utils.findRequiredView(source, R.id.tvCancel, "method 'onCancel'");
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick.
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancel();
      }
    });
    bodyView = Utils.findRequiredView(source, R.id.vg_body, "method 'onConfirm'");
    bodyView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onConfirm();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one nulls target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgDecoration = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    bodyView.setOnClickListener(null);
    bodyView = null;

    this.target = null;
  }
}
