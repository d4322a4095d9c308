/*
 * Draws a book cover as a framed card. A bottom-centred container with a book background holds the
 * cover image and a narrow decoration strip at its top-left, and a VIP badge sits at the top right
 * of the whole view. The constructors only build these children; setBookSize must be called before
 * they get real sizes, because every dimension scales from that one value. computeSizes and
 * computeHeight repeat the same arithmetic statically, so callers can get the cover and view
 * dimensions without creating a view.
 */
package com.alvevel.reading.book.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.image.ImageLoader;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;

/**
 * 绘本封面视图
 */

public class BookView extends FrameLayout {

    private CornerImageView coverImage;
    private ImageView vipIcon;
    private FrameLayout coverContainer;
    /**
     * Stays -1 until setBookSize runs, so getBookSize returns -1 for a view that has not been
     * sized.
     */
    private int bookSize = -1;
    private View albumDecoration;

    public BookView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public BookView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BookView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public BookView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        //init cover image
        coverContainer = new FrameLayout(context);
        LayoutParams coverLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Bottom-centred, so once setBookSize enlarges the outer view the container keeps equal
        // side margins and all the extra height lands above it.
        coverLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        // setBackground exists from API 16; older versions use setBackgroundDrawable and the
        // BitmapDrawable constructor that takes no Resources.
        if (Build.VERSION.SDK_INT >= 16) {
            coverContainer.setBackground(new BitmapDrawable(getResources(), AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.bg_book)));
        } else {
            coverContainer.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.bg_book)));
        }

        addView(coverContainer, coverLayoutParams);

        //init vip icon
        vipIcon = new ImageView(context);
        // MATCH_PARENT is only a starting size; setBookSize replaces the badge's width and height
        // and keeps this gravity.
        LayoutParams vipLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vipLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(vipIcon, vipLayoutParams);
        vipIcon.setVisibility(INVISIBLE);

        coverImage = new CornerImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The cover image is added before the decoration, so the decoration is drawn above it.
        coverContainer.addView(coverImage, coverParams);
        albumDecoration = new View(context);
        albumDecoration.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.vip_book_album_decoration));
        FrameLayout.LayoutParams albumParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coverContainer.addView(albumDecoration, albumParams);
    }

    /**
     * Everything scales by width / 270. For size 100: width = 94, height = (int)(94 * 1.1296296) =
     * 106, scale ≈ 0.348, corner radius (int)6.96 = 6, badge (int)38.3 = 38 px square; the view
     * becomes 94 + 2 * 2 = 98 wide and 106 + 4 = 110 tall.
     */
    public void setBookSize(int size) {
        bookSize = size;
        int width = (int)(size * 0.9440559f);
        int height = (int)(width * 1.1296296f);

        float whole_width = 270.0f;
        float scale = width * 1.0f / whole_width;
        int cornerRadius = (int) (20.0f * scale);
        int vipIconWidth = (int) (110 * scale);
        int vipIconHeight = vipIconWidth;

        // The existing layout params are changed in place, so the view must already have them, as
        // an inflated or added view does, before this is called.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width + (int) (8 * scale) * 2;
        layoutParams.height = height + (int) (12 * scale);
        setLayoutParams(layoutParams);

        FrameLayout.LayoutParams coverContainerlayoutParams = (FrameLayout.LayoutParams) coverContainer.getLayoutParams();
        coverContainerlayoutParams.height = height;
        coverContainerlayoutParams.width = width;
        // padding
        coverContainer.setPadding(0, 0, (int) (10 * scale), 0);
        coverContainer.setLayoutParams(coverContainerlayoutParams);
        coverImage.setCorner(0, cornerRadius, cornerRadius, 0);

        // The decoration strip is as wide as the corner radius and spans the full cover height.
        FrameLayout.LayoutParams decorateParams = new FrameLayout.LayoutParams(cornerRadius, height);
        albumDecoration.setLayoutParams(decorateParams);
        FrameLayout.LayoutParams vipIconParams = (FrameLayout.LayoutParams) vipIcon.getLayoutParams();
        vipIconParams.height = vipIconHeight;
        vipIconParams.width = vipIconWidth;
        vipIcon.setLayoutParams(vipIconParams);
        // The badge image is loaded only here, so a view that was never sized shows an empty badge
        // even after showVipHint makes it visible.
        AppComponents.getImageLoader().displayResource(R.drawable.icon_vip_hint, vipIcon);
    }

    public int getBookSize() {
        return bookSize;
    }

    public void showVipHint() {
        // Follows the app-wide VIP setting at call time; when VIP is off this acts like
        // hideVipHint.
        if (AppComponents.getVipInfo().isEnabled()) {
            vipIcon.setVisibility(VISIBLE);
        } else {
            hideVipHint();
        }
    }

    public void hideVipHint() {
        vipIcon.setVisibility(INVISIBLE);
    }

    /**
     * Returns the cover image's drawing area as (width, height). For size 100: base width 94,
     * minus (int)(94 / 270 * 10) = 3 gives 91, and height (int)(94 * 1.1296296) = 106.
     */
    public static Pair<Integer, Integer> computeSizes(int size) {
        int baseWidth = (int)(size * 0.9440559f);
        int width = baseWidth - (int)(baseWidth / 270.0f * 10);
        int height = (int)(baseWidth * 1.1296296f);
        return new Pair<>(width, height);
    }

    /**
     * The optional background goes in first and imvOverLay second, so the overlay is drawn above
     * the background, and both are drawn above the cover and decoration; imvOverLay is added with
     * whatever layout params it already carries.
     */
    public void addCoverOverlay(Drawable background, ImageView imvOverLay) {
        if (null != background) {
            ImageView imv = new ImageView(getContext());
            imv.setBackgroundDrawable(background);
            FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            coverContainer.addView(imv, coverParams);
        }
        coverContainer.addView(imvOverLay);
    }

    /**
     * An OutOfMemoryError thrown while the load is started falls back to showing the bundled
     * default cover.
     */
    public void setBookCover(String coverUrl) {
        ImageLoader imageLoader = AppComponents.getImageLoader();
        try {
            imageLoader.displayImage(coverUrl, coverImage, R.drawable.book_default_cover);
        } catch (OutOfMemoryError error) {
            AppComponents.getImageLoader().displayResource(R.drawable.book_default_cover, coverImage);
        }
    }

    public void setBookCoverBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
        } else {
            // With a null bitmap the default cover is decoded at the view's current width and
            // height, which are 0 before the first layout pass.
            coverImage.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmap(R.drawable.book_default_cover, getWidth(), getHeight()));
        }
    }

    /**
     * Outer view height for a given size, equal to what setBookSize assigns: size 100 gives 106 +
     * (int)(94 / 270 * 12) = 106 + 4 = 110.
     */
    public static int computeHeight(int size) {
        int width = (int)(size * 0.9440559f);
        return (int)(width * 1.1296296f) + (int)(width * 1.0f / 270.0f * 12);
    }
}
