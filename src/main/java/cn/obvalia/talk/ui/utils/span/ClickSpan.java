/*
 * Sends taps to an optional View.OnClickListener and draws the link style with underlining turned
 * on or off as chosen.
 */
package cn.obvalia.talk.ui.utils.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 实现 ClickableSpan 可点击样式接口
 */
class ClickSpan extends ClickableSpan {

  /**
   * May be null, and then a tap does nothing.
   */
  private final View.OnClickListener listener;
  private boolean underlined;

  public ClickSpan(final View.OnClickListener listener, boolean underlined) {
    this.listener = listener;
    this.underlined = underlined;
  }

  @Override
  public void onClick(final View widget) {
    if (listener != null) {
      listener.onClick(widget);
    }
  }

  @Override
  public void updateDrawState(final TextPaint ds) {
    super.updateDrawState(ds);
    // Overrides the underline that super set.
    ds.setUnderlineText(underlined);
  }
}
