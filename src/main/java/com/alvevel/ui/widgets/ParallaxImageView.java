/*
 * Draws a tall bitmap that scrolls behind a list at half the list's speed. Scroll events from a
 * pull-to-refresh list feed the list's vertical scroll offset into this view. onDraw then crops a
 * window of the bitmap at half that offset and stretches it to fill the view. The offset is read
 * through reflection on AbsListView.
 */
package com.alvevel.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshAbsListView;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableLoader;

import com.alvevel.reading.R;

import java.lang.reflect.Method;

public class ParallaxImageView extends View {
	/**
	 * Empty argument arrays for looking up and invoking a no-argument method by reflection.
	 */
	final private static Class NO_TYPES[] = new Class[0];
	final private static Object NO_ARGS[] = new Object[0];
	private BitmapDrawable image;
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private int scrollOffset;

	public ParallaxImageView(Context context) {
		super(context);
	}

	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ParallaxImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setScrollImageResource(int resId) {
		// Loads at most once: releaseImageResource must clear image before another resource can be
		// set.
		if(image != null) {
			return;
		}
		try {
			image = (BitmapDrawable)DrawableLoader.loadDrawable(getContext(), resId);
		} catch (OutOfMemoryError e) {
			Logger.error("paralaxImage view, outof memory forload resource");
		}
		if (image != null) {
			int w = image.getIntrinsicWidth();
			int h = image.getIntrinsicHeight();
			image.setBounds(0, 0, w, h);
		}
	}

	public void releaseImageResource() {
		image = null;
	}

	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
		// Schedules the redraw for the next animation frame instead of drawing right away.
		ViewCompat.postInvalidateOnAnimation(this);
	}

	public void attachToPullToRefreshView(PullToRefreshAbsListView pullToRefreshView) {
		// Replaces any scroll listener already set on the pull-to-refresh view.
		pullToRefreshView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
				int offset = computeScrollOffset(view);
				setScrollOffset(offset);
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image == null) {
			return;
		}

		// Halving gives the parallax: the image moves half as far as the list content.
		int scrollOffset = this.scrollOffset / 2;
		// Draw background
		Bitmap bitmap = image.getBitmap();
		if (bitmap == null) {
			return;
		}

		int h = getHeight();
		int w = getWidth();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight= bitmap.getHeight();

		// The source window spans the full bitmap width and takes the view's aspect ratio. For
		// example, a 1080x300 view and a 720x1000 bitmap give srcHeight 200.
		int srcHeight = (int)(h * ((float)bitmapWidth / w));

		if(scrollOffset < 0) {
			scrollOffset = 0;
		}

		// Keeps the window inside the bitmap. With srcHeight 200 and bitmap height 1000, a halved
		// offset of 850 is clamped to 800.
		if (scrollOffset + srcHeight > bitmapHeight) {
			scrollOffset = bitmapHeight - srcHeight;
		}

		srcRect.top = scrollOffset;
		srcRect.left = 0;
		srcRect.right = bitmapWidth;
		srcRect.bottom = srcRect.top + srcHeight;

		dstRect.top = 0;
		dstRect.left = 0;
		dstRect.right = w;
		dstRect.bottom = h;

		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}

	public int computeScrollOffset(AbsListView abslistview) {
		// computeVerticalScrollOffset is protected, so it is called by reflection; on any failure
		// the result is 0.
		return ((Integer) invokeMethod(android.widget.AbsListView.class, abslistview, "computeVerticalScrollOffset")).intValue();
	}

	private Object invokeMethod(Class cls, Object obj, String methodName) {
		// Default result, returned when the lookup or the call throws.
		Object returnObj = Integer.valueOf(0);
		try {
			Method method = cls.getDeclaredMethod(methodName, NO_TYPES);
			method.setAccessible(true);
			returnObj = method.invoke(obj, NO_ARGS);
		}catch (Exception exception) {
			exception.printStackTrace();
		}
		return returnObj;
	}
}
