/*
 * Derives the pixel sizes for the talent-show grid from the screen width, once per construction.
 */
package com.alvevel.reading.talentshow.ui;

import android.content.Context;

import cn.cydevex.util.DisplayUtil;

// Sizes scaled from a 750px-wide design
public class LayoutSizes {
    public final int sideMargin;
    public final int itemPaddingHorizontal;
    public final int itemPaddingVertical;
    public final int decorationWidth;
    public final int headerPaddingTop;
    public final int headerPaddingBottom;
    public final int bookSize;
    public final int followButtonWidth;

    public LayoutSizes(Context context) {
        final int screenWidth = DisplayUtil.getScreenWidth(context);
        final float r = screenWidth / 750.0f;
        sideMargin = (int) (24 * r);
        itemPaddingHorizontal = (int) (16 * r);
        itemPaddingVertical = sideMargin;
        decorationWidth = screenWidth - sideMargin * 2;
        headerPaddingTop = (int) (32 * r);
        // At 1080px width r is 1.44, so sideMargin is 34, headerPaddingTop is 46,
        // headerPaddingBottom is 12 and decorationWidth is 1012.
        headerPaddingBottom = headerPaddingTop - sideMargin;
        bookSize = (int) (246 * r);
        followButtonWidth = (int) (272 * r);
    }
}
