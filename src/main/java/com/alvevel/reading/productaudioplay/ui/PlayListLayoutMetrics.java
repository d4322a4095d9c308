/*
 * Works out grid sizes for laying out picture-book covers from the screen width: a pad gets 3
 * columns and anything else gets 4. Gaps scale with width, and each cover keeps a fixed
 * width-to-height ratio. For a 750 px phone, the gap is 40 px and each item is (750 - 5 * 40) / 4
 * = 137 px wide.
 */
package com.alvevel.reading.productaudioplay.ui;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

/**
 * 排列绘本的参数信息
 */
public class PlayListLayoutMetrics {

    public final int columnCount;
    public final int columnGap;
    public final int topOffset;
    public final int itemWidth;
    public final int itemHeight;
    public final int coverWidth;
    public final int coverHeight;

    public PlayListLayoutMetrics() {
        TalkApplication app = TalkApplication.getInstance();
        if (DisplayUtil.isPad(app)) {
            columnCount = 3;
        } else {
            columnCount = 4;
        }

        int screenWidth = DisplayUtil.getScreenWidth(app);
        // The gap is 40 px on a 750 px wide screen and scales in proportion, truncated to an int.
        columnGap = (int) (screenWidth / 750f * 40);
        topOffset = DisplayUtil.dpToPx(30.0f, app);
        int totalGap = columnGap * (columnCount + 1);
        // There is a gap on both outer edges and between every pair of columns, hence columnCount
        // + 1 gaps.
        itemWidth = (screenWidth - totalGap) / columnCount;

        final int arrangementWidth = DisplayUtil.dpToPx(5f, app);
        float ratio = 0.8521739f;

        coverWidth = itemWidth - arrangementWidth * 2;

        // If arrangementWidth were 10 px, coverWidth would be 117 and coverHeight 117 / 0.8521739
        // = 137.
        coverHeight = (int) (coverWidth / ratio);//item 里封面高度
        itemHeight = coverHeight + arrangementWidth;//绘本 item 高度
    }

}
