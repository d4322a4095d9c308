package cn.obvalia.talk.ui.utils;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The spinning of a loading icon.
 */
public class LoadingAnimation {

    private LoadingAnimation() {
    }

    /**
     * One full turn a second around the view's centre, repeated until cleared. A new animation on
     * each call, so two views do not share one.
     */
    public static Animation getSpinAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
