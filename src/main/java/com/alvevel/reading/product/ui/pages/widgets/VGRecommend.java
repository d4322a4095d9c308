/*
 * A panel inflated from a layout that shows either three recommended book covers under a title or
 * a single trial-request entry with an author avatar. It turns taps into navigation plus event
 * reports. onFinishInflate looks up the child views and sizes the covers. showRecommendBooks and
 * showTrailDirect then each set which group is visible and install click listeners. Either show
 * method can be called later to switch modes, since each sets the visibility of every group it
 * touches.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

public class VGRecommend extends LinearLayout {

    private BookView bookOne;
    private BookView bookTwo;
    private BookView bookThree;
    private TextView titleView;
    private View trailDirectView;
    private View booksContainer;
    private ImageView authorImage;
    private ImageView goImage;

    public VGRecommend(Context context) {
        super(context);
    }

    public VGRecommend(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VGRecommend(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VGRecommend(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Children are looked up only here, so the view must be inflated from XML with these ids; if
     * it is built in code the fields stay null, and the show methods need them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bookOne = (BookView) findViewById(R.id.bvOne);
        bookTwo = (BookView) findViewById(R.id.bvTwo);
        bookThree = (BookView) findViewById(R.id.bvThree);
        booksContainer = findViewById(R.id.vgRecommendBooks);
        titleView = (TextView) findViewById(R.id.tvRecommendTitle);
        trailDirectView = findViewById(R.id.vgTrailDirect);
        authorImage = (ImageView) findViewById(R.id.imvAuthor);
        goImage = (ImageView) findViewById(R.id.imvGo);
        bindBookSizes();
    }

    private void bindBookSizes() {
        // Every cover is set to 73 dp, converted to pixels for this device.
        bookOne.setBookSize(DisplayUtil.dpToPx(73, getContext()));
        bookTwo.setBookSize(DisplayUtil.dpToPx(73, getContext()));
        bookThree.setBookSize(DisplayUtil.dpToPx(73, getContext()));

        // The arrow icon goes through the app image loader, the same way the remote images do.
        AppComponents.getImageLoader().loadDrawable(R.drawable.icon_go, goImage);
    }

    public void showTrailDirect(String avatar, final String directURL) {
        trailDirectView.setVisibility(VISIBLE);
        booksContainer.setVisibility(GONE);
        titleView.setVisibility(GONE);

        // The avatar is loaded from the given string, with default_avatar as the fallback image.
        AppComponents.getImageLoader().loadAvatar(avatar, authorImage, R.drawable.default_avatar);
        trailDirectView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The host Activity is found from the view rather than cast from its context; if
                // none is found, the tap is only recorded by ClickTracker.
                Activity activity = ActivityHelper.getActivityFromView(VGRecommend.this);
                if (null != activity) {
                    // The event is reported before the router opens directURL.
                    ShareReport.reportEvent(activity, "Book_Record", "快让妈妈申请试听点击");
                    Router.getInstance().open(activity, directURL);
                }
            }
        });
    }

    /**
     * All three books must be non-null. type 0 opens the listening pages and 1 opens the book
     * detail; any other type only records the click. Each call replaces the click listeners of all
     * three books. The title text is set and the title is made visible again, also after
     * showTrailDirect.
     */
    public void showRecommendBooks(final int type, final BookInfo one, final BookInfo two, final BookInfo three) {
        trailDirectView.setVisibility(GONE);
        booksContainer.setVisibility(VISIBLE);
        titleView.setVisibility(VISIBLE);
        titleView.setText(R.string.recommend_book);

        bookOne.setBookCover(one.getTinyCoverUrl());
        bookTwo.setBookCover(two.getTinyCoverUrl());
        bookThree.setBookCover(three.getTinyCoverUrl());

        // Each listener captures type and its own BookInfo from this call.
        bookOne.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (type == 0) {
                    // The listening pages get both the book id and its screen value.
                    ReadingPagesBaseActivity.openListeningPages(getContext(), one.getBookId(), one.getScreen());
                    // The current screen is closed only when the view's context is itself an
                    // Activity; a wrapped context leaves it open while the new page starts.
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                    // The category is "Book_Read" for the listening branch and "Book_Record" for
                    // the detail branch, with the same label.
                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Read", "推荐读书");
                } else if (type == 1) {
                    // The detail page needs only the book id.
                    PictureBookDetailActivity.startDetailFromContext(getContext(), one.getBookId());
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }

                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Record", "推荐读书");
                }

            }
        });

        // Same flow as the first book, using the second BookInfo.
        bookTwo.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (type == 0) {
                    ReadingPagesBaseActivity.openListeningPages(getContext(), two.getBookId(), two.getScreen());
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Read", "推荐读书");
                } else if (type == 1) {
                    PictureBookDetailActivity.startDetailFromContext(getContext(), two.getBookId());
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Record", "推荐读书");
                }
            }
        });

        // Same flow again for the third BookInfo.
        bookThree.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (type == 0) {
                    ReadingPagesBaseActivity.openListeningPages(getContext(), three.getBookId(), three.getScreen());
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Read", "推荐读书");
                } else if (type == 1) {
                    PictureBookDetailActivity.startDetailFromContext(getContext(), three.getBookId());
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }

                    ShareReport.reportEvent(VGRecommend.this.getContext(), "Book_Record", "推荐读书");
                }

            }
        });
    }
}
