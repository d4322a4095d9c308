/*
 * Shows the top entry of a talent-show ranking as a standalone header view, with avatar, name,
 * age, VIP badge, book title, level, score, rank badge, like button and share button. The
 * constructor inflates the layout and offsets it with negative top padding. setData must then be
 * called to fill every view, attach all click handlers and set the padding back to zero, so the
 * header becomes visible only after it has been bound. clickShare replays a tap on the share
 * button, so it does something only after setData has attached that button's listener.
 */
package com.alvevel.reading.talentshow.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ShareType;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.talentshow.rank.TalentShowRankEntry;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.PictureBookLikeButton;

public class EnrollHeadView extends LinearLayout {

    private TextView rankText;
    private ImageView avatarView;
    private TextView nameText;
    private ImageView vipIcon;
    private TextView titleText;
    private TextView levelText;
    private TextView ageText;
    private TextView scoreText;
    private ImageView rankTagView;
    private PictureBookLikeButton likeButton;
    private TextView shareButton;

    public EnrollHeadView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot false and then calling addView makes the inflated root the
        // single child of this LinearLayout.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.enroll_head, this, false);
        addView(v);

        rankText = (TextView) v.findViewById(R.id.tvRank);
        avatarView = (ImageView) v.findViewById(R.id.imvAuthor);
        nameText = (TextView) v.findViewById(R.id.tvName);
        ageText = (TextView) v.findViewById(R.id.tvAge);
        vipIcon = (ImageView) v.findViewById(R.id.ivVip);
        titleText = (TextView) v.findViewById(R.id.tvTitle);
        levelText = (TextView) v.findViewById(R.id.tvLevel);
        scoreText = (TextView) v.findViewById(R.id.tvScore);
        rankTagView = (ImageView) v.findViewById(R.id.ivRankTag);
        likeButton = (PictureBookLikeButton) v.findViewById(R.id.tvLike);
        shareButton = (TextView) v.findViewById(R.id.tvShare);

        // Hidden above the top until data is bound
        setPadding(0, DisplayUtil.dpToPx(-140.0F, getContext()) - 20, 0, 0);
    }

    /**
     * Every argument except vipInfo is dereferenced without a check, so the rank entry, user,
     * book, product and level must be non-null; a null vipInfo only hides the badge.
     */
    public void setData(final TalentShowRankEntry rankEntry, final UserInfo userInfo, VipStatus vipInfo, final BookInfo bookInfo, final ProductInfo product, final LevelInfo level) {

        AppComponents.getImageLoader().loadImage(userInfo.getAvatar(), avatarView, R.drawable.default_avatar);
        nameText.setText(userInfo.getName());
        avatarView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute(getContext(), userInfo.getId());
            }
        });

        // The birthday is multiplied by 1000 as a long to get milliseconds for TimeFormatter. An
        // author aged 15 gets " • " plus the formatted age; at 16 or older the text is cleared, so
        // a value from an earlier call does not remain.
        long birthday = userInfo.getBirthday() * 1000L;
        int age = TimeFormatter.getAgeYears(birthday);
        if (age < 16) {
            ageText.setText(" • " + TimeFormatter.formatAge(getContext(), birthday));
        } else {
            ageText.setText("");
        }

        // The badge needs both the author's VIP status and the current account's VIP status.
        // Otherwise it is hidden and its listener removed, so a handler from a previous binding
        // cannot fire.
        if (vipInfo != null && vipInfo.isVip() && AppComponents.getVipInfo().isVip()) {
            vipIcon.setVisibility(VISIBLE);
            vipIcon.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(getContext(), "Picbook_Page", "VIP点击");
                    VipProfileActivity.startFromContext(getContext(), 11);
                }
            });
        } else {
            vipIcon.setVisibility(GONE);
            vipIcon.setOnClickListener(null);
        }

        rankText.setText(String.valueOf(rankEntry.getRank()));
        titleText.setText(bookInfo.getTitle());
        scoreText.setText(String.format(getContext().getString(R.string.read_score_format), product.getScore()));
        likeButton.setLiked(product.isLike());
        likeButton.setText(String.valueOf(product.getLikeCount()));

        // The tag is made visible first and hidden only for ranks past 3, so calling setData again
        // fixes a tag an earlier call hid. Rank 2 shows the second-place image, and rank 4 hides
        // the tag.
        long rank = rankEntry.getRank();
        rankTagView.setVisibility(VISIBLE);
        if (rank == 1) {
            rankTagView.setImageResource(R.drawable.rank_first);
        } else if (rank == 2) {
            rankTagView.setImageResource(R.drawable.rank_second);
        } else if (rank == 3) {
            rankTagView.setImageResource(R.drawable.rank_third);
        } else {
            rankTagView.setVisibility(GONE);
        }
        levelText.setText(level.getName());

        shareButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(getContext(), "Spotlight_Palfish", "分享我的作品成功");
                // The click event has already been reported when this check runs; without a host
                // Activity the method returns without opening any share UI.
                Activity activity = ActivityHelper.getActivity(EnrollHeadView.this);
                if (activity == null) {
                    return;
                }

                ShareBuilder shareBuilder = new ShareBuilder(activity);
                String shareTip = activity.getString(R.string.share_circle_tip);
                String content = activity.getString(R.string.talent_show_enroll_share_content);

                // If the product belongs to the logged-in user, the own-work title is used;
                // otherwise the title is formatted from the author's name and the book title.
                String title = product.getUid() == AppComponents.getAccountManager().getUserId()
                        ? activity.getString(R.string.talent_show_enroll_share_title)
                        : activity.getString(R.string.share_title_others_product_detail, userInfo.getName(),
                        bookInfo.getTitle());

                // shareProduct receives only the product, so the book, author and level are
                // attached to it first.
                product.setBook(bookInfo);
                product.setAuthor(userInfo);
                bookInfo.setLevelInfo(level);

                  // Only a successful return reports the share, with the platform converted to a
                  // code by ShareType; the click callback is empty.
                  cn.obvalia.talk.ui.utils.share.ShareHelper.shareProduct(shareBuilder, shareTip, product
                          , false, true, title
                          , content, new ShareHelper.ShareListener() {
                                @Override
                                public void onShareClick(ShareConfig.SharePlatform platform) {

                                }

                                @Override
                                public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
                                    if (success) {
                                        ProductManager.reportShare(product,ShareType.toPlatformCode(platform));
                                    }
                                }
                            }, null, ShareConfig.SharePlatform.kAll);
            }
        });

        // Taps on the avatar, VIP badge, like and share views go to their own listeners; a tap
        // anywhere else on the header opens the product detail page.
        setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ProductDetailActivity.openDetailRoute(getContext(), product.getProductId());
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // While phone binding is required, a tap opens registration and returns without
                // touching the like state.
                if (AppComponents.getAccountManager().isPhoneBindRequired()) {
                    InputPhoneNumberActivity.openRegisterFromContext(getContext());
                    return;
                }
                // Like or unlike is chosen from the product's flag at tap time. onError is empty,
                // so a failed request leaves the button as it was.
                if (product.isLike()) {
                    //取消点赞
                    AppComponents.getProductLikeHelper().unlike(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            // After success the count is read back from the product, so the label
                            // shows whatever count the like helper left on that object.
                            likeButton.setLikedWithAnim(false);
                            likeButton.setText(Long.toString(product.getLikeCount()));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                } else {
                    AppComponents.getProductLikeHelper().like(product, new ProductLikeHelper.LikeCallback() {
                        @Override
                        public void onSuccess() {
                            likeButton.setLikedWithAnim(true);
                            likeButton.setText(Long.toString(product.getLikeCount()));
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        });

        // Clearing the padding last reveals the header only after all views and listeners are set.
        setPadding(0, 0, 0, 0);
    }

    /**
     * performClick runs the share listener that setData attached; the null check covers only the
     * field itself.
     */
    public void clickShare(){
        if(shareButton != null){
            shareButton.performClick();
        }
    }


}
