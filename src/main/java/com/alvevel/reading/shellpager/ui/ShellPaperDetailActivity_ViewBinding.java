/*
 * Binds ShellPaperDetailActivity's list view by id into its queryList field, and clears that field
 * on unbind.
 */
package com.alvevel.reading.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.reading.R;

public class ShellPaperDetailActivity_ViewBinding<T extends ShellPaperDetailActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ShellPaperDetailActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.queryList = Utils.findRequiredViewAsType(source, R.id.list, "field 'queryList'", QueryListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared, so a second unbind throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.queryList = null;

    this.target = null;
  }
}
