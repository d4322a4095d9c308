package com.alvevel.ui.span;

import android.text.style.AbsoluteSizeSpan;

/**
 * Sets the text size of the spanned text, in px.
 */
public class TextSizeSpan extends AbsoluteSizeSpan {

    public TextSizeSpan(int sizePx) {
        super(sizePx);
    }
}
