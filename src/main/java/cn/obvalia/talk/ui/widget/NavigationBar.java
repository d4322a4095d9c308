package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.reading.R;

/**
 * The title bar every BaseActivity layout holds as @id/navBar: a back button, a title (at the left
 * or in the centre) and a right-hand area with a text, up to two images and a badge. BaseActivity
 * wires the back button to onBackPressed and the right-hand area to onNavBarRightViewClick.
 * Subclasses inflate their own layout in init and fill the protected fields in getViews.
 */
public class NavigationBar extends FrameLayout {

    protected View contentLayout;
    protected ImageView backButton;
    protected View rightLayout;
    protected TextView rightTextView;

    private TextView leftTextView;
    private TextView centerTextView;
    private ImageView rightImageView;
    private ImageView rightImageView2;
    private View rightBadgeView;

    public NavigationBar(Context context) {
        super(context);
        init(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, this);
        getViews();
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
    }

    void getViews() {
        contentLayout = findViewById(R.id.vgContent);
        backButton = (ImageView) findViewById(R.id.ivBack);
        rightLayout = findViewById(R.id.vgRight);
        rightTextView = (TextView) findViewById(R.id.tvRight);
        leftTextView = (TextView) findViewById(R.id.tvLeft);
        centerTextView = (TextView) findViewById(R.id.tvCenter);
        rightImageView = (ImageView) findViewById(R.id.ivRight);
        rightImageView2 = (ImageView) findViewById(R.id.ivRight2);
        rightBadgeView = findViewById(R.id.ivRightBadge);
    }

    /**
     * android:text gives the title, android:src the right-hand image.
     */
    void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        CharSequence title = a.getText(R.styleable.NavigationBar_android_text);
        if (title != null) {
            setLeftText(title.toString());
        }
        setRightImageResource(a.getResourceId(R.styleable.NavigationBar_android_src, 0));
        a.recycle();
    }

    public boolean hasBackView() {
        return backButton != null;
    }

    public View getBackView() {
        return backButton;
    }

    public View getRightView() {
        return rightLayout;
    }

    public void setBackViewVisible(boolean visible) {
        if (backButton != null) {
            backButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setLeftText(String text) {
        if (leftTextView != null) {
            leftTextView.setText(text);
        }
    }

    public TextView getTvCenter() {
        return centerTextView;
    }

    /**
     * An empty text hides the right-hand text.
     */
    public void setRightText(String text) {
        if (rightTextView == null) {
            return;
        }
        rightTextView.setText(text);
        rightTextView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setRightTextColor(int color) {
        if (rightTextView != null) {
            rightTextView.setTextColor(color);
        }
    }

    /**
     * 0 hides the right-hand image.
     */
    public void setRightImageResource(int imageResId) {
        showImage(rightImageView, imageResId);
    }

    /**
     * The first image sits at the far right, the second to its left; 0 hides either.
     */
    public void setRightImages(int imageResId, int imageResId2) {
        showImage(rightImageView, imageResId);
        showImage(rightImageView2, imageResId2);
    }

    public void setRightBadgeVisible(boolean visible) {
        if (rightBadgeView != null) {
            rightBadgeView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private static void showImage(ImageView view, int imageResId) {
        if (view == null) {
            return;
        }
        if (imageResId == 0) {
            view.setVisibility(GONE);
        } else {
            view.setImageResource(imageResId);
            view.setVisibility(VISIBLE);
        }
    }
}
