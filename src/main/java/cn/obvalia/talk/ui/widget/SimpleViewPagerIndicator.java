/*
 * A tab strip for a paged view, with one weighted, centred text tab per title and an underline
 * whose position follows setScrollPosition. setTitles and setRedPointPosition rebuild the tabs. A
 * tap only reports the tab's index to the listener; the highlight moves when the caller feeds
 * scroll positions back. dispatchDraw paints over the children with one shared Paint: an optional
 * bottom divider, optional vertical dividers for two or three tabs, and the underline.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class SimpleViewPagerIndicator extends LinearLayout {

    /**
     * indicatorHeight follows strokeWidth only while the two are equal, so a height set separately
     * through setmIndicatorLineHeight is kept.
     */
    public void setStrokeWidth(int width) {
        if (indicatorHeight == strokeWidth) {
            indicatorHeight = width;
        }
        strokeWidth = width;
        paint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Fraction of a tab's width the underline covers, centred within the tab; it is read at the
     * next draw.
     */
    public void setIndicatorLineRaido(float ratio) {
        indicatorRatio = ratio;
    }

    public void setmIndicatorLineHeight(int height) {
        this.indicatorHeight = height;
    }

    public void setMiddleDividerWidth(float width) {
        this.middleDividerWidth = width;
    }

    public void setMiddleDividerHeight(float height) {
        this.middleDividerHeight = height;
    }

    public void setEnableDivider(boolean enable) {
        enableDivider = enable;
        invalidate();
    }

    public void setEnableTabDivider(boolean enable) {
        this.enableTabDivider = enable;
        invalidate();
    }

    public void setEnableMiddleDivider(boolean enable) {
        this.enableMiddleDivider = enable;
        invalidate();
    }


    /**
     * init converts the 1dp stroke default to pixels. The middle divider sizes are used as raw
     * pixels.
     */
    private float strokeWidth = 1.f;
    private float indicatorHeight;
    private float indicatorRatio = 1.f;
    private float middleDividerWidth = 4.f;
    private float middleDividerHeight = 34.f;

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    /**
     * Field initializers, including paint and indicatorColor, run before this body. The underline
     * starts as thick as the divider line.
     */
    private void init() {
        Context c = getContext();
        paint.setColor(indicatorColor);
        strokeWidth = DisplayUtil.dpToPx(strokeWidth, c);
        indicatorHeight = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }

    private int textSize = 15;

    private final ArrayList<TextView> tabViews = new ArrayList<TextView>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private CharSequence[] titles = new CharSequence[0];
    private int indicatorColor = 0xff00ff00;
    private int normalColor = 0xff9b9b9b;
    private final Paint paint = new Paint();

    private int pageCount;

    private float scrollOffset;

    /**
     * Index of the tab that gets a red point image; -1 matches no tab.
     */
    private int redPointPosition = -1;

    private int dividerColor = 0xfff2f2f2;

    private boolean enableDivider = false;

    private boolean enableTabDivider = true;

    private boolean enableMiddleDivider = false;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Lines are centred half their thickness above the bottom so they fit fully inside the
        // view.
        int lineY = (int) (getHeight() - strokeWidth / 2);
        if (enableDivider) {
            paint.setColor(dividerColor);
            paint.setStrokeWidth(strokeWidth);
            canvas.save();
            canvas.drawLine(0, lineY, getWidth(), lineY, paint);
            canvas.restore();
        }

        if (enableMiddleDivider) {
            float startY = (getHeight() - middleDividerHeight) / 2;
            float endY = startY + middleDividerHeight;

            paint.setColor(dividerColor);
            paint.setStrokeWidth(middleDividerWidth);
            // Only two or three titles get vertical dividers. With width 1080 and divider width 4,
            // one line is placed at 538, or two at about 358.7 and 717.3.
            if (titles.length == 2) {
                float middleLineX = (getWidth() - middleDividerWidth) / 2;
                canvas.save();
                canvas.drawLine(middleLineX, startY, middleLineX, endY, paint);
                canvas.restore();
            } else if (titles.length == 3) {
                float firstLineX = (getWidth() - middleDividerWidth) / 3;
                float secondLineX = (getWidth() - middleDividerWidth) * 2 / 3;
                canvas.save();
                canvas.drawLine(firstLineX, startY, firstLineX, endY, paint);
                canvas.drawLine(secondLineX, startY, secondLineX, endY, paint);
                canvas.restore();
            }
        }

        int indicatorY = (int) (getHeight() - this.indicatorHeight / 2);
        if (enableTabDivider) {
            paint.setStrokeWidth(this.indicatorHeight);
            paint.setColor(indicatorColor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.save();

            // Each tab gets an equal share of the width; the floor of 1 avoids dividing by zero
            // before titles exist. With width 1080, 3 pages and ratio 0.5, the share is 360 and
            // the line is 180 long, shifted 90 past scrollOffset.
            int indicatorLineWidth = canvas.getWidth() / Math.max(1, pageCount);
            canvas.translate(scrollOffset + indicatorLineWidth * (1 - indicatorRatio) / 2,
                    indicatorY);
            canvas.drawLine(0, 0, indicatorLineWidth * indicatorRatio, 0, paint);
            canvas.restore();
        }
    }

    private int selectedIndex = 0;

    /**
     * Turns a position plus a fractional offset into the underline's x. The per-tab width uses
     * integer division: 1080 wide with 3 pages at 1 + 0.5 gives 360 * 1.5 = 540. Tab colours
     * change only when the offset is exactly 0.
     */
    public void setScrollPosition(int position, float offset) {
        if (pageCount == 0) {
            return;
        }
        this.scrollOffset = getMeasuredWidth()
                / pageCount * (position + offset);
        if (offset == 0) {
            selectedIndex = position;
            updateTabColors(selectedIndex);
        }

        invalidate();
    }

    /**
     * Clears the children and tabViews, then creates one weight-1 cell per title. The cell, not
     * the TextView, takes clicks. The red point image is added after the text in the matching
     * cell, and the initial colours come from selectedIndex.
     */
    private void rebuildTabs() {
        if (getChildCount() > 0) {
            removeAllViews();
        }
        final int titleCnt = titles.length;
        setWeightSum(titleCnt);
        tabViews.clear();
        for (int i = 0; i < titleCnt; ++i) {
            LinearLayout layout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.f;
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(HORIZONTAL);
            TextView tab = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == selectedIndex) {
                tab.setTextColor(indicatorColor);
            } else {
                tab.setTextColor(normalColor);
            }
            tab.setText(titles[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            tab.setLayoutParams(params);
            tab.setMaxLines(1);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tabViews.add(tab);
            layout.setBackgroundColor(Color.TRANSPARENT);
            // Copied into a final local so that each listener reports its own index.
            final int index = i;
            layout.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (null != onItemClickListener) {
                        onItemClickListener.onItemClick(index);
                    }
                }
            });
            layout.addView(tab);
            if (redPointPosition == i) {
                ImageView point = new ImageView(getContext());
                LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                pointParams.setMargins(DisplayUtil.dpToPx(3, getContext()), 0, 0, DisplayUtil.dpToPx(7, getContext()));
                point.setLayoutParams(pointParams);
                point.setImageResource(R.drawable.red_point);
                layout.addView(point);
            }
            addView(layout);
        }
    }

    public void setOnItemClick(OnItemClickListener listener) {
        onItemClickListener = listener;
    }


    /**
     * Replaces the titles and page count and rebuilds at once; textSize is applied in dp.
     */
    public void setTitles(CharSequence[] titles, int textSize) {
        this.titles = titles;
        pageCount = titles.length;
        this.textSize = textSize;
        rebuildTabs();
    }

    /**
     * The colour setters only request a redraw. The lines pick up a new colour at the next draw,
     * but tab text changes only on a rebuild or a scroll position with zero offset.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setDividerLineColor(int color) {
        dividerColor = color;
        invalidate();
    }


    private void updateTabColors(int selectedId) {
        for (int i = 0; i < tabViews.size(); ++i) {
            CharSequence title = titles[i];
            if (i == selectedId) {
                tabViews.get(i).setTextColor(indicatorColor);
            } else {
                tabViews.get(i).setTextColor(normalColor);
            }
        }
    }

    public void setRedPointPosition(int pos) {
        redPointPosition = pos;
        removeAllViews();
        rebuildTabs();
    }

}
