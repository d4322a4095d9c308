/*
 * Static helpers that copy a CharSequence into a new SpannableString and attach color, size, click
 * or link spans to it. The range helpers style text only when pos to pos + len lies inside the
 * content; otherwise they return an unstyled copy. linkUrls finds URL-like substrings with a regex
 * and marks each one with a UrlSpan, which opens a web page, and the clickable URL color.
 */
package cn.obvalia.talk.ui.utils.span;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.DomainSuffixes;

import com.alvevel.reading.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class SpanUtils {

  /**
   * 将 content 中从 pos 开始、长度为 len 的文字设为 color 颜色；范围越界时不设置样式
   */
  public static SpannableString applyColor(int pos, int len, final CharSequence content,
                                           int color) {
    // A size of 0 means that no size span is added.
    return applyColorAndSize(pos, len, content, color, 0);
  }

  public static SpannableString applyColorAndSize(int pos, int len,
                                                  final CharSequence content,
                                                  int color, int size) {
    SpannableString s = new SpannableString(content);

    // With a content length of 5, pos 3 and len 2 end at 5 and pass, while len 3 ends at 6 and
    // fails; because pos must be below the length, empty content is never styled.
    if (pos >= 0 && len >= 0 && pos < content.length() && pos + len <= content.length()) {
      ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
      s.setSpan(colorSpan, pos, pos + len,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (size != 0) {
        // AbsoluteSizeSpan built from an int reads the size in pixels.
        s.setSpan(new AbsoluteSizeSpan(size), pos, pos + len,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    return s;
  }

  /**
   * 将 content 中从 pos 开始、长度为 len 的文字设为可点击并着色；范围越界时不设置样式
   */
  public static SpannableString applyClickable(int pos, int len, final CharSequence content,
                                               int color, boolean underlined,
                                               View.OnClickListener listener) {
    SpannableString s = new SpannableString(content);

    if (pos >= 0 && len >= 0 && pos < content.length() && pos + len <= content.length()) {
      ClickSpan clickSpan = new ClickSpan(listener, underlined);
      // The click span is inclusive at its start, so text inserted there joins the clickable
      // range, while the color span does not grow that way.
      s.setSpan(clickSpan, pos, pos + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
      s.setSpan(colorSpan, pos, pos + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return s;
  }

  public static SpannableString applySize(int pos, int len, final CharSequence content, int size) {
    SpannableString s = new SpannableString(content);
    // Unlike applyColorAndSize, a size of 0 leaves the text unstyled.
    if (pos >= 0 && len >= 0 && pos < content.length()
        && pos + len <= content.length() && size != 0) {
      s.setSpan(new AbsoluteSizeSpan(size), pos, pos + len,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return s;
  }

  /**
   * Links each substring matched by DomainSuffixes.tldPattern to a UrlSpan in the clickable URL
   * color. indexOf puts each span at the next place that text appears after the previous link.
   */
  public static SpannableString linkUrls(final String content) {
    ArrayList<String> urls = findUrls(content);
    SpannableString result = new SpannableString(content);
    if (urls.size() > 0) {
      int searchFrom = 0;
      for (String tempUrl : urls) {
        int urlStartPos = content.indexOf(tempUrl, searchFrom);
        // For "a.com a.com" the first link ends at 5, so the second search starts there and finds
        // the copy at 6.
        searchFrom = urlStartPos + tempUrl.length();
        UrlSpan urlSpan = new UrlSpan(tempUrl);
        result.setSpan(urlSpan, urlStartPos, urlStartPos + tempUrl.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Each link gets its own color span, because one span object cannot mark two ranges.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(TalkApplication.
            getInstance().getResources().getColor(
                R.color.url_color_clickable));
        result.setSpan(colorSpan, urlStartPos, urlStartPos + tempUrl.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }
    }
    return result;
  }

  /**
   * 将原始文字串中所有的网址链接提取出来
   *
   * @param src 原始文字串
   * @return 原始文字串中所有的网址链接
   */
  private static ArrayList<String> findUrls(final String src) {
    ArrayList<String> sites = new ArrayList<>();
    Matcher matcher = DomainSuffixes.tldPattern.matcher(src);
    // Matches come back in order and do not overlap, which the forward search in linkUrls depends
    // on.
    while (matcher.find()) {
      sites.add(matcher.group());
    }
    return sites;
  }
}
