/*
 * Connects PictureBookLandPageFragment's three view fields to the inflated layout and later clears
 * them.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class PictureBookLandPageFragment_ViewBinding<T extends PictureBookLandPageFragment> implements Unbinder {
  protected T target;

  @UiThread
  public PictureBookLandPageFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view with that id is missing or has a different type, so
    // a layout mismatch fails at bind time.
    target.imvPage = Utils.findRequiredViewAsType(source, R.id.imvPage, "field 'imvPage'", ImageView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'tvText'", TextView.class);
    target.vgImageContainer = Utils.findRequiredViewAsType(source, R.id.vgImageContainer, "field 'vgImageContainer'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind is rejected rather than silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imvPage = null;
    target.tvText = null;
    target.vgImageContainer = null;

    this.target = null;
  }
}
