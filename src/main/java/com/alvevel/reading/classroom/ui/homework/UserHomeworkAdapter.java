/*
 * Shows one row per homework topic for a single student. The ClassCheckTopics source also resolves
 * each topic's book, level and submitted product. A row without a product shows a not-finished
 * label, hides its buttons and drops its click handlers. A row with a product shows its publish
 * time, a play button with a widened touch area and a like button that depends on displayMode, and
 * opens the product detail when tapped. The holder remembers the product last bound to the row, so
 * like callbacks that finish after the row is recycled leave it unchanged.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.homework.ClassCheckTopics;
import com.alvevel.reading.classroom.homework.HomeworkTopic;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.ui.widgets.PictureBookLikeButton;
import com.alvevel.ui.widgets.VoicePlayButton;

import java.util.Calendar;

/**
 * 个人作业详情adapter
 */

class UserHomeworkAdapter extends DataSourceAdapter<HomeworkTopic> {
    /**
     * This is both the list data and the lookup for a topic's book, product and level, keyed by
     * the topic's business id.
     */
    private final ClassCheckTopics homeworkData;
    /**
     * Only the value 2 shows an active like button; any other value makes it invisible but keeps
     * its space.
     */
    private final int displayMode;

    public UserHomeworkAdapter(Context context, ClassCheckTopics homeworkData, int displayMode) {
        super(context, homeworkData);
        this.displayMode = displayMode;
        this.homeworkData = homeworkData;
    }

    @Override
    protected View createView(int i, View view, ViewGroup viewGroup) {
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.user_homework_item, viewGroup, false);
            UserHomeworkHolder homeworkHolder = new UserHomeworkHolder();
            homeworkHolder.cover = (ImageView) view.findViewById(R.id.ivCover);
            homeworkHolder.level = (TextView) view.findViewById(R.id.tvLevel);
            homeworkHolder.productName = (TextView) view.findViewById(R.id.tvProductName);
            homeworkHolder.publishTime = (TextView) view.findViewById(R.id.tvPublishTime);
            homeworkHolder.likeButton = (PictureBookLikeButton) view.findViewById(R.id.btnLike);
            homeworkHolder.playButton = (VoicePlayButton) view.findViewById(R.id.ivPlay);

            view.setTag(homeworkHolder);
        }
        UserHomeworkHolder homeworkHolder = (UserHomeworkHolder) view.getTag();
        HomeworkTopic topic = dataSource.itemAt(i);
        final BookInfo bookInfo = homeworkData.getBook(topic.getTopicBussId());
        // A null product means no submission exists for the topic, which selects the not-finished
        // branch below.
        final ProductInfo product = homeworkData.getProduct(topic.getTopicBussId());
        LevelInfo levelInfo = homeworkData.getLevel(bookInfo);
        // These final copies let the anonymous listeners and the posted runnable reach this row's
        // view and holder.
        final View itemView = view;
        final UserHomeworkHolder holder = homeworkHolder;
        // Recording the bound product is what lets the like callbacks notice that the row has
        // since been rebound to another topic.
        holder.product = product;
        // 4 dp converted to pixels for the cover's corner radius, for example 8 px at 2x density.
        int roundCorner = DisplayUtil.dpToPx(4.0F, context);
        // Mended: loadImage's third argument is a placeholder resource id, so the radius went in as
        // a (missing) drawable id; displayRounded takes the radius.
        AppComponents.getImageLoader().displayRounded(bookInfo == null ? " " : bookInfo.getTinyCoverUrl(), homeworkHolder.cover, roundCorner);
        homeworkHolder.level.setText(levelInfo.getName());
        // mutate gives this row its own copy of the drawable's state, so setting this level's
        // color does not recolor other views using the same resource.
        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_collection_level).mutate();
        gradientDrawable.setColor(LevelInfo.getLevelColor(context, levelInfo));
        homeworkHolder.level.setBackgroundDrawable(gradientDrawable);
        homeworkHolder.productName.setText(bookInfo == null ? " " : bookInfo.getTitle());
        // Clearing both listeners keeps a recycled row from still playing or opening a product it
        // showed earlier.
        if (product == null) {
            homeworkHolder.publishTime.setText(context.getString(R.string.class_user_homework_not_finish));
            homeworkHolder.likeButton.setVisibility(View.GONE);
            homeworkHolder.playButton.setVisibility(View.GONE);
            homeworkHolder.playButton.setOnClickListener(null);
            view.setOnClickListener(null);
        } else {
            // When the formatted time starts with the current year, substring(5) drops the four
            // year digits and the dash, so only the "MM-dd HH:mm" part remains; other years keep
            // the full pattern.
            String nowYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            // The publish time is in seconds and is scaled to milliseconds before formatting.
            String publishTime = TimeUtil.formatTime((product.getPublishTime() * 1000L), "yyyy-MM-dd HH:mm");
            if (nowYear.equals(publishTime.substring(0, 4))) {
                publishTime = publishTime.substring(5, publishTime.length());
            }
            homeworkHolder.publishTime.setText(publishTime);
            // display mode 2 lets the viewer like the product
            if (displayMode == 2) {
                homeworkHolder.likeButton.setVisibility(View.VISIBLE);
                homeworkHolder.likeButton.setLiked(product.isLike());
                homeworkHolder.likeButton.hideText();
                homeworkHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View view) {
                        ClickTracker.reportClick(view);
                        // Chooses unlike or like from the product's like flag at click time; the
                        // button animates only after the helper reports success, and errors leave
                        // it unchanged.
                        if (product.isLike()) {
                            AppComponents.getProductLikeHelper().unlike(product, new ProductLikeHelper.LikeCallback() {
                                @Override
                                public void onSuccess() {
                                    // If the row was rebound to another product while the request
                                    // was pending, the result belongs to a row no longer shown, so
                                    // it is ignored.
                                    if (holder.product != product) return;
                                    holder.likeButton.setLikedWithAnim(false);
                                }

                                @Override
                                public void onError(String s) {

                                }
                            });
                        } else {
                            AppComponents.getProductLikeHelper().like(product, new ProductLikeHelper.LikeCallback() {
                                @Override
                                public void onSuccess() {
                                    if (holder.product != product) return;
                                    holder.likeButton.setLikedWithAnim(true);
                                }

                                @Override
                                public void onError(String s) {

                                }
                            });
                        }
                    }
                });
            } else {
                homeworkHolder.likeButton.setVisibility(View.INVISIBLE);
            }

            homeworkHolder.playButton.setVisibility(View.VISIBLE);
            // Stopping on every bind resets a recycled row's playback state before it shows the
            // new product.
            homeworkHolder.playButton.stop();

            homeworkHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    holder.playButton.click(product.getProductId());
                }
            });

            // Posted so it runs after layout, when itemView has a real width; before layout
            // getWidth returns 0.
            homeworkHolder.playButton.post(new Runnable() {
                @Override
                public void run() {
                    if (context == null) {
                        return;
                    }
                    Rect rect = new Rect();
                    holder.playButton.getHitRect(rect);
                    // All four sides from getHitRect are overwritten: the touch area is the row's
                    // right 40 dp, from the top down to 75 dp. For a 1080 px row at 3x density
                    // that is left 960, right 1080, top 0, bottom 225.
                    rect.bottom = DisplayUtil.dpToPx(75.0F, context);
                    rect.right = itemView.getWidth();
                    rect.top = 0;
                    rect.left = itemView.getWidth() - DisplayUtil.dpToPx(40.0F, context);
                    TouchDelegate touchDelegate = new TouchDelegate(rect, holder.playButton);
                    // The delegate is set on the button's direct parent, so the rectangle is in
                    // that parent's coordinates, and each bind replaces any earlier delegate
                    // there.
                    ViewParent parent = holder.playButton.getParent();
                    if (parent != null) {
                        View parentView = (View) parent;
                        parentView.setTouchDelegate(touchDelegate);
                    }
                }
            });


            // Tapping anywhere else on the row opens the submitted product's detail page.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    ProductDetailActivity.openDetailRoute(context, product.getProductId());
                }
            });
        }

        return view;
    }

    /**
     * Caches the row's child views and the product last bound, which the like callbacks compare
     * against.
     */
    private class UserHomeworkHolder {
        ImageView cover;
        TextView level;
        TextView productName;
        TextView publishTime;
        PictureBookLikeButton likeButton;
        VoicePlayButton playButton;
        ProductInfo product;
    }
}
