package com.alvevel.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.alvevel.reading.R;

/**
 * The like count with a heart in front; the heart shows the liked state (selected) and can pulse
 * when it changes.
 */
public class PictureBookLikeButton extends AppCompatTextView {

    public PictureBookLikeButton(Context context) {
        super(context);
        init();
    }

    public PictureBookLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PictureBookLikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.picturebook_like_selector, 0, 0, 0);
        setCompoundDrawablePadding(Math.round(4 * getResources().getDisplayMetrics().density));
    }

    public void setLiked(boolean liked) {
        setSelected(liked);
    }

    /**
     * Becoming liked makes the button pulse once.
     */
    public void setLikedWithAnim(boolean liked) {
        boolean changed = liked != isSelected();
        setLiked(liked);
        if (changed && liked) {
            animate().cancel();
            setScaleX(1.3f);
            setScaleY(1.3f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    /**
     * Shows the heart alone.
     */
    public void hideText() {
        setText(null);
        setCompoundDrawablePadding(0);
    }
}
