/*
 * LinearLayout holding three equity cells, each with a container, icon, title and description.
 * onFinishInflate looks up all twelve views. It then gives the three containers equal widths taken
 * from the screen width, and a fixed height.
 */
package com.alvevel.reading.vip.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

public class VgImportantEquity extends LinearLayout{

    /**
     * Fields set in onFinishInflate, so they are null before inflation finishes.
     */
    private View equityOneContainer, equityTwoContainer, equityThreeContainer;
    private ImageView equityOneIcon, equityTwoIcon, equityThreeIcon;
    private TextView equityOneTitle, equityTwoTitle, equityThreeTitle;
    private TextView equityOneDesc, equityTwoDesc, equityThreeDesc;

    public VgImportantEquity(Context context) {
        super(context);
    }

    public VgImportantEquity(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VgImportantEquity(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VgImportantEquity(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        equityOneContainer = findViewById(R.id.vgEquityOne);
        equityOneIcon = findViewById(R.id.imvEquityOne);
        equityOneTitle = findViewById(R.id.tvEquityTitleOne);
        equityOneDesc = findViewById(R.id.tvEquityDescOne);

        equityTwoContainer = findViewById(R.id.vgEquityTwo);
        equityTwoIcon = findViewById(R.id.imvEquityTwo);
        equityTwoTitle = findViewById(R.id.tvEquityTitleTwo);
        equityTwoDesc = findViewById(R.id.tvEquityDescTwo);

        equityThreeContainer = findViewById(R.id.vgEquityThree);
        equityThreeIcon = findViewById(R.id.imvEquityThree);
        equityThreeTitle = findViewById(R.id.tvEquityTitleThree);
        equityThreeDesc = findViewById(R.id.tvEquityDescThree);

        // Sizing runs after the lookups because it reads the containers' layout params.
        layoutEquities();
    }

    /**
     * Sets each container to a third of the screen width less 20dp, and 118dp high. For example, a
     * 1080px screen at density 3 gives (1080 - 60) / 3 = 340px wide and 354px high.
     */
    private void layoutEquities() {
        // Integer division drops any remainder, so the three widths can total up to 2 pixels less
        // than the screen width minus 20dp.
        int layoutWidth = (DisplayUtil.getScreenWidth(getContext()) - DisplayUtil.dpToPx(20f, getContext())) / 3;
        int layoutHeight = DisplayUtil.dpToPx(118f, getContext());
        // The params come from the inflated layout. They are edited in place and set back so the
        // containers are laid out again.
        ViewGroup.LayoutParams layoutParams1 = equityOneContainer.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = equityTwoContainer.getLayoutParams();
        ViewGroup.LayoutParams layoutParams3 = equityThreeContainer.getLayoutParams();
        layoutParams1.width = layoutWidth;
        layoutParams1.height = layoutHeight;
        layoutParams2.width = layoutWidth;
        layoutParams2.height = layoutHeight;
        layoutParams3.width = layoutWidth;
        layoutParams3.height = layoutHeight;
        equityOneContainer.setLayoutParams(layoutParams1);
        equityTwoContainer.setLayoutParams(layoutParams2);
        equityThreeContainer.setLayoutParams(layoutParams3);
    }
}
