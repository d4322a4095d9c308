/*
 * Wires SendShellPaperActivity's views by id into its fields. Both count fields get a TextWatcher
 * whose onTextChanged forwards to onPartCountChange. The send view gets a debounced click that
 * calls send. unbind clears the fields, removes the same watcher and click listener instances it
 * added, and drops the target, so a second unbind throws.
 */
package com.alvevel.reading.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class SendShellPaperActivity_ViewBinding<T extends SendShellPaperActivity> implements Unbinder {
  protected T target;

  /**
   * The views and watchers are kept so unbind can remove exactly the listener instances added
   * here.
   */
  private View textShellCountView;
  private TextWatcher textShellCountWatcher;
  private View partCountView;
  private TextWatcher partCountWatcher;

  private View sendConfirmView;

  @UiThread
  public SendShellPaperActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Butterknife's findRequired calls throw if the id is missing from the layout or has the wrong
    // type, so the layout must contain every bound id.
    target.textShellTitle = Utils.findRequiredViewAsType(source, R.id.text_shell_title, "field 'textShellTitle'", TextView.class);
    View view;
    // The description names both the field and the method, so a missing view's error message
    // points at both uses.
    view = Utils.findRequiredView(source, R.id.text_shell_count, "field 'textShellCount' and method 'onPartCountChange'");
    target.textShellCount = Utils.castView(view, R.id.text_shell_count, "field 'textShellCount'", EditText.class);
    textShellCountView = view;
    // Only onTextChanged forwards, passing its four arguments unchanged; the other two callbacks
    // are deliberately empty.
    textShellCountWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPartCountChange(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(textShellCountWatcher);
    target.textShellHave = Utils.findRequiredViewAsType(source, R.id.text_shell_have, "field 'textShellHave'", TextView.class);
    target.vgPart = Utils.findRequiredView(source, R.id.vg_part, "field 'vgPart'");
    // The part count field shares the same handler, so edits to either field re-evaluate the send
    // button.
    view = Utils.findRequiredView(source, R.id.text_shell_part_count, "field 'textShellPartCount' and method 'onPartCountChange'");
    target.textShellPartCount = Utils.castView(view, R.id.text_shell_part_count, "field 'textShellPartCount'", EditText.class);
    partCountView = view;
    partCountWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPartCountChange(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(partCountWatcher);
    target.textShellTotalPeople = Utils.findRequiredViewAsType(source, R.id.text_shell_total_people, "field 'textShellTotalPeople'", TextView.class);
    target.textWishText = Utils.findRequiredViewAsType(source, R.id.text_wish_text, "field 'textWishText'", EditText.class);
    target.textShellRandomDesc = Utils.findRequiredViewAsType(source, R.id.text_shell_random_desc, "field 'textShellRandomDesc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.text_send_confirm, "field 'textSendConfirm' and method 'send'");
    target.textSendConfirm = Utils.castView(view, R.id.text_send_confirm, "field 'textSendConfirm'", TextView.class);
    sendConfirmView = view;
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap does not call
    // send twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.send();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.textShellTitle = null;
    target.textShellCount = null;
    target.textShellHave = null;
    target.vgPart = null;
    target.textShellPartCount = null;
    target.textShellTotalPeople = null;
    target.textWishText = null;
    target.textShellRandomDesc = null;
    target.textSendConfirm = null;

    ((TextView) textShellCountView).removeTextChangedListener(textShellCountWatcher);
    // The watcher reference is dropped only after removeTextChangedListener has used that same
    // instance.
    textShellCountWatcher = null;
    textShellCountView = null;

    ((TextView) partCountView).removeTextChangedListener(partCountWatcher);
    partCountWatcher = null;
    partCountView = null;

    // The target is cleared last, which makes any further unbind call fail the check above.
    sendConfirmView.setOnClickListener(null);
    sendConfirmView = null;
    this.target = null;
  }
}
