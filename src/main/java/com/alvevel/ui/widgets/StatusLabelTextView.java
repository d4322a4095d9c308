/*
 * A text view for a status label. Its background is a ShapeDrawable with two chosen rounded
 * corners, built by initBg and recoloured in place by setBackgroundColor.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.cydevex.util.DisplayUtil;

public class StatusLabelTextView extends AppCompatTextView {
	public StatusLabelTextView(Context context) {
		super(context);
	}

	public StatusLabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusLabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only recolours a ShapeDrawable background. With any other background, or none, the call does
	 * nothing and the view keeps its background. Changing the paint does not redraw the view by
	 * itself, hence the invalidate.
	 */
	public void setBackgroundColor(int color) {
		Drawable background = getBackground();
		if (background != null && background instanceof ShapeDrawable) {
			ShapeDrawable shapeDrawable = (ShapeDrawable)background;
			shapeDrawable.getPaint().setColor(color);
			invalidate();
		}
	}

	public void initBg(int bottomLeftRadius, int topRightRadius) {
		ShapeDrawable s = new ShapeDrawable();
		DisplayUtil.dpToPx(10.0F, getContext());
		// Radii come in corner pairs: top-left, top-right, bottom-right, bottom-left. topRightRadius
		// rounds the top-right corner and bottomLeftRadius the bottom-left, both in pixels.
		float[] outerR = new float[]{
				0, 0,
				topRightRadius, topRightRadius,
				0, 0,
				bottomLeftRadius, bottomLeftRadius
		};
		// Null inset and inner radii give a filled shape with no hole. The paint keeps
		// ShapeDrawable's default colour until setBackgroundColor changes it.
		s.setShape(new RoundRectShape(outerR, null, null));

		setBackgroundDrawable(s);
	}
}
