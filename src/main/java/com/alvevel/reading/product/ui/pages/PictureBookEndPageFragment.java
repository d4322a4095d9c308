/*
 * Shows the closing page after a picture book in one of two states: a read-score panel when the
 * host reports the book as not completed, or an info card when it is completed. The info card
 * holds the author, cover, VIP badge, score badge, and either recommendations or study statistics.
 * All data comes from the hosting activity through EndPageHost. refresh() picks the state;
 * onCreateView calls it once with fromResume true, and reload() calls it with false. The
 * RecommendFetcher created in onCreate is used only by the portrait info card and is cancelled in
 * onDestroy.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.route.Router;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.RecommendFetcher;
import com.alvevel.reading.product.ui.pages.widgets.VGRecommend;
import com.alvevel.reading.user.profile.SelfProfileManager;

/**
 * The hosting activity must implement EndPageHost, because onCreateView casts getActivity() to it
 * without a check.
 */
public class PictureBookEndPageFragment extends Fragment {

    private View rootView;
    private BookView bookView;
    private TextView nameText;
    private TextView scoreView;
    private TextView studyInfoText;
    private VGRecommend recommendView;
    private ImageView bgImage;
    private View dividerView;
    private ImageView avatarImage;
    private ImageView vipIcon;
    private FrameLayout infoCardLayout;
    private EndPageHost host;
    private RecommendFetcher presenter;
    private View readScoreLayout;
    private TextView scoreDescText;
    private TextView endScoreText;
    private ImageView scoreImage;
    private ImageView noScoreImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetcher lives as long as the fragment; onDestroy() cancels its pending request.
        this.presenter = new RecommendFetcher();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The width is compared in dp. For example, a 1080 px screen at density 3 is 360 dp, which
        // is below 660, so the small layout and the 128 dp book size are used.
        int minWidth = 660;
        boolean compressLayout = DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(getContext()), getContext()) < minWidth;
        rootView = inflater.inflate(compressLayout ? R.layout.fragment_read_picturebook_end_page_small : R.layout.fragment_read_picturebook_end_page, container, false);
        infoCardLayout = (FrameLayout) rootView.findViewById(R.id.vgInfoCard);
        bgImage = (ImageView) rootView.findViewById(R.id.imvBg);
        nameText = (TextView) rootView.findViewById(R.id.tvName);
        vipIcon = (ImageView) rootView.findViewById(R.id.imvVip);
        studyInfoText = (TextView) rootView.findViewById(R.id.tvStudyInfo);
        ImageView decoImage = (ImageView) rootView.findViewById(R.id.imvDecoration);
        avatarImage = (ImageView) rootView.findViewById(R.id.imvAvatar);

        bookView = (BookView) rootView.findViewById(R.id.bookView);
        dividerView = rootView.findViewById(R.id.viewDivider);
        scoreView = (TextView) rootView.findViewById(R.id.tvScore);
        recommendView = (VGRecommend) rootView.findViewById(R.id.vgRecommend);

        readScoreLayout = rootView.findViewById(R.id.vgReadScore);
        scoreDescText = (TextView) rootView.findViewById(R.id.tvScoreDesc);
        endScoreText = (TextView) rootView.findViewById(R.id.tvEndScore);
        scoreImage = (ImageView) rootView.findViewById(R.id.imvScore);
        noScoreImage = (ImageView) rootView.findViewById(R.id.imvNoScore);

        // The host is captured here, so refresh() and every callback below depend on onCreateView
        // having run first.
        this.host = (EndPageHost) getActivity();
        //set book size, in pixel
        int bookSize = DisplayUtil.dpToPx(compressLayout ? 128 : 143, rootView.getContext());
        bookView.setBookSize(bookSize);

        //add mask layer
        ImageView imageView = new ImageView(getContext());
        // The listen icon is centered over the book cover, and a tap on it goes to the host rather
        // than being handled here.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_listen, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                host.onListenClick();
            }
        });
        bookView.addCoverOverlay(null, imageView);

        AppComponents.getImageLoader().displayResourceLarge(R.drawable.bg_read_page_end_head, decoImage);
        // This first bind passes true, so showNoScore does not load the no-score bitmap on
        // creation; the image view keeps whatever the layout gives it.
        refresh(true);
        return rootView;
    }

    /**
     * Passes false so that, when no score is present, the no-score bitmap is loaded into its image
     * view.
     */
    public void reload() {
        refresh(false);
    }

    /**
     * Does nothing before the view exists or once the activity is destroyed. It also leaves the
     * views untouched when the host has no score data or the data has no book.
     */
    public void refresh(boolean fromResume) {
        if (null == rootView) {
            return;
        }
        if (BaseActivity.isDestroy(getActivity())) {
            return;
        }

        ProductInfo scoreInfo = this.host.getScoreData();
        if (scoreInfo != null && scoreInfo.getBook() != null) {
            // In the not-completed state the score panel replaces the info card, and the
            // background switches to the vertical end image.
            if (!this.host.isCompleted()) {
                infoCardLayout.setVisibility(View.GONE);
                readScoreLayout.setVisibility(View.VISIBLE);
                Bitmap bitmap = AppComponents.getImageLoader().loadResourceBitmap(getActivity(), R.drawable.img_read_page_end_v);
                bgImage.setImageBitmap(bitmap);

                // A score counts only when it is positive and has non-empty text. For example,
                // score 85 with empty text shows the no-score state.
                if (host.getScoreData() != null && host.getScoreData().getScore() > 0 && !TextUtils.isEmpty(host.getScoreData().getText())) {
                    bindScore();
                } else {
                    showNoScore(fromResume);
                }
            } else {
                // In the completed state the info card is shown with its own background, and
                // bindContent fills it.
                infoCardLayout.setVisibility(View.VISIBLE);
                readScoreLayout.setVisibility(View.GONE);
                Bitmap bitmap = AppComponents.getImageLoader().loadResourceBitmap(getActivity(), R.drawable.bg_read_end_page);
                bgImage.setImageBitmap(bitmap);

                bindContent();
            }
        }
    }

    /**
     * Shows the numeric score, tinted, with an icon chosen by rank. A rank outside 0 to 3 keeps
     * the defaults, which match rank 0.
     */
    private void bindScore() {
        FragmentActivity activity = getActivity();
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        noScoreImage.setVisibility(View.INVISIBLE);
        scoreImage.setVisibility(View.VISIBLE);
        scoreDescText.setVisibility(View.VISIBLE);
        endScoreText.setVisibility(View.VISIBLE);

        ProductInfo scoreInfo = host.getScoreData();
        endScoreText.setText(String.valueOf(scoreInfo.getScore()));

        int iconId = R.drawable.picture_book_page_bad;
        int color = android.support.v4.content.ContextCompat.getColor(activity, R.color.color_bad);
        switch (scoreInfo.getRank()) {
            case 0:
                iconId = R.drawable.picture_book_page_bad;
                color = android.support.v4.content.ContextCompat.getColor(activity, R.color.color_bad);
                break;
            case 1:
                iconId = R.drawable.picture_book_page_notbad;
                color = android.support.v4.content.ContextCompat.getColor(activity, R.color.color_not_bad);
                break;
            case 2:
                iconId = R.drawable.picture_book_page_good;
                color = android.support.v4.content.ContextCompat.getColor(activity, R.color.color_good);
                break;
            case 3:
                // Within rank 3, only a score of exactly 100 gets the perfect icon. For example,
                // 100 shows the perfect icon and 98 shows the excellent one.
                iconId = String.valueOf(scoreInfo.getScore()).equals("100") ? R.drawable.picture_book_page_perfect : R.drawable.picture_book_page_excellent;
                color = android.support.v4.content.ContextCompat.getColor(activity, R.color.color_excellent);
                break;
        }
        scoreImage.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmap(activity, iconId));
        scoreDescText.setText(scoreInfo.getText());
        endScoreText.setTextColor(color);
    }

    /**
     * The score views are made INVISIBLE rather than GONE, so they keep their space and the panel
     * does not shift between the two states.
     */
    private void showNoScore(boolean fromResume) {
        noScoreImage.setVisibility(View.VISIBLE);
        scoreImage.setVisibility(View.INVISIBLE);
        scoreDescText.setVisibility(View.INVISIBLE);
        endScoreText.setVisibility(View.INVISIBLE);

        if (!fromResume) {
            // getContext() is null once the fragment is detached, so the bitmap load is skipped in
            // that case.
            if (getContext() == null) {
                return;
            }
            noScoreImage.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmap(getContext(), R.drawable.picture_book_page_noscore));
        }
    }

    /**
     * Requires non-null score data and book, which refresh() checks before calling. It first
     * clears the score-panel bitmaps left over from the other state.
     */
    private void bindContent() {

        noScoreImage.setImageBitmap(null);
        scoreImage.setImageBitmap(null);

        final Activity activity = getActivity();
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        ProductInfo scoreInfo = this.host.getScoreData();
        BookInfo book = scoreInfo.getBook();

        // A null author shows a single space as the name.
        nameText.setText(scoreInfo.getAuthor() == null ? " " : scoreInfo.getAuthor().getName());

        // The badge needs the VIP feature enabled. In read mode it then follows the signed-in
        // profile's VIP flag; otherwise it follows host.isVip().
        if (AppComponents.getVipInfo().isEnabled() && ((host.isReadMode() && SelfProfileManager.getInstance().isVip()) || (!host.isReadMode() && host.isVip()))) {
            vipIcon.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_user_vip, vipIcon);
        } else {
            vipIcon.setVisibility(View.GONE);
            vipIcon.setImageBitmap(null);
        }

        bookView.setBookCover(book.getTinyCoverUrl());
        // Loads the avatar with a 2 dp dark-blue border.
        AppComponents.getImageLoader().displayWithBorder(scoreInfo.getAuthor().getAvatar(), avatarImage, 0, activity.getResources().getColor(R.color.dark_blue), DisplayUtil.dpToPx(2, activity));

        // The avatar opens its route only outside read mode and only when the host has a non-empty
        // route.
        if (!host.isReadMode() && !TextUtils.isEmpty(host.getRoute())) {

            avatarImage.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (BaseActivity.isDestroy(getActivity())) {
                        return;
                    }

                    ShareReport.reportEvent(getActivity(), "Book_Read", "听绘本+结束页外教头像点击");
                    // The route is read from the host at tap time, not when the listener is set.
                    Router.getInstance().open(getActivity(), host.getRoute());
                }
            });

        }
        dividerView.setVisibility(View.VISIBLE);

        // Recommendations are fetched only in portrait. In landscape the study text, the
        // recommendations and the divider are all hidden.
        if (DisplayUtil.isPortrait(getActivity())) {
            // Loaded books or a redirect show the recommendation view; a failure falls back to the
            // study-statistics text.
            this.presenter.fetchRecommend(host.isReadMode(), host.getScoreData().getBookId(), new RecommendFetcher.RecommendListener() {
                @Override
                public void onBooksLoaded(BookInfo book1, BookInfo book2, BookInfo book3) {
                    recommendView.setVisibility(View.VISIBLE);
                    studyInfoText.setVisibility(View.GONE);
                    // Passes 1 in read mode and 0 otherwise.
                    recommendView.showRecommendBooks(host.isReadMode() ? 1 : 0, book1, book2, book3);
                }

                @Override
                public void onRedirect(String redirectRouter, String imageUrl) {
                    recommendView.setVisibility(View.VISIBLE);
                    studyInfoText.setVisibility(View.GONE);
                    recommendView.showTrailDirect(host.getUserInfo().getAvatar(), imageUrl);
                }

                @Override
                public void onFailed() {
                    studyInfoText.setVisibility(View.VISIBLE);
                    recommendView.setVisibility(View.GONE);

                    LearnStatistics statistics = host.getStudyRecord();
                    // When there are no statistics, the text view stays visible but its text is
                    // not changed.
                    if (null != statistics) {
                        boolean readMode = host.isReadMode();
                        // Read mode counts published items; otherwise the read count is used.
                        long textCount = readMode ? statistics.getPublishCount() : statistics.getReadCount();
                        // Outside read mode the plural format is used when the count is above 1.
                        // For example, 3 picks read_study_listen_format2 and 1 picks
                        // read_study_listen_format.
                        String formatText = String.format(readMode ? activity.getString(R.string.read_study_read_format) :
                                (textCount > 1 ? activity.getString(R.string.read_study_listen_format2) : activity.getString(R.string.read_study_listen_format)), textCount);
                        String countText = Long.toString(textCount);
                        // The first occurrence of the count's digits in the formatted text is
                        // colored main blue at 23 dp. For example, with count 12, "12" is located
                        // and styled.
                        int spanIndex = formatText.indexOf(countText);
                        int color = activity.getResources().getColor(R.color.main_blue);
                        int fontSize = DisplayUtil.dpToPx(23f, activity);
                        SpannableString span = SpanUtils.applyColorAndSize(spanIndex, countText.length(), formatText, color, fontSize);
                        // Only the listen-mode text gets the 13 dp top and 15 dp bottom margins.
                        if (!readMode) {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) studyInfoText.getLayoutParams();
                            layoutParams.bottomMargin = DisplayUtil.dpToPx(15f, activity);
                            layoutParams.topMargin = DisplayUtil.dpToPx(13f, activity);
                            studyInfoText.setLayoutParams(layoutParams);
                        }
                        studyInfoText.setText(span);
                    }
                }
            });
        } else {
            studyInfoText.setVisibility(View.GONE);
            recommendView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }

        setScoreView(scoreView, scoreInfo.getScore(), scoreInfo.getRank());
    }

    /**
     * A positive score is drawn over a rank background: ranks 0, 1 and 2 have their own icons, and
     * any other rank uses the excellent icon. A score of zero or below hides the badge but keeps
     * its space.
     */
    private void setScoreView(TextView scoreView, int score, int rank) {
        if (score > 0) {
            scoreView.setText(Integer.toString(score));
            int icon = R.drawable.icon_score_excellent;

            switch (rank) {
                case 0:
                    icon = R.drawable.icon_score_basic;
                    break;
                case 1:
                    icon = R.drawable.icon_score_average;
                    break;
                case 2:
                    icon = R.drawable.icon_score_good;
                    break;
                default:
                    break;
            }

            scoreView.setBackgroundResource(icon);
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cancelRequest();
    }

    /**
     * getScoreData() is called several times within one refresh rather than once, so each call
     * should return the same data during a bind.
     */
    public interface EndPageHost {
        boolean isCompleted();

        boolean isReadMode();

        ProductInfo getScoreData();

        LearnStatistics getStudyRecord();

        UserInfo getUserInfo();

        void onListenClick();

        String getRoute();

        boolean isVip();
    }

}
