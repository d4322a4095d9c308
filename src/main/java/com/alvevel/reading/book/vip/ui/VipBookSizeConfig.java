/*
 * Computes grid metrics for the VIP topic list from screen width: column count from tablet and
 * orientation, margins and gaps scaled by screenWidth/750, then card, cover and text sizes derived
 * from the resulting card width.
 */
package com.alvevel.reading.book.vip.ui;

import android.content.Context;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

public class VipBookSizeConfig {
    public final int columnCount;
    public final int cardWidth;
    public final int cardHeight;
    public final int coverWidth;
    public final int coverHeight;
    public final int horizontalGap;
    public final int topPadding;
    public final int bottomPadding;
    public final int edgeMargin;
    public final int textPadding;
    public final int listItemWidth;

    public VipBookSizeConfig(Context context) {
        int screenWidth = DisplayUtil.getScreenWidth(context);
        float designWidth = 750f;
        float screenRatio = screenWidth / designWidth;
        // Column count reads tablet and orientation from the application instance, not from the
        // passed context.
        if (DisplayUtil.isTablet(TalkApplication.getInstance())) {
            columnCount = DisplayUtil.isPortrait(TalkApplication.getInstance()) ? 3 : 4;
        } else {
            columnCount = DisplayUtil.isPortrait(TalkApplication.getInstance()) ? 2 : 3;
        }
        edgeMargin = (int) (42f * screenRatio);
        topPadding = (int) (40f * screenRatio);
        horizontalGap = (int) (32f * screenRatio);
        bottomPadding = horizontalGap;

        listItemWidth = (edgeMargin * 2 + horizontalGap * (columnCount - 1)) / columnCount;

        // Example: a 1080 px phone in portrait gives ratio 1.44, 2 columns, margin 60, gap 46, so
        // card width (1080 - 120 - 46) / 2 = 457, card height 567, a 434 square cover and text
        // padding 11.
        int realCardWidth = (screenWidth - 2 * edgeMargin - (columnCount - 1) * horizontalGap)
                / columnCount;
        cardWidth = realCardWidth;
        cardHeight = (int) (realCardWidth * 200f / 161f);

        float coverRatio = 0.9503106f;
        coverWidth = (int) (realCardWidth * coverRatio);
        coverHeight = (int) (coverWidth * 1f);
        textPadding = (int) (realCardWidth * 0.024844721f);
    }
}
