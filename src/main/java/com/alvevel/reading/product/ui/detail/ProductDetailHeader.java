/*
 * Builds and fills the header of a product detail screen: the author row (avatar, name, VIP badge,
 * publish time, follow button), a book cover and title, a score badge, and play, reply and like
 * counts. The constructor inflates the layout, looks up the child views and attaches click
 * handling. showProduct must run before any click, because the click handlers read the author,
 * book and product it stores. Clicks open other screens or call the follow and like helpers, and
 * their success callbacks update the same views that showProduct set. The host supplies the reply
 * listener and can refresh the play count on its own.
 */
package com.alvevel.reading.product.ui.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.ui.BookView;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.model.VipStatus;

class ProductDetailHeader implements View.OnClickListener{
    private final View headerView;
    private final Context context;

    private ImageView avatarView;
    private TextView nameView;
    private ImageView vipView;
    private TextView timeView;
    private TextView followView;
    private BookView bookView;
    private TextView scoreView;
    private TextView sourceView;
    private TextView bookNameView;
    private TextView playCountView;
    private TextView replyCountView;
    private TextView praiseCountView;
    private TextView commentTitleView;

    /**
     * Set together by showProduct and read by onClick and its callbacks; they stay null until
     * showProduct has run.
     */
    private UserInfo author;
    private BookInfo book;
    private ProductInfo product;
    private View countLayout;

    /**
     * Optional. When null, a reply tap from a logged-in user does nothing after the guest check.
     */
    private ReplyClickListener replyListener;

    public interface  ReplyClickListener {
        void onReplyClick();
    }

    public ProductDetailHeader(Context context) {
        super();
        this.context = context;
        // Inflated with no parent, so the layout's root layout parameters are not resolved here;
        // the caller attaches the view returned by getView() itself.
        headerView = LayoutInflater.from(context).inflate(R.layout.view_production_detail_header, null);
        bindViews();
        setListeners();
    }

    public View getView() {
        return headerView;
    }

    private void bindViews() {
        avatarView = headerView.findViewById(R.id.ivAuthorAvatar);
        nameView = headerView.findViewById(R.id.tvName);
        vipView = headerView.findViewById(R.id.imvVip);
        timeView = headerView.findViewById(R.id.tvTime);
        followView = headerView.findViewById(R.id.tvFollow);
        bookView = headerView.findViewById(R.id.bookView);
        scoreView = headerView.findViewById(R.id.tvScore);
        sourceView = headerView.findViewById(R.id.tvSource);
        bookNameView = headerView.findViewById(R.id.tvBookName);
        playCountView = headerView.findViewById(R.id.tvPlayCount);
        replyCountView = headerView.findViewById(R.id.tvReplyCount);
        praiseCountView = headerView.findViewById(R.id.tvPraiseCount);
        commentTitleView = headerView.findViewById(R.id.tvCommentTitle);
        countLayout = headerView.findViewById(R.id.rlCount);
    }

    private void setListeners() {
        avatarView.setOnClickListener(this);
        followView.setOnClickListener(this);
        bookView.setOnClickListener(this);

        // The cover gets a size of 143 dp converted to pixels for the device density, e.g. about
        // 429 px on a 3x screen.
        int height  = DisplayUtil.dpToPx(143f, bookView.getContext());
        bookView.setBookSize(height);

        replyCountView.setOnClickListener(this);
        praiseCountView.setOnClickListener(this);
        sourceView.setOnClickListener(this);
        bookNameView.setOnClickListener(this);
        // Tapping any part of the header not covered by a clickable child only reports the click
        // and hides the soft keyboard.
        headerView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                DisplayUtil.hideSoftInput(context, headerView);
            }
        });
    }

    /**
     * productInfo and its author and book are dereferenced without checks, so all three must be
     * non-null. The sections are set VISIBLE first so they appear whatever state the layout
     * started in.
     */
    public void showProduct(ProductInfo productInfo, VipStatus vipStatus) {
        avatarView.setVisibility(View.VISIBLE);
        followView.setVisibility(View.VISIBLE);
        bookView.setVisibility(View.VISIBLE);
        countLayout.setVisibility(View.VISIBLE);
        sourceView.setVisibility(View.VISIBLE);

        this.author = productInfo.getAuthor();
        this.book = productInfo.getBook();
        this.product = productInfo;

        int radius = DisplayUtil.dpToPx(2f, context);
        AppComponents.getImageLoader().loadImage(author.getAvatar(), avatarView,
                R.drawable.default_avatar, -1, radius);

        nameView.setText(author.getDisplayName());
        // The button's selected state and text mirror author.isSelected(), and the follow click
        // reads the same flag to choose between follow and unfollow.
        if (author.isSelected()) {
            followView.setSelected(true);
            followView.setText(context.getString(R.string.read_followed));
        } else {
            followView.setSelected(false);
            followView.setText(context.getString(R.string.read_follow));
        }

        // The badge needs a non-null status that reports VIP and the VIP feature enabled app-wide.
        // INVISIBLE rather than GONE keeps its space, so the name row does not shift.
        if (vipStatus != null && vipStatus.isVip() && AppComponents.getVipInfo().isVipEnabled()) {
            vipView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.INVISIBLE);
        }

        // A rank of 0 or below hides the score. Rank 1 picks the average background and 2 the good
        // one. Any other positive rank, such as 3 or 7, falls to the excellent background, even
        // though the default label comes first in the switch.
        if (productInfo.getRank() > 0) {
            scoreView.setText(String.valueOf(productInfo.getScore()));
            int drawable;
            switch (productInfo.getRank()) {
                default:
                    drawable = R.drawable.icon_score_excellent;
                    break;
                case 1:
                    drawable = R.drawable.icon_score_average;
                    break;
                case 2:
                    drawable = R.drawable.icon_score_good;
                    break;
            }
            scoreView.setBackgroundResource(drawable);
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.INVISIBLE);
        }
        // The publish time is treated as seconds and turned into milliseconds, e.g. 1500000000
        // becomes 1500000000000. The long literal keeps the product from overflowing an int.
        timeView.setText(TimeFormatter.formatTime(this.product.getPublishTime() * 1000L));
        this.playCountView.setText(String.valueOf(this.product.getPlayCount()));
        praiseCountView.setText(String.valueOf(this.product.getLikeCount()));
        // Liked means selected with red text, and not liked means unselected with white_80 text.
        // The like handlers below apply the same pairs.
        if (this.product.isLike()) {
            praiseCountView.setSelected(true);
            praiseCountView.setTextColor(context.getResources().getColor(R.color.main_red));
        } else {
            praiseCountView.setSelected(false);
            praiseCountView.setTextColor(context.getResources().getColor(R.color.white_80));
        }
        bookView.setBookCover(book.getTinyCoverUrl());
        String bookName = book.getTitle();
        bookNameView.setText(bookName);

        // The reply count and the comment title both take their number from getTimeStamp(). The
        // title is the formatted resource string, and below it a literal "s" is appended only for
        // counts above 1, so 0 and 1 keep the bare text while 5 gets the suffix.
        replyCountView.setText(String.valueOf(this.product.getTimeStamp()));

        String countTitle = context.getString(R.string.read_product_commment_count, this.product.getTimeStamp());
        // plural suffix for non-Chinese locales
        if (!DisplayUtil.isChineseLocale() && this.product.getTimeStamp() > 1) {
            countTitle += "s";
        }
        commentTitleView.setText(countTitle);
    }

    /**
     * Dispatches on the clicked view's id after reporting the click. Follow, like and reply first
     * send a guest to phone-number registration and return without doing anything else.
     */
    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        switch (v.getId()) {
            case R.id.ivAuthorAvatar: {
                ShareReport.reportEvent(context, "Detail_Page", "点击作者头像");
                // Opens the author's detail screen by the id stored in showProduct.
                ReadUserDetailActivity.openRoute(context, author.getId());
            }
            break;
            case R.id.tvSource:
            case R.id.tvBookName: {
                ShareReport.reportEvent(context, "Detail_Page", "点击绘本来源");
                // The source and title clicks share one path. The book is bound through
                // ReadingStateManager with 13, and the picture book detail opens only in
                // onComplete, that is, after binding has finished.
                ReadingStateManager.getInstance().bindBook(context, 13, book, new ReadingStateManager.NoOpCallback(){
                    @Override
                    public void onComplete() {
                        PictureBookDetailActivity.startDetailFromContext(context, book.getBookId());
                    }
                });
            }
            break;
            case R.id.tvFollow: {
                if (AppComponents.getAccountManager().isGuest()) {
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                // The current flag decides which request is sent. The author flag and the button
                // change only in onSuccess, so a failed request leaves the button as it was and
                // shows the error text as a toast.
                if (author.isSelected()) {
                    AppComponents.getFollowManager().unfollow(author.getId(), new FollowManager.FollowCallback() {
                        @Override
                        public void onSuccess(long destId, boolean isSelected) {
                            author.setSelected(false);
                            followView.setSelected(false);
                            followView.setText(context.getString(R.string.read_follow));
                        }

                        @Override
                        public void onFailure(long destId, boolean isSelected, String error) {
                            ToastUtil.showToast(error);
                        }
                    });
                } else {
                    AppComponents.getFollowManager().follow(author.getId(), new FollowManager.FollowCallback() {
                        @Override
                        public void onSuccess(long destId, boolean isSelected) {
                            // This event is reported only after a successful follow, not after an
                            // unfollow.
                            ShareReport.reportEvent(context, "Detail_Page", "点击关注");
                            author.setSelected(true);
                            followView.setSelected(true);
                            followView.setText(context.getString(R.string.read_followed));
                            ToastUtil.showToast(R.string.follow_success_tip);
                        }

                        @Override
                        public void onFailure(long destId, boolean isSelected, String error) {
                            ToastUtil.showToast(error);
                        }
                    });
                }
            }
            break;
            case R.id.bookView: {
                ShareReport.reportEvent(context, "Detail_Page", "点击听绘本");
                // Tapping the cover opens the reading pages for this product, passing the book's
                // screen value.
                ReadingPagesBaseActivity.openReadingPagesAt(context, product.getProductId(), book.getScreen(),0);
            }
            break;
            case R.id.tvPraiseCount: {
                if (AppComponents.getAccountManager().isGuest()) {
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                // The current like state picks unlike or like. The views change only on success,
                // and the shown number is read back from product.getLikeCount() rather than
                // counted here. onError is empty, so a failure leaves the views unchanged and
                // shows nothing.
                if (product.isLike()) {
                    AppComponents.getProductLikeHelper().unlike(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            praiseCountView.setSelected(false);
                            praiseCountView.setText(String.valueOf(product.getLikeCount()));
                            praiseCountView.setTextColor(context.getResources().getColor(R.color.white_80));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                } else {
                    AppComponents.getProductLikeHelper().like(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            ShareReport.reportEvent(context, "Detail_Page", "点赞");
                            praiseCountView.setSelected(true);
                            praiseCountView.setText(String.valueOf(product.getLikeCount()));
                            praiseCountView.setTextColor(context.getResources().getColor(R.color.main_red));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
            break;
            case R.id.tvReplyCount: {
                if (AppComponents.getAccountManager().isGuest()) {
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                // Nothing happens when no listener has been set.
                if (this.replyListener != null) {
                    this.replyListener.onReplyClick();
                }
            }
            break;
            default:
                break;
        }
    }

    public void setReplyListener(ReplyClickListener listener) {
        this.replyListener = listener;
    }

    /**
     * Only the text changes; the product's own play count is untouched, so a later showProduct
     * shows getPlayCount() again.
     */
    public void setPlayCount(long count) {
        playCountView.setText(String.valueOf(count));
    }
}
