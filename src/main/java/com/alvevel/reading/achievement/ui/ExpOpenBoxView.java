/*
 * Runs a treasure-box overlay through a numeric state. create() inflates the view over the
 * activity root, and startAnimations plays the entry zoom. After the zoom, the closed box shakes
 * in a loop with a shake sound while state is 1. A tap on the closed box in state 1 moves to state
 * 2, stops the sound and entry animations, starts a pulse and calls OnBoxClickListener. The owner
 * then calls setContent with an image URL and an HTML description, which swaps in the open box.
 * showResult sets state 5, after which a tap anywhere dismisses the view; detaching resets state
 * to 0 and stops the animators and sound.
 */
package com.alvevel.reading.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.SoundHelper;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.LoadingIndicator;

/**
 * 积分开宝箱提示
 */

public class ExpOpenBoxView extends RelativeLayout {
    private ImageView boxCloseImage;
    private ImageView boxOpenImage;
    private ImageView pieceImage;
    private TextView descText;
    private Button okButton;
    private ImageView closeImage;
    private ImageView iconImage;
    private View resultView;
    private LoadingIndicator loadingIndicator;

    // 宝箱种类，2：大宝箱，其他：普通
    private int type;

    // 当前状态 (0:初始化, 1:开宝箱动画状态, 2:请求积分宝箱,3:已经接受并播放动画, 5:宝箱打开结束)
    private int state = 0;

    private String imageUrl;
    private String description;

    private AnimatorSet animatorSet;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;

    /**
     * Without a listener, a tap on the closed box does nothing and the box keeps shaking.
     */
    private OnBoxClickListener listener;

    /**
     * Holds the stream id of the shake sound, or null when none is known. It is filled
     * asynchronously by SoundHelper's callback.
     */
    private Integer soundId;

    public ExpOpenBoxView(@NonNull Context context) {
        super(context);
    }

    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Returns null for a destroyed activity or a missing root view. An embedded activity is
     * swapped for its parent. The animations are started before the view is added to the
     * container.
     */
    public static ExpOpenBoxView create(Activity activity, int type) {
        if (BaseActivity.isDestroy(activity)) {
            return null;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup container = ActivityHelper.getRootView(activity);
        if (container == null) {
            return null;
        }

        ExpOpenBoxView view = (ExpOpenBoxView) inflater.inflate(R.layout.exp_open_box, container, false);
        view.setType(type);

        view.startAnimations();
        container.addView(view);

        return view;
    }

    /**
     * Looks up R.id.exp_open_box in the given activity's hierarchy, whereas create() attaches to
     * the parent activity when there is one.
     */
    public static boolean isShowing(Activity activity) {
        return activity.findViewById(R.id.exp_open_box) != null;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnBoxClickListener(OnBoxClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.resultView = findViewById(R.id.vgResult);
        this.boxCloseImage = findViewById(R.id.ivBoxClose);
        this.boxOpenImage = findViewById(R.id.ivBoxOpen);
        this.pieceImage = findViewById(R.id.ivPiece);
        this.descText = findViewById(R.id.tvDesc);
        this.okButton = findViewById(R.id.btnOk);
        this.closeImage = findViewById(R.id.ivClose);
        this.iconImage = findViewById(R.id.ivIcon);
        this.loadingIndicator = findViewById(R.id.ivLoading);
    }

    /**
     * Listeners are bound first, so taps during the entry zoom are already handled. The box tap
     * still acts only once state reaches 1.
     */
    public void startAnimations() {
        bindClickListeners();
        playEnterAnimation();
        bindImages();
    }

    private void bindImages() {
        // Type 2 picks the big-box closed and open images; any other type gets the normal ones.
        AppComponents.getImageLoader().displayResourceLarge(type == 2 ? R.drawable.big_box_close : R.drawable.box_close, this.boxCloseImage);
        AppComponents.getImageLoader().displayResourceLarge(type == 2 ? R.drawable.big_box_open : R.drawable.box_open, this.boxOpenImage);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.little_fish, this.iconImage);
        AppComponents.getImageLoader().displayResourceLarge(R.drawable.btn_close, this.closeImage);
    }

    private void bindClickListeners() {
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                dismiss();
            }
        });

        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                dismiss();
            }
        });

        this.boxCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // State 1 is set as soon as the entry set starts, so the box can be opened during
                // the zoom as well as during the shake. State must become 2 before
                // stopEnterAnimation cancels the set, because the set's end listener restarts the
                // shake only in state 1.
                if (state == 1) {
                    if (listener != null) {
                        state = 2;

                        // Stops the sound if its stream id has already arrived. If the id arrives
                        // later, onStreamPlayed sees state 2 and stops it there.
                        if (soundId != null) {
                            SoundHelper.stop(soundId);
                            soundId = null;
                        }

                        listener.onBoxOpen();

                        stopEnterAnimation();
                    }
                }
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // Background taps are ignored until the result is shown in state 5.
                if (state == 5) {
                    dismiss();
                }
            }
        });
    }

    /**
     * From 0 to 400ms the box grows from scale 0 to 1.2 while fading in. From 400 to 1000ms it
     * settles through 0.8 and 1.1 down to 1. If the set ends while still in state 1, the shake
     * follows after its own 400ms delay: 720ms per cycle over eight rotation keyframes between −6
     * and 6 degrees, repeating without end.
     */
    private void playEnterAnimation() {
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        ObjectAnimator zoomInXAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleX", 0f, 1.2f);
        ObjectAnimator zoomInYAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleY", 0f, 1.2f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(boxCloseImage, "alpha", 0f, 1f);

        zoomInXAnimator.setDuration(400);
        zoomInYAnimator.setDuration(400);
        alphaAnimator.setDuration(400);

        ObjectAnimator zoomOutXAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleX", 1.2f, 0.8f, 1.1f, 1f);
        ObjectAnimator zoomOutYAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleY", 1.2f, 0.8f, 1.1f, 1f);
        zoomOutXAnimator.setDuration(600).setStartDelay(400);
        zoomOutYAnimator.setDuration(600).setStartDelay(400);

        animatorSet.playTogether(zoomInXAnimator, zoomInYAnimator, alphaAnimator, zoomOutXAnimator, zoomOutYAnimator);

        this.rotateAnimator = ObjectAnimator.ofFloat(boxCloseImage, "rotation", 0f, 6f, -6f, 6f,
                -6f, 6f, -6f, 0f);
        rotateAnimator.setDuration(720).setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setStartDelay(400);

        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The stream id arrives later through onStreamPlayed and is kept in soundId, so
                // the box tap and detach can stop it.
                SoundHelper.playWithCallback(getContext(), R.raw.box_shake, -1, new SoundHelper.PlayCallback() {
                    @Override
                    public void onStreamPlayed(int streamId) {
                        soundId = streamId;

                        // 页面已销毁或已不在晃动状态时停止音效
                        if ((getContext() instanceof Activity && BaseActivity.isDestroy((Activity) getContext())
                                || state != 1) && soundId != null) {
                            SoundHelper.stop(soundId);
                            soundId = null;
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling the rotation also fires this callback, so the box is left upright at
                // 0 degrees rather than mid-tilt.
                boxCloseImage.setRotation(0f);
            }
        });

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = 1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancel from stopEnterAnimation or from detach also ends the set. By then state
                // is 2 or 0, so the shake is not started.
                if (state == 1) {
                    rotateAnimator.start();
                }
            }
        });

        animatorSet.start();
    }

    /**
     * Called only from the box tap. After the entry animations are cancelled, the closed box
     * pulses until setContent arrives.
     */
    private void stopEnterAnimation() {
        animatorSet.cancel();
        rotateAnimator.cancel();

        startPulse();
    }

    /**
     * Both axes go 0.9 → 1.2 → 0.9 every 400ms, repeating until playOpenAnimation or detach
     * cancels them.
     */
    private void startPulse() {
        this.scaleXAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleX", 0.9f, 1.2f, 0.9f);
        this.scaleYAnimator = ObjectAnimator.ofFloat(boxCloseImage, "scaleY", 0.9f, 1.2f, 0.9f);

        scaleXAnimator.setDuration(400).setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimator.setDuration(400).setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    /**
     * Must be called after onBoxOpen has fired, since playOpenAnimation cancels the pulse
     * animators that startPulse creates.
     */
    public void setContent(String imageUrl, String description) {
        this.imageUrl = imageUrl;
        this.description = description;
        this.state = 3;

        playOpenAnimation();
    }


    private void playOpenAnimation() {
        // The pulse is cancelled on the next main-thread pass rather than immediately.
        post(new Runnable() {
            @Override
            public void run() {
                scaleYAnimator.cancel();
                scaleXAnimator.cancel();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator zoomInX = ObjectAnimator.ofFloat(boxOpenImage, "scaleX", 1.1f, 1.2f, 1f);
        ObjectAnimator zoomInY = ObjectAnimator.ofFloat(boxOpenImage, "scaleY", 1.1f, 1.2f, 1f);
        zoomInX.setDuration(300);
        zoomInY.setDuration(300);

        ObjectAnimator zoomOutX = ObjectAnimator.ofFloat(boxOpenImage, "scaleX", 1.0f, 0.8f);
        ObjectAnimator zoomOutY = ObjectAnimator.ofFloat(boxOpenImage, "scaleY", 1.0f, 0.8f);
        zoomOutX.setDuration(200).setStartDelay(200);
        zoomOutY.setDuration(200).setStartDelay(200);

        ObjectAnimator dismissBack = ObjectAnimator.ofFloat(boxCloseImage, "alpha", 1f, 0f);
        dismissBack.setDuration(200).setStartDelay(200);

        animatorSet.playTogether(zoomInX, zoomInY, zoomOutX, zoomOutY, dismissBack);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                SoundHelper.play(getContext(), R.raw.box_get);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showResult();
            }
        });

        // On start it plays the open sound and swaps the closed box for the open one, then scales
        // it from 0.9 to 1.1 over 250ms. When zoomX ends, showResult runs; zoomY runs alongside it
        // with no listener.
        ObjectAnimator zoomX = ObjectAnimator.ofFloat(boxOpenImage, "scaleX", 0.9f, 1.1f);
        ObjectAnimator zoomY = ObjectAnimator.ofFloat(boxOpenImage, "scaleY", 0.9f, 1.1f);
        zoomX.setDuration(250);
        zoomY.setDuration(250);

        zoomX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                SoundHelper.play(getContext(), R.raw.box_get);
                boxCloseImage.setVisibility(GONE);
                boxOpenImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showResult();
            }
        });

        zoomX.start();
        zoomY.start();
    }


    /**
     * Hides the open box and shows the result panel, the icon and the close button. The loading
     * indicator stops when the reward image finishes loading, whether or not the load succeeded.
     * State becomes 5 only after the description is set, which is what lets background taps
     * dismiss the view.
     */
    private void showResult() {
        this.boxOpenImage.setVisibility(GONE);

        resultView.setVisibility(VISIBLE);
        iconImage.setVisibility(VISIBLE);
        closeImage.setVisibility(VISIBLE);

        // 20dp is converted to pixels for the current screen density and passed to the loader
        // along with the URL.
        AppComponents.getImageLoader().displayLargeWithPlaceholderListener(imageUrl, this.pieceImage, DisplayUtil.dpToPx(20.0f, getContext()), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                loadingIndicator.stopLoading();
            }
        });
        HtmlTextUtils.setHtmlText(descText, description);
        this.state = 5;
    }

    /**
     * Public, so the owner can close the overlay as well. Removal from an attached parent leads to
     * onDetachedFromWindow, which stops the animations and sound.
     */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 离开晃动状态后再取消动画，晚到的音效会在 onStreamPlayed 中停止
        state = 0;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        // scaleYAnimator is created together with scaleXAnimator in startPulse, so one null check
        // covers both.
        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
            scaleYAnimator.cancel();
        }
        if (soundId != null) {
            SoundHelper.stop(soundId);
            soundId = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Calling super keeps this view's own click listener working for the state-5 dismiss.
        // Returning true keeps touches from reaching views behind the overlay.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Fired on the first tap of the closed box while it is zooming in or shaking.
     */
    public interface OnBoxClickListener {
        void onBoxOpen();
    }
}
