/*
 * Binds the not-receivable dialog's views and routes clicks on the detail text to openDetail.
 */
package com.alvevel.reading.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class ShellPaperNotReceivableDlg_ViewBinding<T extends ShellPaperNotReceivableDlg> implements Unbinder {
  protected T target;

  private View viewTextDetail;

  @UiThread
  public ShellPaperNotReceivableDlg_ViewBinding(final T target, View source) {
    this.target = target;
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.vgBody = Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody'");
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
    // One lookup serves both the field and the click method. The raw view is kept so unbind can
    // detach its listener.
    View view = Utils.findRequiredView(source, R.id.text_detail, "field 'textDetail' and method 'openDetail'");
    target.textDetail = Utils.castView(view, R.id.text_detail, "field 'textDetail'", TextView.class);
    this.viewTextDetail = view;
    // The debouncing listener filters rapid repeated taps, so a double tap does not run openDetail
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View clicked) {
            target.openDetail();
          }
        });
    target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
  }

  /**
   * Throws IllegalStateException on a second call. Otherwise it clears the fields and removes the
   * click listener, so the listener no longer holds the dialog.
   */
  @Override
  @CallSuper
  public void unbind() {
    T t = this.target;
    if (t == null)
      throw new IllegalStateException("Bindings already cleared."); 
    t.imgAvator = null;
    t.vgBody = null;
    t.textName = null;
    t.textDesc = null;
    t.textDetail = null;
    t.imgDecoration = null;
    this.viewTextDetail.setOnClickListener(null);
    this.viewTextDetail = null;
    this.target = null;
  }
}
