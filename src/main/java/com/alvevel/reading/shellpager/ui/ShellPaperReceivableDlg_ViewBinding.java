/*
 * Binds the receivable dialog's views, wiring taps on the body to startOpen and taps on the detail
 * text to openDetail.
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

public class ShellPaperReceivableDlg_ViewBinding<T extends ShellPaperReceivableDlg> implements Unbinder {
  protected T target;

  /**
   * Raw views that carry click listeners, kept so unbind can detach them.
   */
  private View viewVgBody;

  private View viewTextDetail;

  @UiThread
  public ShellPaperReceivableDlg_ViewBinding(final T target, View source) {
    this.target = target;
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    // One lookup fills the field and supplies the click target; it throws if vg_body is missing.
    View view2 = Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody' and method 'startOpen'");
    target.vgBody = view2;
    this.viewVgBody = view2;
    // Debouncing drops rapid repeat taps before they reach startOpen. startOpen's own opening flag
    // still guards later taps while a request runs.
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View clicked) {
            target.startOpen();
          }
        });
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
    // The same pattern for the detail link, cast to TextView with an error naming the field if the
    // class differs.
    View view1 = Utils.findRequiredView(source, R.id.text_detail, "field 'textDetail' and method 'openDetail'");
    target.textDetail = Utils.castView(view1, R.id.text_detail, "field 'textDetail'", TextView.class);
    this.viewTextDetail = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View clicked) {
            target.openDetail();
          }
        });
    target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
    target.imgOpen = Utils.findRequiredViewAsType(source, R.id.img_open, "field 'imgOpen'", ImageView.class);
    target.textHbDesc = Utils.findRequiredViewAsType(source, R.id.text_hb_desc, "field 'textHbDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call throws IllegalStateException because target is already null. Otherwise every
    // field is nulled and both click listeners are removed, which releases the dialog held by the
    // anonymous listeners.
    T t = this.target;
    if (t == null)
      throw new IllegalStateException("Bindings already cleared."); 
    t.imgAvator = null;
    t.vgBody = null;
    t.textName = null;
    t.textDesc = null;
    t.textDetail = null;
    t.imgDecoration = null;
    t.imgOpen = null;
    t.textHbDesc = null;
    this.viewVgBody.setOnClickListener(null);
    this.viewVgBody = null;
    this.viewTextDetail.setOnClickListener(null);
    this.viewTextDetail = null;
    this.target = null;
  }
}
