/*
 * Binds and releases the three row views of GroupAdminSelectListAdapter.ViewHolder (name text,
 * avatar image, select toggle), looked up by id in the row's source view. unbind nulls them and
 * the target, so calling it a second time throws IllegalStateException.
 */
package com.alvevel.reading.classroom.manager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class GroupAdminSelectListAdapter$ViewHolder_ViewBinding<T extends GroupAdminSelectListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public GroupAdminSelectListAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", TextView.class);
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.textSelect = Utils.findRequiredViewAsType(source, R.id.text_select, "field 'textSelect'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textName = null;
    target.imgAvator = null;
    target.textSelect = null;

    this.target = null;
  }
}
