/*
 * Colours the lyric word being sung inside a TextView. start stores the view, lyric text and timed
 * words and posts highlightTask. That task reads VoicePlayer's position, picks a word by its start
 * times, and sets a copy of the lyric with that word in green_text, reposting itself every 120 ms.
 * stop removes the pending task and puts back the text the view held before start, keeping the
 * scroll position. Each word is located by scanning the lyric forward from the end of the previous
 * word.
 */
package com.alvevel.reading.productaudioplay.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.cydevex.util.PhoneUtil;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.WordScore;

import java.util.List;

/**
 * 歌词高亮工具类
 */
public class LyricHighlighter {

    private TextView textView;
    private String lyricText;
    private List<WordScore> items;
    private CharSequence originalText;
    private SpannableString lastSpanned;

    /**
     * The view's text is read before stop(), so that when the view changes the old view is
     * restored and the new view's own text is remembered.
     */
    public void start(TextView textView, String lyricText, List<WordScore> items) {
        CharSequence originalText = textView.getText();
        stop();
        if (textView == this.textView) {
            // stop() has just put back the plain text of this same view.
            originalText = textView.getText();
        }
        this.textView = textView;
        this.lyricText = lyricText;
        this.items = items;
        this.textView.post(highlightTask);
        this.originalText = originalText;
    }

    public void stop() {
        if (textView != null) {
            textView.removeCallbacks(highlightTask);
            int savedScrollY = textView.getScrollY();
            // restore the textView's original text
            textView.setText(originalText);
            textView.setScrollY(savedScrollY);
        }
    }

    private final Runnable highlightTask = new Runnable() {
        @Override
        public void run() {
            // Removing before reposting keeps just one pending run; once updateHighlight returns
            // false the loop ends.
            if (updateHighlight()) {
                textView.removeCallbacks(highlightTask);
                textView.postDelayed(highlightTask, 120);
            }
        }
    };

    private boolean updateHighlight() {
        int position = VoicePlayer.getInstance().getCurrentPosition();
        // No words, or a first word whose start and end are both 0, means there is no timing; the
        // text is restored and the loop stops.
        if (this.items == null || this.items.size() == 0) {
            stop();
            return false;
        }
        if (this.items.get(0).getStartTime() == 0
                && this.items.get(0).getEndTime() == 0) {
            stop();
            return false;
        }

        SpannableString spannableString = new SpannableString(lyricText);
        String lowerLyric = lyricText.toLowerCase();
        int length = -1;
        int lengthAll = 0;
        int itemSize = this.items.size();
        int maxIndex = 0;

        String lastWord = null;
        // Walks the words up to the first one starting at or after the position. Example with
        // starts 0, 500, 1000 at position 700: at i=1 length moves past word 0 and maxIndex
        // becomes 1; word 2 breaks with maxIndex 1, so word 1 is searched from length. If word 0
        // already starts at or after the position, maxIndex is -1.
        for (int i = 0; i < this.items.size(); i ++) {
            WordScore item = this.items.get(i);
            int start = item.getStartTime();
            int end = item.getEndTime();
            String content = item.getContent();
            if (start >= position) {
                maxIndex = i - 1;
                break;
            }
            // advance the search position past the previous word
            if (i > 0) {
                lastWord = this.items.get(i - 1).getContent();
                int prePosition = findMatch(lowerLyric, lastWord.toLowerCase(), length);
                length = prePosition + lastWord.length();
                maxIndex = i;
            }
        }
        if (length == -1) {
            length = 0;
        }

        int color = textView.getContext().getResources().getColor(R.color.green_text);
        // 实时高亮
        int st = 0;
        int ed = 0;

        // A middle word is highlighted at once; the first word only when it starts less than 200
        // ms ahead, and the last word until 200 ms after its end. When no word is chosen, st and
        // ed stay 0 and the span is empty.
        if (maxIndex >= 0 && maxIndex < itemSize - 1) {
            WordScore word = this.items.get(maxIndex);
            st = findMatch(lowerLyric, word.getContent().toLowerCase(), length);
            ed = st + word.getContent().length();
        } else if (maxIndex == -1) {
            WordScore word = this.items.get(0);
            if (word.getStartTime() < position + 200) {
                st = findMatch(lowerLyric, word.getContent().toLowerCase(), length);
                ed = st + word.getContent().length();
            }
        } else if (maxIndex == itemSize - 1) {
            WordScore word = this.items.get(maxIndex);
            if (word.getEndTime() + 200 > position) {
                st = findMatch(lowerLyric, word.getContent().toLowerCase(), length);
                ed = st + word.getContent().length();
            }
        }
        // findMatch returns -1 when a word is not found, and this check then skips the span.
        if (st >= 0 && ed <= lyricText.length()) {
            spannableString.setSpan(new ForegroundColorSpan(color), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 只在内容变化时才调用setText
        if (!spannableString.equals(lastSpanned)) {
            // 保存当前滚动位置
            int scrollY = textView.getScrollY();
            textView.setText(spannableString);
            textView.setScrollY(scrollY);
        }
        lastSpanned = spannableString;
        return true;
    }

    /**
     * Returns the first index at or after pos where target matches under charsMatch, or -1; a
     * negative pos starts from 0, and the loop bound stops where target would run past the end.
     */
    private int findMatch(String lyric, String target, int pos) {
        if (pos < 0) {
            pos = 0;
        }
        while (pos < lyric.length() - target.length() + 1) {
            if (charsMatch(lyric.charAt(pos), target.charAt(0))) {
                int i;
                for (i = 1; i < target.length(); i++) {
                    if (!charsMatch(lyric.charAt(pos+i), target.charAt(i))) {
                        break;
                    }
                }
                if (i == target.length()) {
                    return pos;
                }
            }
            pos ++;
        }
        return -1;
    }

    /**
     * 中文字符须完全相同才匹配，两个非中文字符在均为空白或均非空白时视为匹配
     */
    private boolean charsMatch(char chA, char chB) {
        // Two non-Chinese characters match when both are whitespace or both are not. For Latin
        // text, a target therefore matches any run of the same length and word shape.
        if (PhoneUtil.isChinese(chA) && PhoneUtil.isChinese(chB)) {
            return chA == chB;
        } else if (PhoneUtil.isChinese(chA) || PhoneUtil.isChinese(chB)) {
            return false;
        }
        return Character.isWhitespace(chA) == Character.isWhitespace(chB);
    }
}
