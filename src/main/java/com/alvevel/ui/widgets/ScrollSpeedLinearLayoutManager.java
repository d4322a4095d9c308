/*
 * Smooth-scrolls a RecyclerView so the target item stops centred in the list rather than at an
 * edge, at a fixed speed of 2 ms per dp.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class ScrollSpeedLinearLayoutManager extends LinearLayoutManager {
	public ScrollSpeedLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

		CenterScrollScroller smoothScroller = new CenterScrollScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	public class CenterScrollScroller extends LinearSmoothScroller {
		public CenterScrollScroller(Context context) {
			super(context);
		}
		/**
		 * Example: a box from 0 to 1000 and an item from 1200 to 1300 give 500 - 1250 = -750 px.
		 * snapPreference is ignored.
		 */
		@Override
		public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
			//返回让 item 中心与容器中心对齐所需的偏移量
			return (boxStart+(boxEnd-boxStart)/2) - (viewStart+(viewEnd-viewStart)/2);
		}

		/**
		 * LinearSmoothScroller reads this value as milliseconds per pixel. At density 3 it is
		 * about 0.67, so a 1000 px scroll takes about 667 ms.
		 */
		@Override
        protected float calculateSpeedPerPixel(DisplayMetrics metrics) {
			//控制速度
			return 2f / (metrics.density);
		}

		/**
		 * -1 is SNAP_TO_START.
		 */
		@Override
		protected int getVerticalSnapPreference() {
			return -1;
		}
	}

}
