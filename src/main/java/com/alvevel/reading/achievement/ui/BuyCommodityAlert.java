/*
 * Shows one achievement commodity as an overlay on top of the activity's root view. The static
 * show method inflates the view, hands it the commodity, piece count, tips text, bitmap cache and
 * listeners, and fades it in. setCommodity fills the name, price, image, sell count and action
 * button, then refreshes a buyer list; onDataChanged turns that list into up to two buyer avatars.
 * Depending on state, the action button sends visitors to registration, unsaleable items to their
 * route, bought items to sharing, users short of shells to the book list, and everyone else to a
 * buy request. A successful buy redraws the view as bought and plays a scale-then-blink animation;
 * dismiss fades the view out and removes it.
 */
package com.alvevel.reading.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.image.ImageMessage;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.SoundHelper;
import cn.obvalia.talk.ui.utils.share.ShareReporter;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.Commodity;
import com.alvevel.reading.achievement.data.CommodityBitmapCache;
import com.alvevel.reading.achievement.data.CommodityBuyRecord;
import com.alvevel.reading.achievement.data.CommodityOnSaleList;
import com.alvevel.reading.achievement.data.ExpInfo;
import com.alvevel.reading.app.home.guide.AchievementAnimator;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.ui.widgets.CornerImageView;
import com.alvevel.ui.widgets.LoadingIndicator;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import com.alvevel.ui.widgets.hint.LeftMultiStyleAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the buyer list through DataSource.DataObserver and receives share results as the
 * ShareHelper.ShareListener passed to ShareBuilder.
 */
public class BuyCommodityAlert extends ConstraintLayout
        implements DataSource.DataObserver, ShareHelper.ShareListener {

    private ImageView closeView;
    private TextView nameView;
    private TextView originDescView;
    private ImageView moreView;
    private ImageView commodityImage;
    private CornerImageView hintImage;
    private ImageView starImage;
    private TextView exchangeHintView;
    private TextView expCountView;
    private TextView pieceCountView;
    private TextView sellCountView;
    private TextView exchangeButton;
    private TextView arView;
    private HintTextView sharePromptView;
    private LoadingIndicator loadingIndicator;

    private View usersView;
    private ImageView firstAvatar;
    private ImageView secondAvatar;

    /**
     * Bitmap cache keyed by commodity id, used only when the commodity is not bought and
     * pieceCount is above zero. A missing bitmap is requested here, and its arrival is announced
     * through EventBus as kPieceBitmapCreated.
     */
    private CommodityBitmapCache pieceManager;
    /**
     * Created lazily on the first setCommodity with a limit of 2 records. Later setCommodity
     * calls, such as the redraw after a purchase, reuse it and only refresh it.
     */
    private CommodityOnSaleList buyerList;
    private Commodity commodity;
    /**
     * Picks the image source: 0 shows the preview image and any larger value shows the cached
     * piece bitmap. buyCommodity also reads it, treating exactly 4 as a complete set for
     * analytics.
     */
    private int pieceCount;
    /**
     * Blocks a second buy request while one is in flight. It is set before the request is sent and
     * cleared first thing in its callback.
     */
    private boolean exchanging = false;
    /**
     * When non-empty, the bought state gets an icon on the button and a prompt bubble, and sharing
     * goes straight to one platform instead of the share sheet.
     */
    private String showTips;
    private BuyListener buyListener;
    private DismissListener dismissListener;
    /**
     * Set by the first dismiss and never reset, so the fade, the removal and the dismiss callback
     * each happen once per instance.
     */
    private boolean dismissing;
    /**
     * Cast to Activity for routing and sharing, so this view must be inflated with an Activity
     * context, as show does.
     */
    private final Context context;


    /**
     * Receives the ExpInfo parsed from a successful buy response, after the manager has been
     * updated with it.
     */
    public interface BuyListener {
        void onExchanged(ExpInfo result);
    }

    /**
     * Fired as soon as dismiss starts, before the fade-out finishes and before the view is
     * removed.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public BuyCommodityAlert(Context context) {
        super(context);
        this.context = context;
    }

    public BuyCommodityAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BuyCommodityAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Returns without showing anything if the activity is destroyed or has no root view. The
     * setters must run before setCommodity, because setCommodity reads pieceManager, pieceCount
     * and showTips to choose the image source and the button state. The alert starts at alpha 0
     * and fades to 1 over 300 ms.
     */
    public static void show(Activity activity, Commodity commodity, int pieceCount, String showTips,
                            CommodityBitmapCache pieceManager, BuyCommodityAlert.BuyListener buyListener,
                            DismissListener dismissListener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        // When the activity is hosted inside a parent activity, the overlay is attached to the
        // parent's root view so it covers the whole screen.
        if (null != activity.getParent()) {
            activity = activity.getParent();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup container = ActivityHelper.getRootView(activity);
        if (null == container) {
            return;
        }

        // Inflated with attachToRoot false, so the container supplies layout params but the view
        // is added only after it is configured. The cast requires the layout's root element to be
        // this class.
        BuyCommodityAlert alert = (BuyCommodityAlert) inflater
                .inflate(R.layout.view_alert_buy_commodity, container, false);
        alert.setPieceManager(pieceManager);
        alert.setPieceCount(pieceCount);
        alert.setCommodityShowTips(showTips);
        alert.setCommodity(commodity);
        alert.setAlpha(0);

        alert.setBuyCommodityListener(buyListener);
        alert.setOnDismissListener(dismissListener);
        container.addView(alert);
        alert.animate().alpha(1).setDuration(300).start();
    }

    /**
     * Runs during inflation, before any setter in show, so commodity is still null while listeners
     * and static images are set up here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeView = findViewById(R.id.imvClose);
        nameView = findViewById(R.id.tvName);
        commodityImage = findViewById(R.id.imvCommodity);
        hintImage = findViewById(R.id.imvHint);
        originDescView = findViewById(R.id.tvOriginDesc);
        starImage = findViewById(R.id.imvStar);
        expCountView = findViewById(R.id.tvExpCount);
        pieceCountView = findViewById(R.id.tvPieceCount);
        sellCountView = findViewById(R.id.tvSellCount);
        exchangeButton = findViewById(R.id.tvExchange);
        exchangeHintView = findViewById(R.id.tvExchangeHint);
        arView = findViewById(R.id.tvAr);
        sharePromptView = findViewById(R.id.tvSharePrompt);
        loadingIndicator = findViewById(R.id.imvLoading);
        usersView = findViewById(R.id.vgUsers);
        moreView = findViewById(R.id.imvMore);
        secondAvatar = findViewById(R.id.imvSecond);
        firstAvatar = findViewById(R.id.imvFirst);
        initListeners();
    }

    // True when the commodity is not bought yet and costs more shells than the user has left.
    private boolean canExchange() {

        // For example, price 120 with 100 shells remaining returns true. A bought commodity
        // returns false whatever its price. A true result sends the button to the book list rather
        // than to a purchase.
        if (!commodity.isBought() &&
                commodity.getPrice() > AchievementManager.getInstance().getExpInfo().getRemain()) {
            return true;
        } else {
            return false;
        }

    }

    private void initListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                BuyCommodityAlert.this.dismiss();
            }
        });

        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Visitors are stopped before any commodity checks, an analytics event is logged,
                // and registration is opened.
                if (AppComponents.getAccount().isVisitor()) {
                    //如果是游客，提示注册
                    ShareReport.reportEvent(context, "Visitor_Version", "成就页点击兑换");
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                // A null commodity does nothing. An unsaleable, unbought item opens its page and
                // closes the alert. A bought item goes to sharing; since the bought check comes
                // first, this also holds for items that are both bought and unsaleable.
                if (null == commodity || commodity.isBought() || commodity.isUnsaleable()) {
                    if (null != commodity && !commodity.isBought() && commodity.isUnsaleable()) {
                        openCommodityPage(commodity);
                        dismiss();
                        return;
                    } else if (null != commodity && commodity.isBought()) {
                        // The extra analytics event is logged only when a tips text was supplied;
                        // shareCommodity logs its own event either way.
                        if (!TextUtils.isEmpty(showTips)) {
                            ShareReport.reportEvent(context, "My_Collection",
                                    "点击炫耀一下（奖100贝壳）_成就动物");
                        }
                        shareCommodity();
                        return;
                    } else {
                        return;
                    }
                }

                // Discounted items always go to buyCommodity, even when the user is short of
                // shells; only regular items that are short of shells go to the book list.
                if (canExchange() && !commodity.isDiscount()) {
                    //打开选书列表
                    ShareReport.reportEvent(getContext(),
                            "My_Collection", "读书赚贝壳点击");
                    BookDifficultyListActivity.open((Activity) getContext());
                    dismiss();
                } else {
                    buyCommodity();
                }

            }
        });

        // initListeners runs once per inflated instance, so the width percentage is halved exactly
        // once even though reshow creates new alerts.
        View contentView = findViewById(R.id.vgContainer);
        if (!DisplayUtil.isPad(getContext())) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentView.getLayoutParams();
            // Applied only on non-pad screens; e.g. a percent width of 0.8 becomes 0.4.
            layoutParams.matchConstraintPercentWidth /= 2;
        }

        // Only the first of the four corner arguments is non-zero: 10 dp converted to pixels.
        hintImage.setCorner(DisplayUtil.dpToPx(10, getContext()), 0, 0, 0);

        loadImages();
    }

    /**
     * Loads only bundled drawables; none of them depend on the commodity.
     */
    private void loadImages() {
        // Posted through the star view's message queue, so the load runs after the current
        // inflation pass finishes.
        starImage.post(new Runnable() {
            @Override
            public void run() {
                AppComponents.getImageLoader().displayResource(R.drawable.image_star, starImage);
            }
        });

        AppComponents.getImageLoader()
                .displayResourceLarge(R.drawable.icon_read_loading_white, loadingIndicator);

        // The more icon is decoded at a fixed 20 dp square and set directly as a bitmap.
        int iconSize = DisplayUtil.dpToPx(20, getContext());
        moreView.setImageBitmap(AppComponents.getImageLoader().
                loadBitmapSized(R.drawable.more_white, iconSize, iconSize));

        AppComponents.getImageLoader().displayResourceLarge(R.drawable.btn_close, closeView);
    }


    /**
     * Fades this instance out and shows a fresh one in the given activity with the same commodity,
     * pieces, tips, cache and listeners. The new instance re-inflates and fetches its buyers
     * again.
     */
    public void reshow(Activity activity) {
        dismiss();
        show(activity, commodity, pieceCount, showTips, pieceManager, buyListener, dismissListener);
    }

    /**
     * A null commodity is ignored and the previous one stays. Called from show and again after a
     * successful buy, so it first hides the piece count, the exchange hint and the origin
     * description, and later the share prompt and the AR view. This keeps a redraw from carrying
     * over the old state.
     */
    private void setCommodity(final Commodity commodity) {
        if (null == commodity) {
            return;
        }

        this.commodity = commodity;
        pieceCountView.setVisibility(GONE);
        exchangeHintView.setVisibility(GONE);
        originDescView.setVisibility(GONE);
        nameView.setText(commodity.getName());
        if (null != this.commodity && this.commodity.isDiscount()) {
            // The discount badge is only ever set, never cleared here, so a redraw of a discounted
            // item keeps it.
            AppComponents.getImageLoader().
                    displayResourceLarge(R.drawable.icon_commodity_discount_dlg,
                            hintImage);
        }
        // The piece badge shows only for unbought items that have at least one piece.
        if (pieceCount > 0 && !this.commodity.isBought()) {
            pieceCountView.setVisibility(VISIBLE);
            pieceCountView.setText(String.valueOf(pieceCount));
        }

        // The hint is formatted with the shortfall: price 120 with 100 remaining shows 20.
        long expRemain = AchievementManager.getInstance().getExpInfo().getRemain();
        boolean canExchange = canExchange();
        if (canExchange) {
            exchangeHintView.setVisibility(VISIBLE);
            exchangeHintView.setText(getContext().getString(R.string.commodity_exchange_hint,
                    commodity.getPrice() - expRemain));
        }

        // Bought items load the full image asynchronously and keep the old image if loading fails.
        // Items with no pieces show the preview. Otherwise the cached piece bitmap is used, or it
        // is requested and delivered later through onEventMainThread. Each path stops the loading
        // indicator once it has a result.
        if (commodity.isBought()) {
            AppComponents.getImageLoader().loadBitmapAsync(commodity.getImageUrl(),
                    new ImageLoader.LoadCompleteListener() {
                        @Override
                        public void onLoadComplete(boolean success, Bitmap b, String url) {
                            loadingIndicator.stopLoading();
                            if (null != b && success) {
                                commodityImage.setImageBitmap(b);
                            }
                        }
                    });
        } else if (pieceCount == 0) {
            AppComponents.getImageLoader()
                    .displayWithListener(commodity.getPreviewImageUrl(), commodityImage,
                            new ImageLoader.LoadCompleteListener() {
                                @Override
                                public void onLoadComplete(boolean success, Bitmap b, String url) {
                                    loadingIndicator.stopLoading();
                                }
                            });
        } else {
            Bitmap bitmap = pieceManager.getBitmap(this.commodity.getId());
            if (null != bitmap) {
                loadingIndicator.stopLoading();
                commodityImage.setImageBitmap(bitmap);
            } else {
                // Registering before requestBitmap means a created event posted during the request
                // is not missed.
                EventBus.getDefault().register(this);
                pieceManager.requestBitmap(commodity);
            }
        }

        // The paint persists across redraws, so any strike-through left by an earlier discount
        // render is cleared first.
        expCountView.getPaint().setFlags(expCountView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        if (!commodity.isUnsaleable()) {
            expCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_seashell,
                    0, 0, 0);
            String text;
            // Bought and discounted items both show the original price. Discounted items strike it
            // through, and the discounted price appears on the button instead.
            if (this.commodity.isBought()) {
                text = String.valueOf(commodity.getOriginPrice());
            } else if (this.commodity.isDiscount()) {
                text = String.valueOf(commodity.getOriginPrice());
                // setFlags replaces every paint flag, leaving only strike-through and
                // anti-aliasing.
                expCountView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                text = String.valueOf(commodity.getPrice());
            }
            expCountView.setText(text);
        } else {
            // Unsaleable items drop the shell icon and show a description instead of a price.
            expCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            expCountView.setText(R.string.commodity_unsaleable_desc);
        }

        if (!commodity.isBought() && commodity.isDiscount()) {
            originDescView.setVisibility(View.VISIBLE);
        }

        // The sell count shown here includes the local increment made after a purchase.
        String str = this.getResources().getString(R.string.commodity_sell_count_format);
        sellCountView.setText(String.format(str, commodity.getSellCount()));

        // This commodity shows neither its sell count nor its buyers.
        if (this.commodity.getId() == 247260945455118L) {
            // onDataChanged checks the same id to hide the buyer avatars.
            sellCountView.setVisibility(View.GONE);
        }

        sharePromptView.setVisibility(GONE);

        arView.setVisibility(GONE);
        arView.setOnClickListener(null);

        // Defaults of 15 dp horizontal padding and no icon are restored on every render; only the
        // discount branch widens the padding, to 38 dp.
        int padding = DisplayUtil.dpToPx(15, getContext());
        exchangeButton.setPadding(padding, 0, padding, 0);
        exchangeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Button states are checked in the order bought, unsaleable, discounted, regular, the same
        // precedence the click handler uses.
        if (this.commodity.isBought()) {
            if (!TextUtils.isEmpty(showTips)) {
                exchangeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.commodity_show_icon, 0, 0, 0);
            }
            exchangeButton.setText(R.string.show_off);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_green_selector);
            if (!TextUtils.isEmpty(showTips)) {
                sharePromptView.setVisibility(VISIBLE);
                new HintAttrBuilder(getContext())
                        .setStyleAdapter(new LeftMultiStyleAdapter())
                        .setHint(R.drawable.publish_wx_share_hint)
                        .setHintOffset(DisplayUtil.dpToPx(8, getContext()))
                        .setHintLocation(0.7f).setText(showTips)
                        .setPadding(10, 6)
                        .setTextSize(14)
                        .setTextColor(Color.WHITE)
                        .setBg(ContextCompat.getColor(getContext(), R.color.red_bg_2),
                                DisplayUtil.dpToPx(15, getContext()))
                        .build(sharePromptView);
            }
        } else if (this.commodity.isUnsaleable()) {
            exchangeButton.setText(R.string.commodity_get_it);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else if (commodity.isDiscount()) {
            exchangeButton.setText(getContext().getString(R.string.discount_exchange,
                    commodity.getPrice()));
            padding = DisplayUtil.dpToPx(38, getContext());
            exchangeButton.setPadding(padding, 0, padding, 0);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else {
            // Reuses the earlier canExchange result: short of shells gives the read-to-earn text,
            // and anything else gives the plain exchange text.
            if (canExchange) {
                exchangeButton.setText(R.string.commidity_read_book_get_it);
            } else {
                exchangeButton.setText(R.string.exchange);
            }
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        }

        if (null == this.buyerList) {
            this.buyerList = new CommodityOnSaleList(commodity.getId());
            this.buyerList.registerObserver(this);
            this.buyerList.setLimit(2);
        }
        // Refreshed on every render, including the redraw after a purchase; results arrive in
        // onDataChanged.
        this.buyerList.refresh();
    }

    /**
     * Subscriber method named for greenrobot EventBus main-thread delivery. Only piece-created
     * events carrying this commodity's id update the image; the value must be a boxed Long.
     */
    public void onEventMainThread(EnumValue e) {
        if (e.getType() == CommodityBitmapCache.PieceEvent.kPieceBitmapCreated) {
            long cid = (Long) e.getValue();
            if (cid == this.commodity.getId()) {
                loadingIndicator.stopLoading();
                commodityImage.setImageBitmap(pieceManager.getBitmap(cid));
            }
        }
    }

    @Override
    public void onDataChanged() {
        // With no records, or for the excluded commodity id, the avatar group is hidden.
        if (buyerList.itemCount() >= 1 && commodity.getId() != 247260945455118L) {
            usersView.setVisibility(VISIBLE);
            final CommodityBuyRecord firstRecord = (CommodityBuyRecord) buyerList.itemAt(0);
            UserInfo firstUser = buyerList.getUser(firstRecord.getUid());
            // A buyer whose user info is missing gets an empty URL, so the default avatar
            // placeholder is shown.
            AppComponents.getImageLoader()
                    .displaySmall(null != firstUser ? firstUser.getAvatar() : "", firstAvatar, R.drawable.default_avatar);
            // One record shows only the first avatar. Two records show both, and the more icon
            // appears only when the list reports further pages. In every case a tap on the group
            // opens the full buyer list for this commodity.
            if (buyerList.itemCount() < 2) {
                secondAvatar.setVisibility(GONE);
                moreView.setVisibility(GONE);
                usersView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View v) {
                        ClickTracker.trackClick(v);
                        ShareReport.reportEvent(context, "My_Collection", "查看成就获得点击");
                        CommodityBuyListActivity.LAUNCHER.open(context, commodity.getId());
                    }
                });
            } else {
                secondAvatar.setVisibility(VISIBLE);
                CommodityBuyRecord secondRecord = (CommodityBuyRecord) buyerList.itemAt(1);
                UserInfo secondUser = buyerList.getUser(secondRecord.getUid());
                AppComponents.getImageLoader()
                        .displaySmall((null != secondUser) ? secondUser.getAvatar() : "", secondAvatar, R.drawable.default_avatar);

                if (!buyerList.hasMore()) {
                    moreView.setVisibility(GONE);
                    usersView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                            ClickTracker.trackClick(v);
                            ShareReport.reportEvent(context, "My_Collection", "查看成就获得点击");
                            CommodityBuyListActivity.LAUNCHER.open(context, commodity.getId());
                        }
                    });
                } else {
                    usersView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                            ClickTracker.trackClick(v);
                            ShareReport.reportEvent(context, "My_Collection", "查看成就获得点击");
                            CommodityBuyListActivity.LAUNCHER.open(context, commodity.getId());
                        }
                    });
                    moreView.setVisibility(VISIBLE);
                }

            }
        } else {
            usersView.setVisibility(GONE);
        }
    }

    private void setPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }

    private void setCommodityShowTips(String str) {
        this.showTips = str;
    }

    private void setBuyCommodityListener(BuyListener listener) {
        this.buyListener = listener;
    }

    private void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private void setPieceManager(CommodityBitmapCache pieceManager) {
        this.pieceManager = pieceManager;
    }

    /**
     * Any touch not consumed by a child closes the alert. Returning true consumes the touch, so it
     * does not reach views under the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    /**
     * Fades out over 300 ms and then removes the view from its parent, if it still has one. The
     * dismiss listener is called right away rather than after the fade.
     */
    private void dismiss() {
        if (dismissing) {
            return;
        }

        dismissing = true;
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup container = (ViewGroup) getParent();
                if (null != container) {
                    container.removeView(BuyCommodityAlert.this);
                }
            }
        }).start();

        if (null != dismissListener) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Both axes scale through 1, 1.2, 0.8, 1.1, 0.9 and back to 1 over 700 ms. When that ends, the
     * star appears, blinks, and the exchange sound plays.
     */
    private void playShakeAnimation() {

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleXAnim = ObjectAnimator
                .ofFloat(commodityImage, "scaleX",
                        1f, 1.2f, 0.8f, 1.1f, 0.9f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator
                .ofFloat(commodityImage, "scaleY",
                        1f, 1.2f, 0.8f, 1.1f, 0.9f, 1f);
        set.setDuration(700);
        set.play(scaleXAnim).with(scaleYAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                starImage.setVisibility(VISIBLE);
                playBlinkAnimation();
                SoundHelper.play(context, R.raw.commodity_exchange);
            }
        });
        set.start();
    }

    /**
     * Alpha runs 1, 0, 1, 0, 1, 0 over 1200 ms, giving three blinks that end invisible before the
     * star is hidden.
     */
    private void playBlinkAnimation() {
        ObjectAnimator blinkAnim = ObjectAnimator.ofFloat(starImage,
                "alpha", 1, 0, 1, 0, 1, 0);
        blinkAnim.setDuration(1200);
        blinkAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                starImage.setVisibility(GONE);
            }
        });
        blinkAnim.start();
    }

    /**
     * Opens the commodity's route if it has one; otherwise shows the unsaleable tip as a toast.
     */
    private void openCommodityPage(Commodity commodity) {
        if (!TextUtils.isEmpty(commodity.getRoute())) {
            Router.getInstance().open((Activity) context, commodity.getRoute());
        } else {
            ToastUtil.show(commodity.getUnsaleableTip());
        }
    }

    /**
     * Repeated taps are ignored while a request is pending, and the button is also made
     * unclickable. The callback restores both before it checks the result.
     */
    private void buyCommodity() {
        if (exchanging) {
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("commodityid", commodity.getId());
        } catch (JSONException ignored) {
        }

        exchanging = true;
        LoadingDialog.show((Activity) getContext());
        exchangeButton.setClickable(false);
        ApiHelper.sendRequest("/base/growthsystem/commodity/buy", param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                LoadingDialog.dismiss((Activity) getContext());
                exchanging = false;
                exchangeButton.setClickable(true);
                if (httpTask.result.success) {
                    // The success event and analytics are posted before the response is parsed. If
                    // ext or expinfo is missing, the JSONException skips the rest, so the view
                    // stays unbought.
                    EventBus.getDefault().post(new EnumValue(AchievementManager.ExpEventType.ExchangeSucc));
                    ShareReport.reportEvent(context, "My_Collection", "兑换成功");
                    if (commodity.isDiscount()) {
                        ShareReport.reportEvent(context, "My_Collection",
                                "特价成就兑换成功");
                    }
                    // Analytics uses one label when pieceCount is exactly 4 and another for any
                    // other count, including 0.
                    if (pieceCount == 4) {
                        ShareReport.reportEvent(context, "My_Collection",
                                "碎片攒齐兑换动物");
                    } else {
                        ShareReport.reportEvent(context, "My_Collection",
                                "碎片未齐兑换动物");
                    }
                    try {
                        JSONObject jsonObject = httpTask.result.json.getJSONObject("ext")
                                .getJSONObject("expinfo");

                        com.alvevel.reading.achievement.data.ExpInfo expInfo = new ExpInfo();
                        expInfo.parseJson(jsonObject);

                        commodity.setBought(true);
                        commodity.setSellCount(commodity.getSellCount() + 1);
                        // Redraws before the manager's shells are updated; this is harmless
                        // because a bought commodity makes canExchange false whatever the
                        // remaining shells are.
                        setCommodity(commodity);

                        // Once bought, the full image replaces the piece bitmap, so piece events
                        // are no longer needed.
                        EventBus.getDefault().unregister(BuyCommodityAlert.this);
                        playShakeAnimation();
                        AchievementManager.getInstance().setExpInfo(expInfo);
                        if (null != buyListener) {
                            buyListener.onExchanged(expInfo);
                        }

                        AchievementAnimator.getInstance().loadItems();

                        ToastUtil.show(context
                                .getString(R.string.exchange_success));
                    } catch (JSONException ignored) {
                    }

                } else {
                    ShareReport.reportEvent(context, "My_Collection", "兑换失败");
                    ToastUtil.show(httpTask.result.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the picture of this commodity for the current user as owner. Without tips, the share
     * sheet opens; with tips, the image URL is shared directly to kWeiXinCircle. Results come back
     * through onShareClick and onShareReturn.
     */
    private void shareCommodity() {
        if (null == commodity) {
            return;
        }

        final Activity activity = (Activity) getContext();
        ShareReport.reportEvent(activity, "My_Collection", "点击炫耀一下_成就动物");

        final String shareTitle = activity.getString(R.string.share);
        Params params = new Params();
        params.put("owner", AppComponents.getAccount().getUserId());
        params.put("commodityid", commodity.getId());
        LoadingDialog.show(activity);
        ApiHelper.sendRequest("/ugc/picturebook/user/achievement/picture/get",
                params.toJson(), new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        LoadingDialog.dismiss(activity);
                        if (httpTask.result.success) {
                            JSONObject entJson = httpTask.result.json.optJSONObject("ent");
                            // A missing ent object ends the flow silently once the loading dialog
                            // is closed.
                            if (null == entJson) {
                                return;
                            }
                            String pictureJson = entJson.optString("picture");
                            if (null == pictureJson) {
                                return;
                            }
                            ImageMessage image = new ImageMessage().parseJson(pictureJson);
                            if (TextUtils.isEmpty(showTips)) {
                                ShareBuilder.shareImage(activity, shareTitle, image,
                                        BuyCommodityAlert.this);
                            } else {
                                ShareBuilder.shareImageUrl((Activity) context,
                                        image.getOriginUrl(), ShareConfig.SharePlatform.kWeiXinCircle,
                                        BuyCommodityAlert.this);
                            }
                        } else {
                            ToastUtil.show(httpTask.result.getMessage());
                        }
                    }
                });
    }

    @Override
    public void onShareReturn(boolean succ, ShareConfig.SharePlatform platform) {
        if (succ) {
            ShareReport.reportEvent(context, "My_Collection", "分享成功_成就动物");
            ShareReporter.uploadShare("commodityshow", platform.getValue(),
                    new ShareReporter.ShareCallback() {
                        @Override
                        public void onShared() {
                            EventBus.getDefault().post(new EnumValue(AchievementManager.ExpEventType.ShareCommodity));
                        }
                    });
        }
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {
        dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }
}
