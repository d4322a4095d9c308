/*
 * A score popup shown as an overlay on the activity's decor view. The static show call reuses an
 * existing instance or inflates one, and showScore cancels any running animations and any pending
 * dismissal before it fills in the score and plays a scale-and-fade entry. When the entry
 * finishes, a delayed runnable dismisses the popup, except for the score text "100", where the end
 * of the eye-blink and light-spin set schedules the dismissal instead. Dismissal runs on timeout
 * or on a click, fades the frame out, removes the view from its parent and then calls the
 * listener.
 */
package com.alvevel.reading.product.ui.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.product.ui.pages.widgets.BoarderTextView;
import com.alvevel.reading.product.ui.pages.widgets.SprayView;

public class PictureBookPageScoreDlg extends FrameLayout implements View.OnClickListener {

    private View alertDlgFrame;
    private TextView scoreText;
    private ImageView bgImage;
    private SprayView sprayView;
    private ImageView leftEye;
    private ImageView rightEye;
    private ImageView light;
    private Animator entryAnimator;
    private Animator blinkAnimator;
    private Animator dismissAnimator;
    /**
     * Blocks a second dismiss and lets the fade-out end callback skip removal when a new showScore
     * has canceled the fade. showScore resets it to false.
     */
    private boolean dismissing = false;

    /**
     * Posting on the main looper runs dismissRunnable on the UI thread, where every animator
     * callback in this class also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private DismissListener dismissListener;

    /**
     * Called after the fade-out finishes and the view has been removed.
     */
    interface DismissListener {
        void onDismiss();
    }

    public PictureBookPageScoreDlg(Context context) {
        this(context, null);
    }

    public PictureBookPageScoreDlg(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureBookPageScoreDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取并显示得分弹窗
     *
     * @param activity activity
     * @param rank     评分等级
     * @param scoreStr 得分文本
     * @param score    得分
     * @param listener 隐藏dlg的回调
     */
    public static void show(Activity activity, int rank, String scoreStr, int score, DismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        FrameLayout parent = (FrameLayout) activity.getWindow().getDecorView();
        // Looks up an instance already attached to the decor view so repeated calls reuse one
        // popup instead of stacking new ones. The inflated layout's root must be this class with
        // this id.
        PictureBookPageScoreDlg dialog = (PictureBookPageScoreDlg) parent.findViewById(R.id.viewPictureBookPageScoreDlg);
        if (dialog == null) {
            // Passing the parent supplies layout params from the decor view, and attachToRoot
            // false leaves adding the view to the next line.
            dialog = (PictureBookPageScoreDlg) inflater.inflate(R.layout.dlg_picture_book_page_score, parent, false);
            parent.addView(dialog);
        }

        dialog.showScore(rank, scoreStr, score);
        // Setting the listener after showScore still works, because dismissal only happens later
        // from handler or animator callbacks on the same thread.
        dialog.setDismissListener(listener);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        alertDlgFrame = findViewById(R.id.alertDlgFrame);
        scoreText = (TextView) findViewById(R.id.tvScore);
        bgImage = (ImageView) findViewById(R.id.imvBg);
        sprayView = (SprayView) findViewById(R.id.sprayView);
        leftEye = (ImageView) findViewById(R.id.imvLeftEye);
        rightEye = (ImageView) findViewById(R.id.imvRightEye);
        light = (ImageView) findViewById(R.id.imvLight);
        // A click anywhere on the overlay dismisses it.
        setOnClickListener(this);
    }

    private void dismiss() {
        if (dismissing) {
            return;
        }

        dismissing = true;

        // Ending the entry and blink sets fires their end listeners, which post dismissRunnable
        // again. The dismissing flag turns that later run into a no-op.
        handler.removeCallbacks(dismissRunnable);
        if (entryAnimator != null) {
            entryAnimator.end();
        }

        if (blinkAnimator != null) {
            blinkAnimator.end();
        }

        if (sprayView != null) {
            sprayView.stop();
        }

        // This is read after the entry set has been ended, so it holds that set's final alpha of
        // 1.0 rather than a value from mid-entry.
        float curAlphaValue = alertDlgFrame.getAlpha();
        dismissAnimator = ObjectAnimator.ofFloat(alertDlgFrame, "alpha", curAlphaValue, 0.0f);
        dismissAnimator.setDuration(300);
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancel from showScore also reaches onAnimationEnd. showScore clears the flag
                // first, so the reused popup is not removed.
                if (!dismissing) {
                    return;
                }
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(PictureBookPageScoreDlg.this);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        dismissAnimator.start();
    }

    private void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }


    private void showScore(int rank, final String scoreStr, int score) {
        // The flag must be cleared before canceling dismissAnimator so that animator's end
        // callback sees false and keeps the view attached.
        dismissing = false;
        if (dismissAnimator != null) {
            dismissAnimator.cancel();
        }
        if (entryAnimator != null) {
            entryAnimator.cancel();
        }
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
        handler.removeCallbacks(dismissRunnable);
        updateScore(rank, scoreStr, score);

        final AnimatorSet animationSet = new AnimatorSet();
        entryAnimator = animationSet;
        animationSet.setInterpolator(new LinearInterpolator());
        // From 0 to 400 ms the frame grows from 0 to 1.2 and fades in. From 400 to 1000 ms it
        // bounces 1.2 → 0.8 → 1.1 → 1.0, so the whole set ends at 1000 ms. The linear interpolator
        // set on the AnimatorSet applies to every child.
        Animator scaleX = ObjectAnimator.ofFloat(alertDlgFrame, "scaleX", 0, 1.2f);
        Animator scaleY = ObjectAnimator.ofFloat(alertDlgFrame, "scaleY", 0, 1.2f);
        Animator alpha = ObjectAnimator.ofFloat(alertDlgFrame, "alpha", 0, 1.0f);
        scaleX.setDuration(400);
        scaleY.setDuration(400);
        alpha.setDuration(400);

        Animator bounceX = ObjectAnimator.ofFloat(alertDlgFrame, "scaleX", 1.2f, 0.8f, 1.1f, 1.0f);
        Animator bounceY = ObjectAnimator.ofFloat(alertDlgFrame, "scaleY", 1.2f, 0.8f, 1.1f, 1.0f);
        bounceX.setDuration(600).setStartDelay(400);
        bounceY.setDuration(600).setStartDelay(400);

        animationSet.playTogether(scaleX, scaleY, alpha, bounceX, bounceY);
        animationSet.start();
        // The listener is added after start but still gets the end event, since that arrives later
        // on the main thread.
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // For any text other than "100", dismissal is scheduled 1500 ms after the set
                // ends, about 2.5 s after showing. The comparison is on the text, not on the int
                // score.
                if (!scoreStr.equals("100")){//满分时由眨眼动画结束后关闭
                    handler.postDelayed(dismissRunnable, 1500);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    private void updateScore(int rank, String scoreStr, int score) {

        // Only rank 0 with a score below 35 shows the "speak louder" hint instead of a score. For
        // example, rank 0 with score 20 shows the hint, while rank 0 with score 40 shows the
        // bad-rank style. The int score is used nowhere else.
        if (rank == 0 && score < 35) {
            showHint(scoreStr);
            return;
        }

        scoreText.setVisibility(VISIBLE);
        // Hides the bordered hint text that showHint may have left visible on a reused instance.
        findViewById(R.id.tvScoreBoader).setVisibility(GONE);
        scoreText.setText(scoreStr);
        // These defaults equal rank 0's values and also apply to any rank outside 0 to 3 through
        // the default branch.
        int wordsColor = ContextCompat.getColor(getContext(), R.color.color_bad);
        int res = R.drawable.picture_book_page_bad;
        switch (rank) {
            case 0:
                wordsColor = ContextCompat.getColor(getContext(), R.color.color_bad);
                break;
            case 1:
                wordsColor = ContextCompat.getColor(getContext(), R.color.color_not_bad);
                res = R.drawable.picture_book_page_notbad;
                break;
            case 2:
                wordsColor = ContextCompat.getColor(getContext(), R.color.color_good);
                res = R.drawable.picture_book_page_good;
                break;
            case 3:
                wordsColor = ContextCompat.getColor(getContext(), R.color.color_excellent);
                // Only the exact text "100" gets the perfect background. Any other rank-3 text
                // gets the excellent one.
                if (scoreStr.equals("100")) {
                    res = R.drawable.picture_book_page_perfect;
                } else {
                    res = R.drawable.picture_book_page_excellent;
                }
                break;
            default:
                break;
        }

        Bitmap bitmap = AppComponents.getImageLoader().loadBitmap(getContext(), res);
        bgImage.setImageBitmap(bitmap);
        scoreText.setTextColor(wordsColor);

        // Eyes and the light spin depend only on the text being "100", not on the rank, but this
        // is never reached on the hint path.
        if (scoreStr.equals("100")) {
            showEyes();
        }
    }

    private void showEyes() {
        leftEye.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.icon_eye_blink));
        rightEye.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.icon_eye_blink));
        Bitmap bitmap = AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.score_light_bg);
        light.setImageBitmap(bitmap);
        // post starts the blink set on a later main-thread turn, after showScore has already
        // started the entry set.
        post(new Runnable() {
            @Override
            public void run() {
                startEyeAnimation();
            }
        });
    }

    private void startEyeAnimation() {
        final AnimatorSet animationSet = new AnimatorSet();
        blinkAnimator = animationSet;
        // Each eye waits 600 ms and then squashes to half size twice over 2000 ms, so the blink
        // ends at 2600 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(leftEye, "scaleX", 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(leftEye, "scaleY", 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);
        scaleX.setDuration(2000);
        scaleY.setDuration(2000);
        scaleX.setStartDelay(600);
        scaleY.setStartDelay(600);


        ObjectAnimator rightScaleY = ObjectAnimator.ofFloat(rightEye, "scaleY", 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);
        ObjectAnimator rightScaleX = ObjectAnimator.ofFloat(rightEye, "scaleX", 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);
        rightScaleY.setDuration(2000);
        rightScaleX.setDuration(2000);
        rightScaleY.setStartDelay(600);
        rightScaleX.setStartDelay(600);

        // The light spins three full turns (1080°) in 2000 ms and slows down toward the end. The
        // whole set therefore ends with the eyes at 2600 ms.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(light, "rotation", 0f, 1080f);
        rotation.setDuration(2000);
        rotation.setInterpolator(new DecelerateInterpolator());

        animationSet.playTogether(scaleX, scaleY, rightScaleY, rightScaleX, rotation);
        animationSet.start();
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // For a perfect score, dismissal follows 200 ms after the blink set ends, about
                // 2.8 s after this set starts.
                handler.postDelayed(dismissRunnable, 200);
            }
        });

        // The spray keeps running until dismiss stops it.
        sprayView.start();
    }

    private void showHint(String scoreStr) {
        scoreText.setVisibility(GONE);
        Bitmap bitmap = AppComponents.getImageLoader().loadBitmap(getContext(), R.drawable.picture_book_page_speak_louder);
        bgImage.setImageBitmap(bitmap);
        BoarderTextView textBorderView = (BoarderTextView) findViewById(R.id.tvScoreBoader);
        // Gives the hint text a 2 dp dark-blue outline.
        textBorderView.setBorder(ContextCompat.getColor(getContext(),
                R.color.text_dark_blue), DisplayUtil.dpToPx(2.0f, getContext()));
        textBorderView.setVisibility(View.VISIBLE);
        textBorderView.setText(scoreStr);
        // A top padding of 110 dp and a left padding of 10 dp move the hint text down over the
        // background image, with the dp values converted to pixels for this device.
        int paddingTop = DisplayUtil.dpToPx(110.0f, getContext());
        textBorderView.setPadding(DisplayUtil.dpToPx(10.0f, getContext()), paddingTop, 0, 0);
    }

    @AutoClick
    @Override
    public void onClick(View view) {
        // The click is reported before dismissing, so it is tracked even if dismissal is already
        // in progress.
        ClickTracker.reportClick(view);
        dismiss();
    }
}
