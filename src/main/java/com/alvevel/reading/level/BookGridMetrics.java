/*
 * Works out a book grid's column count, column spacing and side padding from the screen, then the
 * item width and the cover size for that width. Every field is fixed once the constructor returns.
 */
package com.alvevel.reading.level;

import android.content.Context;
import android.util.Pair;

import cn.cydevex.util.DisplayUtil;
import com.alvevel.reading.book.ui.BookView;

public class BookGridMetrics {
    // 列数
    public final int columnCount;
    // 每格宽度
    public final int itemWidth;
    // 封面宽度
    public final int coverWidth;
    // 封面高度
    public final int coverHeight;
    // 列间距
    public final int horizontalSpacing;
    // 左右两侧边距
    public final int verticalPadding;

    public BookGridMetrics(Context context) {
        if (DisplayUtil.isTablet(context)) {
            // Tablets get one more column than phones, and landscape gets one more than portrait.
            columnCount = DisplayUtil.isPortrait(context) ? 3 : 4;
        } else {
            columnCount = DisplayUtil.isPortrait(context) ? 2 : 3;
        }
        int width = DisplayUtil.getScreenWidth(context);
        // Scales a 750-wide layout to the screen width. For example, a width of 1080 gives a scale
        // of 1.44.
        float density = width / 750.f;
        horizontalSpacing = (int) (64 * density);
        verticalPadding = (int) (68 * density);
        // Padding is taken off both sides. With width 1080 and 2 columns: spacing 92, padding 97,
        // so (1080 - 92 - 194) / 2 = 397.
        itemWidth = (int) ((width - horizontalSpacing * (columnCount - 1) - verticalPadding * 2) / (float) (columnCount));
        Pair<Integer, Integer> p = BookView.computeSizes(itemWidth);
        coverWidth = p.first;
        coverHeight = p.second;
    }
}
