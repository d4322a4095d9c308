/*
 * Shows one GuideCard as a tappable header: bindData loads the card's icon asynchronously and then
 * calls renderData, which fills the icon, HTML content and optional button text, installs the
 * click handler and fades the header in. A tap opens the card's route, fades the header out unless
 * the card asks to stay, and sends a report when the card needs one. The shown flag becomes true
 * in bindData and false in fadeOut.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.util.common.message.MessageApi;
import com.alvevel.reading.util.guidecard.GuideCard;

public class HomeMessageHead extends RelativeLayout {

    @BindView(R.id.imgIcon)
    ImageView imgIcon;

    @BindView(R.id.tvScholarNotice)
    TextView tvScholarNotice;

    @BindView(R.id.tvFetchSchorlarShip)
    TextView tvFetchScholarNotice;

    private boolean shown;
    private GuideCard data;
    /**
     * Report request in flight; while it is non-null, further taps send no new report, and its
     * finish callback clears it.
     */
    private HttpTask dialog;

    public HomeMessageHead(Context context) {
        super(context);
    }

    public HomeMessageHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeMessageHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeMessageHead(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void bindData(GuideCard data) {
        this.data = data;
        // Marked shown right away, before the icon load finishes and before the header is visible.
        shown = true;

        if (!TextUtils.isEmpty(data.getIcon())) {
            AppComponents.getImageLoader().loadBitmapAsync(data.getIcon(), new ImageLoader.LoadCompleteListener() {
                @Override
                public void onLoadComplete(boolean success, Bitmap bmp, String uri) {
                    // A newer bindData may have replaced the card while the icon loaded; a late
                    // result for the old card is dropped so it cannot overwrite the newer content.
                    if (HomeMessageHead.this.data != data) {
                        return;
                    }
                    // the icon is only shown once it could be loaded
                    if (success && bmp != null) {
                        renderData(data.getIcon(), data);
                    } else {
                        renderData(null, data);
                    }
                }
            });
        } else {
            renderData(null, data);
        }
    }

    private void renderData(String icon, final GuideCard data) {
        if (icon == null) {
            imgIcon.setVisibility(View.GONE);
        } else {
            imgIcon.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().display(icon, imgIcon);
        }

        HtmlTextUtils.setHtmlText(tvScholarNotice, data.getContent());

        if (!TextUtils.isEmpty(data.getButtonText())) {
            tvFetchScholarNotice.setText(data.getButtonText());
            tvFetchScholarNotice.setVisibility(View.VISIBLE);
        } else {
            tvFetchScholarNotice.setVisibility(GONE);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(HomeMessageHead.this);
                if (!TextUtils.isEmpty(data.getRoute()) && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, data.getRoute());
                }
                if (!HomeMessageHead.this.data.keepAfterClick()) {
                    fadeOut();
                    // Disabling stops further taps from reopening the route during the fade;
                    // renderData re-enables the header on the next bind.
                    setEnabled(false);
                }
                if (HomeMessageHead.this.data.needReport() && HomeMessageHead.this.dialog == null) {
                    dialog = MessageApi.report(HomeMessageHead.this.data.getId(), new MessageApi.ReportListener() {
                        @Override
                        public void onFinish() {
                            dialog = null;
                        }
                    });
                }
            }
        });

        setEnabled(true);

        if (getVisibility() != VISIBLE) {
            fadeIn();
        } else {
            // Already visible: stop any fade still running and clear its listener first, so a
            // fade-out begun by an earlier tap does not set GONE when it ends, then force full
            // opacity.
            animate().setListener(null).cancel();
            setAlpha(1);
        }
    }

    private void fadeIn() {
        setAlpha(0);
        setVisibility(VISIBLE);
        // The listener is cleared because the view's property animator keeps the last listener
        // set, which after fadeOut would hide the view at the end of this fade-in.
        animate().alpha(1).setDuration(500).setListener(null).start();
    }

    public void fadeOut() {
        // Cleared before the 300 ms fade starts, so isMessageShown is already false while the
        // header is still fading.
        shown = false;
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(GONE);
            }
        }).start();
    }

    public boolean isMessageShown() {
        return shown;
    }

    public boolean isShowing() {
        return isMessageShown();
    }
}
