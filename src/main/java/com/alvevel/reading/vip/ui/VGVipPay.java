/*
 * Payment overlay holding a container with wx and ali options and a confirm button. setPayInfo
 * stores the listener, writes the confirm text with or without a coupon reduction, sets the
 * default option, and shows or hides a coupon hint bubble. The chosen option lives only in the
 * selected state of wxPayText and aliPayText; the option clicks keep these two mutually exclusive,
 * and confirm reads them. show() slides and fades the container in, hide() fades the whole overlay
 * out and then sets it GONE, and tapping outside the container also hides it.
 */
package com.alvevel.reading.vip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.MoneyFormatter;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.ui.span.SpaceSpan;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import com.alvevel.ui.widgets.hint.LeftMultiStyleAdapter;

public class VGVipPay extends FrameLayout{

    private View payContainer;
    private TextView wxPayText;
    private TextView aliPayText;
    private TextView confirmText;
    private View wxPayView;
    private View aliPayView;
    private HintTextView couponInfoView;
    /**
     * Each animator is non-null only while it runs, because its end listener nulls it. This lets
     * show and hide tell whether one is already running.
     */
    private AnimatorSet showAnimator;
    private Animator hideAnimator;

    private PayListener payListener;
    /**
     * Set at once by show and hide, not when their animations finish.
     */
    private boolean showing = false;


    public VGVipPay(@NonNull Context context) {
        super(context);
    }

    public VGVipPay(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VGVipPay(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VGVipPay(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        payContainer = findViewById(R.id.vgPayContainer);
        wxPayText = findViewById(R.id.tvWxPay);
        wxPayView = findViewById(R.id.vgWxPay);
        aliPayText = findViewById(R.id.tvAliPay);
        aliPayView = findViewById(R.id.vgAliPay);
        confirmText = findViewById(R.id.tvPayConfirm);
        couponInfoView = findViewById(R.id.tvCouponInfo);
        bindClickListeners();
    }

    /**
     * Called from onFinishInflate. Each listener replaces the one set before, so a second call
     * changes nothing.
     */
    public void bindClickListeners() {
        aliPayView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                aliPayText.setSelected(true);
                wxPayText.setSelected(false);
                // false tells the listener that the ali option is now chosen.
                if (payListener != null) {
                    payListener.onPayTypeChanged(false);
                }
            }
        });

        wxPayView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                wxPayText.setSelected(true);
                aliPayText.setSelected(false);
                if (payListener != null) {
                    payListener.onPayTypeChanged(true);
                }
            }
        });

        confirmText.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Without a listener the click neither confirms nor hides the panel. With one, the
                // wx text's selected state decides the pay type.
                if (payListener != null) {
                    payListener.onConfirm(wxPayText.isSelected());
                    hide();
                }
            }
        });

        // This listener only records the click, but it makes the container consume taps. They then
        // never reach the overlay's own listener below, which hides the panel.
        payContainer.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
            }
        });

        // Taps on the overlay outside the container hide the panel.
        setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                hide();
            }
        });
    }

    public void setPayInfo(PayListener listener, int price, int couponPrice, String couponText, String errText, boolean payWxDefault) {
        // The listener is stored even when the method returns early for a missing context. price
        // and couponPrice go straight to MoneyFormatter.formatMoney.
        payListener = listener;
        if (getContext() == null) {
            return;
        }
        // A positive couponPrice shows the reduced text, while zero or below falls through to the
        // plain text.
        if (couponPrice > 0) {
            String priceString = MoneyFormatter.formatMoney(price);
            String payPrice = getContext().getString(R.string.vip_pay_with_reduce_confirm,
                    MoneyFormatter.getYenSymbol(),
                    priceString,
                    MoneyFormatter.formatMoney(couponPrice));
            // 需要部分代码修改字体
            int moneyIndex = payPrice.indexOf(priceString);
            // The span runs from just after the price text to the end of the string. For example,
            // a price at index 1 with length 5 in a 12-char text gives [6, 12). textEnd holds
            // that end.
            int moneyEnd = moneyIndex + priceString.length();
            int textEnd = payPrice.length();
            SpannableString spannableString = new SpannableString(payPrice);
            // Adds a 12dp SpaceSpan over everything after the price, leaving the price itself
            // outside the span.
            spannableString.setSpan(new SpaceSpan(DisplayUtil.dpToPx(12f, getContext())), moneyEnd, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            confirmText.setText(spannableString);
        } else {
            confirmText.setText(getContext().getString(R.string.vip_pay_confirm, MoneyFormatter.getYenSymbol(), MoneyFormatter.formatMoney(price)));
        }

        // Sets the default option, after which the two selected flags are always opposite.
        wxPayText.setSelected(payWxDefault);
        aliPayText.setSelected(!payWxDefault);

        // 如果有优惠券立即使用的情况
        if (!TextUtils.isEmpty(couponText) && TextUtils.isEmpty(errText)) {
            // The hint appears only with coupon text and no error text. Any error text hides it,
            // even when coupon text is present.
            couponInfoView.setVisibility(VISIBLE);
            Context context = getContext();
            // Builds a centred bubble with white text onto couponInfoView. It passes red_bg and
            // 18dp to setBg, sets a 140dp minimum width, and places the vip_coupon_hint drawable
            // at hint location 0.6 with a 2dp offset.
            new HintAttrBuilder(context)
                    .setBg(ContextCompat.getColor(context, R.color.red_bg), DisplayUtil.dpToPx(18f, context))
                    .setMinWidth(DisplayUtil.dpToPx(140f, context))
                    .setText(HtmlTextUtils.fromHtml(context, couponText))
                    .setTextColor(Color.WHITE)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setHint(R.drawable.vip_coupon_hint)
                    .setHintLocation(0.6f)
                    .setHintOffset(DisplayUtil.dpToPx(2f, context))
                    .setStyleAdapter(new LeftMultiStyleAdapter())
                    .build(couponInfoView);
        } else {
            couponInfoView.setVisibility(GONE);
        }

    }

    public void show() {
        showing = true;
        // Cancelling the fade runs its end listener, which sets both views GONE. The visibility
        // calls after it must follow to undo that, and setAlpha resets an overlay that was partly
        // faded.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        setVisibility(VISIBLE);
        payContainer.setVisibility(VISIBLE);
        // Turns back on the controls that hide() turned off.
        aliPayView.setEnabled(true);
        wxPayView.setEnabled(true);
        confirmText.setClickable(true);
        setAlpha(1f);

        // A slide that is already running is left alone rather than restarted. The container fades
        // from 0.3 to 1 while moving from 230dp below its place back to 0.
        if (showAnimator == null) {
            showAnimator = new AnimatorSet();
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(payContainer, "alpha", 0.3f, 1f);
            ObjectAnimator containerYAnimator = ObjectAnimator.ofFloat(payContainer, "translationY", DisplayUtil.dpToPx(230f, getContext()), 0);
            showAnimator.playTogether(alphaAnimator, containerYAnimator);
            showAnimator.start();
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showAnimator = null;
                }
            });
        }
    }

    /**
     * Option and confirm taps are turned off at once, so they do nothing during the fade. A
     * running show animation is not cancelled and runs alongside the fade.
     */
    public void hide() {
        showing = false;
        aliPayView.setEnabled(false);
        wxPayView.setEnabled(false);
        confirmText.setClickable(false);
        // A second hide during the fade starts no new animation.
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The overlay leaves the layout only after the fade ends.
                    setVisibility(GONE);
                    payContainer.setVisibility(GONE);
                    hideAnimator = null;
                }
            });
            hideAnimator.start();
        }
    }

    /**
     * Reflects the last show or hide call. It is false while the fade is still running, and true
     * while the slide is still running.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * payWx is true when the wx option is chosen and false for ali.
     */
    public interface PayListener {
        void onConfirm(boolean payWx);

        void onPayTypeChanged(boolean payWx);
    }
}
