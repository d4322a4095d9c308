package com.alvevel.reading.user.detailpage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

/**
 * Links a MeItemView's four annotated fields to the child views with matching ids, and can later
 * clear them. The constructor assigns each field from the source view hierarchy; unbind nulls them
 * and drops the target, so a second unbind throws.
 */
public class MeItemView_ViewBinding<T extends MeItemView> implements Unbinder {
  protected T target;

  @UiThread
  public MeItemView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error that names the field when the id is missing or
    // the view has another type.
    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.textTitleExtra = Utils.findRequiredViewAsType(source, R.id.text_title_extra, "field 'textTitleExtra'", TextView.class);
    target.textLabel = Utils.findRequiredViewAsType(source, R.id.text_label, "field 'textLabel'", TextView.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgIcon = null;
    target.textTitle = null;
    target.textTitleExtra = null;
    target.textLabel = null;

    this.target = null;
  }
}
