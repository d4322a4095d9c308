/*
 * Opens its URL in WebViewActivity with the tapped view's context and draws the link color without
 * an underline.
 */
package cn.obvalia.talk.ui.utils.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.obvalia.talk.ui.web.WebViewActivity;

/**
 * 实现 ClickableSpan 可点击样式接口
 */
class UrlSpan extends ClickableSpan {

  private final String url;

  public UrlSpan(final String url) {
    this.url = url;
  }

  @Override
  public void onClick(final View widget) {
    WebViewActivity.open(widget.getContext(), url);
  }

  @Override
  public void updateDrawState(final TextPaint ds) {
    super.updateDrawState(ds);
    // super sets the link color and an underline, and the underline is then turned off.
    ds.setUnderlineText(false);
  }
}
