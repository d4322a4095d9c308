/*
 * Shows a prompt for unlocking a picture book as an overlay on the activity's decor view: a cover
 * with a lock icon, a reader count, a title and up to two buttons whose roles depend on whether
 * VIP is enabled. show inflates a new alert on every call, fills it in and fades it in. Inflation
 * runs initViews first, which builds the cover and wires the buttons, and only after that does
 * setText choose the texts for the lock type. With VIP enabled, the lock icon and the confirm
 * button report an unlock choice and the VIP button opens the VIP page; with VIP disabled the
 * confirm button and title are hidden and the VIP button takes over the unlock role. Exits go
 * through hide, which fades the view out and removes it.
 */
package com.alvevel.reading.book.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.explain.model.LockStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.CornerImageView;

/**
 * 解锁弹窗
 */

public class PictureBookUnLockAlert extends LinearLayout {
    private BookView bookView;
    private CornerImageView coverView;
    private ImageView closeView;
    private TextView readerCountView;
    private TextView titleView;
    private View containerView;
    private TextView confirmView;
    private TextView vipView;

    private boolean hiding = true;
    private UnlockCheckListener checkListener;

    public PictureBookUnLockAlert(Context context) {
        super(context);
    }

    public PictureBookUnLockAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureBookUnLockAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PictureBookUnLockAlert(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Each call inflates and adds a new alert even if one is already showing; activity must not be
     * null.
     */
    public static void show(Activity activity, String pictureBookCover, long readerCount, LockStatus unLockType, UnlockCheckListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parentFl = (FrameLayout) activity.getWindow().getDecorView();
        PictureBookUnLockAlert alert = (PictureBookUnLockAlert) inflater.inflate(R.layout.view_picture_book_unlock, parentFl, false);
        // Alpha is set to 0 before the view is added, so it never appears at full opacity ahead of
        // the 300 ms fade-in.
        alert.setAlpha(0.f);
        alert.setPictureBookCover(pictureBookCover);
        alert.setPlayCount(readerCount);
        alert.setText(unLockType);
        alert.setOnCheck(listener);
        // Clearing hiding enables hide and the false result from outside touches.
        alert.setHiding(false);
        parentFl.addView(alert);
        alert.animate().alpha(1.f).setDuration(300).start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bookView = (BookView) findViewById(R.id.bookView);
        readerCountView = (TextView) findViewById(R.id.tvReaderCount);
        titleView = (TextView) findViewById(R.id.tvTitle);
        confirmView = (TextView) findViewById(R.id.tvConfirm);
        vipView = (TextView) findViewById(R.id.tvVip);
        coverView = (CornerImageView) findViewById(R.id.imvBg);
        containerView = findViewById(R.id.vgContainer);
        closeView = (ImageView) findViewById(R.id.imvClose);
        initViews();
    }

    private void initViews() {
        //按屏幕宽度比例设置弹窗宽度
        int sliderWidth = (int) (DisplayUtil.getScreenWidth(getContext()) * 632.f / 750.f);
        ViewGroup.LayoutParams params = containerView.getLayoutParams();
        params.width = sliderWidth;
        containerView.setLayoutParams(params);

        int coverSize = DisplayUtil.dpToPx(123, getContext());
        bookView.setBookSize(coverSize);

        // The lock icon is centred on the cover above the overlay drawable; tapping it reports the
        // unlock choice and closes the alert.
        ImageView icon = new ImageView(getContext());
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconParams);
        icon.setImageResource(R.drawable.picture_book_lock);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(ActivityHelper.getActivity(PictureBookUnLockAlert.this),
                        "Sign_Explain", "分享解锁点击");
                if (checkListener != null) {
                    checkListener.onResult(true);
                }
                hide();
            }
        });
        Bitmap bitmap = AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.picture_book_unlock_alert_cover);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // addCoverOverlay adds the drawable first and the icon second, so the icon is drawn on
        // top.
        bookView.addCoverOverlay(drawable, icon);

        //设置圆角
        int cornerSize = DisplayUtil.dpToPx(15, getContext());
        coverView.setCorner(cornerSize, cornerSize, 0, 0);
        bitmap = AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.checkin_dlg_bg);
        coverView.setImageBitmap(bitmap);

        AppComponents.getImageLoader().displayResourceLarge(R.drawable.icon_close_dlg, closeView);

        if (AppComponents.getVipInfo().isEnabled()) {
            // With VIP enabled the confirm button is the unlock action and reports true.
            confirmView.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(ActivityHelper.getActivity(PictureBookUnLockAlert.this),
                            "Sign_Explain", "分享解锁点击");
                    if (checkListener != null) {
                        checkListener.onResult(true);
                    }
                    hide();
                }
            });
            confirmView.setVisibility(VISIBLE);
        } else {
            confirmView.setVisibility(GONE);
        }


        if (AppComponents.getVipInfo().isEnabled()) {
            // With VIP enabled the VIP button opens the VIP page, but only if the activity is not
            // destroyed, and it never calls the listener; the alert closes either way.
            vipView.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    Activity activity = ActivityHelper.getActivity(PictureBookUnLockAlert.this);
                    ShareReport.reportEvent(activity, "Sign_Explain", "开通VIP解锁讲解");
                    if (!BaseActivity.isDestroy(activity)) {
                        VipProfileActivity.startFromContext(activity, 21);
                    }
                    hide();
                }
            });
            vipView.setVisibility(VISIBLE);
            vipView.setText(R.string.vip_unlock);
        } else {
            // Without VIP this button repeats the unlock action and keeps its layout text until
            // setText replaces it.
            vipView.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(ActivityHelper.getActivity(PictureBookUnLockAlert.this),
                            "Sign_Explain", "分享解锁点击");
                    if (checkListener != null) {
                        checkListener.onResult(true);
                    }
                    hide();
                }
            });
        }

        // Without VIP the title is hidden, so the lock-type title set later by setText stays
        // invisible.
        if (!AppComponents.getVipInfo().isEnabled()) {
            titleView.setVisibility(GONE);
        }
        // This event is reported on every inflation, that is, once for each show call.
        ShareReport.reportEvent(ActivityHelper.getActivity(PictureBookUnLockAlert.this),
                "Sign_Explain", "绘本封面点击");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The false result is sent only while the alert is active; hide then sets hiding, so later
        // events of the same gesture do not report again.
        if (!hiding && checkListener != null) {
            checkListener.onResult(false);
        }
        hide();
        return true;
    }

    private void setHiding(boolean hiding) {
        this.hiding = hiding;
    }

    /**
     * The early return turns repeated calls during the fade into no-ops; the view is removed from
     * its parent only when the 300 ms animation ends.
     */
    private void hide() {
        if (hiding) {
            return;
        }
        hiding = true;
        animate().alpha(0.f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup parent = (ViewGroup) PictureBookUnLockAlert.this.getParent();
                if (parent != null) {
                    parent.removeView(PictureBookUnLockAlert.this);
                }
            }
        }).start();
    }

    private void setPictureBookCover(String pictureBookCover) {
        if (bookView != null) {
            bookView.setBookCover(pictureBookCover);
        }
    }

    private void setPlayCount(long readerCount) {
        if (readerCountView != null) {
            // The reader count is passed to the formatted string as an int.
            readerCountView.setText(getContext().getString(R.string.study_count, (int)readerCount));
        }
    }

    /**
     * Puts the lock-type title and button text on whichever button is the unlock action: confirm
     * when VIP is enabled, the VIP button otherwise. Lock types other than share and sign-in leave
     * the layout's texts unchanged, and lockStatus must not be null.
     */
    private void setText(LockStatus lockStatus) {

        if (lockStatus.getStatus() == LockType.shareLock.getValue()) {
            titleView.setText(R.string.share_to_unlock_circle);
            if (AppComponents.getVipInfo().isEnabled()) {
                confirmView.setText(R.string.share_to_unlock_button);
            } else {
                vipView.setText(R.string.share_to_unlock_button);
            }

        } else if (lockStatus.getStatus() == LockType.signInLock.getValue()) {
            titleView.setText(R.string.sign_to_unlock_desc);
            if (AppComponents.getVipInfo().isEnabled()) {
                confirmView.setText( R.string.sign_to_unlock_button);
            } else {
                vipView.setText(R.string.sign_to_unlock_button);
            }
        }
    }

    private void setOnCheck(UnlockCheckListener listener) {
        checkListener = listener;
    }

    public interface UnlockCheckListener {
        /**
         * 选择解锁时为 true，关闭弹窗时为 false
         */
        void onResult(boolean succ);
    }
}
