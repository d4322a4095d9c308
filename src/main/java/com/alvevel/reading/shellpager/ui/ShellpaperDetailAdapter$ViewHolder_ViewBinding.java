/*
 * Connects the adapter row's ViewHolder fields to the views inside one inflated row, following the
 * ButterKnife binder pattern. The constructor looks up each required view by id and assigns it to
 * the matching field. unbind() clears those fields and drops the target, so a binding can be
 * released only once.
 */
package com.alvevel.reading.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.DrawableClickableTextView;

public class ShellpaperDetailAdapter$ViewHolder_ViewBinding<T extends ShellpaperDetailAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ShellpaperDetailAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup goes through Utils.findRequiredViewAsType, which fails if the id is missing or
    // the view is not of the given class; the quoted name is the field it reports.
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", DrawableClickableTextView.class);
    target.textTime = Utils.findRequiredViewAsType(source, R.id.text_time, "field 'textTime'", TextView.class);
    target.textCount = Utils.findRequiredViewAsType(source, R.id.text_count, "field 'textCount'", TextView.class);
    target.textBest = Utils.findRequiredViewAsType(source, R.id.text_best, "field 'textBest'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgAvator = null;
    target.textName = null;
    target.textTime = null;
    target.textCount = null;
    target.textBest = null;

    // Dropping the target last means every later unbind call hits the check above.
    this.target = null;
  }
}
