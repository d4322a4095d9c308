/*
 * Provides a navigation bar for the achievement screen that shows a back button, a title with an
 * optional shown/total count, and an experience value with its own click listener. onFinishInflate
 * must have found the child views before the setters are used.
 */
package com.alvevel.reading.achievement.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.ui.widget.NavigationBar;

import com.alvevel.reading.R;

public class CommodityTitleView extends NavigationBar {
    private TextView expView;
    private TextView countView;
    private TextView titleView;
    private View titleLayout;
    
    public CommodityTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        expView = (TextView) findViewById(R.id.tvExp);
        titleView = (TextView) findViewById(R.id.tvTitle);
        countView = (TextView) findViewById(R.id.tvCount);
        titleLayout = findViewById(R.id.vgTitle);
    }

    /**
     * true hides the back view. false shows it and pads the title 58 dp from the left. The padding
     * is only set on this branch, so a later hide leaves it in place.
     */
    public void setBackShow(boolean hideBack) {
        if (hideBack) {
            setBackViewVisible(false);
        }else{
            setBackViewVisible(true);
            titleLayout.setPadding(DisplayUtil.dpToPx(58, getContext()), 0, 0, 0);
        }
    }

    public void setTitleCount(boolean addCount, int showCount, int allCount) {
        String strCount;
        // For example, addCount true with 3 and 10 gives " (3/10)". With addCount false the count
        // text is cleared.
        if (addCount) {
            strCount = " (" + showCount + "/" + allCount + ")";
        }else{
            strCount = "";
        }

        // The title text is set again to the achievement string on every call, whatever the count
        // arguments are.
        titleView.setText(getContext().getString(R.string.achievement));
        countView.setText(strCount);
    }

    public void setExp(long exp) {
        expView.setText(String.valueOf(exp));

    }

    public void setExpClickListener(OnClickListener listener) {
        expView.setOnClickListener(listener);
    }
}
