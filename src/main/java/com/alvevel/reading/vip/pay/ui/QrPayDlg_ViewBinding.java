/*
 * Binds QrPayDlg's three view fields by id from a source view and clears them on unbind. The
 * constructor fails if any id is missing or has the wrong view type, and unbind throws
 * IllegalStateException on a second call.
 */
package com.alvevel.reading.vip.pay.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class QrPayDlg_ViewBinding<T extends QrPayDlg> implements Unbinder {
  protected T target;

  @UiThread
  public QrPayDlg_ViewBinding(T target, View source) {
    this.target = target;

    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.imgQr = Utils.findRequiredViewAsType(source, R.id.img_qr, "field 'imgQr'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgIcon = null;
    target.textTitle = null;
    target.imgQr = null;

    // Clearing target is what makes a repeated unbind throw.
    this.target = null;
  }
}
