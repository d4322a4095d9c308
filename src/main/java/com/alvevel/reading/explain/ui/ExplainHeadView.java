/*
 * List header that shows a three-column grid of locked products, with a title, a divider and a
 * more link. The constructor inflates the layout and wires the link. The owner then sets the
 * difficulty, which the link passes on when opening the full locked list, and calls setLockList
 * whenever the data changes.
 */
package com.alvevel.reading.explain.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

public class ExplainHeadView extends LinearLayout {
    private TextView moreView;
    private GridView lockGrid;
    private View lockTitle;
    private View divider;
    private int difficulty;

    public ExplainHeadView(@NonNull Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        this.setClipChildren(false);
        this.setClipToPadding(false);
        // The layout is inflated without attaching and then added, so this view becomes the parent
        // of the inflated root.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.explain_list_head, this, false);
        addView(view);

        getViews();
        bindListeners();
    }

    private void getViews() {
        moreView = (TextView) findViewById(R.id.tvMore);
        lockGrid = (GridView) findViewById(R.id.gvLocked);
        lockTitle = findViewById(R.id.vgLockTitle);
        divider = findViewById(R.id.viewDivider);

        // Three columns, 20dp apart, the same as the page grid.
        lockGrid.setNumColumns(3);
        int hPadding = DisplayUtil.dpToPx(20.0f, getContext());
        int vPadding = DisplayUtil.dpToPx(25.0f, getContext());
        lockGrid.setHorizontalSpacing(hPadding);
        View unlockTitle = findViewById(R.id.vgUnlockTitle);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) unlockTitle.getLayoutParams();
        // Pulls the unlock title up by 25dp, the same as the page grid's vertical spacing.
        mp.bottomMargin = -1 * vPadding;
    }

    private void bindListeners() {
        moreView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);

                Activity activity = ActivityHelper.getActivity(ExplainHeadView.this);
                // Without a hosting activity the tap is still reported, but nothing opens.
                if (activity != null) {
                    ShareReport.reportEvent(activity, "Sign_Explain", "查看更多点击");
                    LockExplainListActivity.requestLockList(activity, difficulty);
                }
            }
        });
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setLockList(ExplainProductAdapter adapter, boolean isMore) {
        lockGrid.setAdapter(adapter);
        // An empty adapter hides the whole locked section. The more link follows isMore alone, so
        // it can still show then.
        if (adapter.getCount() == 0) {
            lockGrid.setVisibility(GONE);
            lockTitle.setVisibility(GONE);
            divider.setVisibility(GONE);
        } else {
            lockGrid.setVisibility(VISIBLE);
            lockTitle.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
        }

        if (isMore) {
            moreView.setVisibility(VISIBLE);
        } else {
            moreView.setVisibility(GONE);
        }
    }
}
