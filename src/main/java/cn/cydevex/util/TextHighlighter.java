/*
 * Colours every case-insensitive match of a keyword pattern in a text.
 */
package cn.cydevex.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHighlighter {
	public static SpannableString highlight(int color, String content, String keyword) {
    	if (content == null) {
    	    content = "";
    	}
    	SpannableString spannableString = new SpannableString(content);
    	try {
    	    content = content.toLowerCase();
    	    // The keyword is a regular expression, so "a.c" matches "abc". Matching runs on
    	    // lowercased copies while spans go on the original, so "Hello hello" with "HELLO"
    	    // colours 0-5 and 6-11. A null keyword or an invalid pattern is logged, and the text
    	    // is returned uncoloured.
    	    Pattern p = Pattern.compile(keyword.toLowerCase());
    	    Matcher m = p.matcher(content);
    	    while (m.find()) {
    	    	int start = m.start();
    	    	int end = m.end();
        	    spannableString.setSpan(new ForegroundColorSpan(color), start, end /** 设置结束位置*/, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	    } 
    	} catch (Exception e) {
    	    Logger.error("match exception:" + e.getMessage());
    	}
        
        return spannableString;
    };
}
