/*
 * Copies each bound view from the inflated source into the header's package-visible fields, and
 * unbind clears them again.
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
import com.alvevel.ui.widgets.NameWithVipTextView;

public class ShellPaperDetailHead_ViewBinding<T extends ShellPaperDetailHead> implements Unbinder {
  protected T target;

  @UiThread
  public ShellPaperDetailHead_ViewBinding(T target, View source) {
    this.target = target;
    target.vgShell = Utils.findRequiredView(source, R.id.vg_shell, "field 'vgShell'");
    target.textShellCount = Utils.findRequiredViewAsType(source, R.id.text_shell_count, "field 'textShellCount'", TextView.class);
    target.textGetDesc = Utils.findRequiredViewAsType(source, R.id.text_get_desc, "field 'textGetDesc'", TextView.class);
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textFollow = Utils.findRequiredViewAsType(source, R.id.text_follow, "field 'textFollow'", TextView.class);
    target.textInfo = Utils.findRequiredViewAsType(source, R.id.text_info, "field 'textInfo'", TextView.class);
  }

  /**
   * Nulls every field and the target so the views can be released. A second call finds target null
   * and throws IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    T t = this.target;
    if (t == null)
      throw new IllegalStateException("Bindings already cleared."); 
    t.vgShell = null;
    t.textShellCount = null;
    t.textGetDesc = null;
    t.imgAvator = null;
    t.textName = null;
    t.textFollow = null;
    t.textInfo = null;
    this.target = null;
  }
}
