package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.cydevex.data.picture.ImageRequest;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.resource.R2;

/**
 * An ImageView showing a Picture: the decoded bitmap when the file is local, otherwise the
 * placeholder until the picture has been fetched. With the square attribute its height follows
 * its width.
 */
public class PictureView extends ImageView implements ImageRequest.Listener {

    private boolean square;
    private Picture picture;

    public PictureView(Context context) {
        super(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R2.Styleable.PictureView);
        square = a.getBoolean(R2.Styleable.PictureView_square, false);
        a.recycle();
    }

    /**
     * Null shows the placeholder. A picture set earlier that is still loading no longer changes
     * this view.
     */
    public void setData(Picture data) {
        if (picture != null) {
            picture.removeListener(this);
        }
        picture = data;
        if (data == null) {
            setImageResource(R2.Drawable2.pic_default);
            return;
        }
        Bitmap bitmap = data.isLocalFile() ? data.getBitmap() : null;
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R2.Drawable2.pic_default);
            data.addListener(this);
            data.load(getContext(), true);
        }
    }

    @Override
    public void onLoadResult(ImageRequest request, boolean success, int id, String userData) {
        request.removeListener(this);
        if (request != picture || !success) {
            return;
        }
        Bitmap bitmap = picture.getBitmap();
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (picture != null) {
            picture.removeListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener was dropped on detach, so a load that ended meanwhile is picked up again.
        if (picture != null) {
            setData(picture);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
