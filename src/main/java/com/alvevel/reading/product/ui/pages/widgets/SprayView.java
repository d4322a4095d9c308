/*
 * Animates a burst of ribbon images that spread sideways from a point above the screen centre,
 * rise and then fall. start loads the six drawables, seeds twenty particles and runs an
 * ObjectAnimator that calls setPosition with the elapsed milliseconds. setPosition recomputes each
 * particle's dp offsets from that time and posts a redraw, and onDraw converts the offsets to
 * pixels and paints each drawable. The particle list, drawables and animator are shared across
 * these steps, and onDraw draws nothing until start has filled the list.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class SprayView extends View {

    /**
     * Rate of the horizontal slowdown: a particle's sideways offset approaches distance / 0.3 and
     * reaches about 70% of that by t = 4 s.
     */
    private final float decayRate = 0.3f;
    /**
     * Damping rate of the upward launch; the rise term levels off at (life + 250) / 4 dp within
     * about one second.
     */
    private final float bounceRate = 4;
    /**
     * Divides the animated position in milliseconds to give time in seconds.
     */
    private final float durationScale = 1000.0f;
    private final int particleCount = 20;
    /**
     * Used both as the animator's end value and as its duration in ms, so under the linear
     * interpolator the animated position equals elapsed milliseconds.
     */
    private final int animDuration = 4000;
    private final int startPosition = 0;
    private final int maxLife = 1500;
    private final int minLife = 500;
    /**
     * Largest angle factor, reached by the last particle; particle i gets (i + 1) / 20 of it.
     */
    private final float spread = 0.35f;

    private final int[] ribbonIds = {
            R.drawable.icon_ribbon_1,
            R.drawable.icon_ribbon_2,
            R.drawable.icon_ribbon_3,
            R.drawable.icon_ribbon_4,
            R.drawable.icon_ribbon_5,
            R.drawable.icon_ribbon_6};
    private final ArrayList<Particle> particles = new ArrayList<>();
    private ObjectAnimator animator;
    private Drawable[] drawables;

    /**
     * The drawing origin in pixels comes from the whole screen, not from this view's size:
     * horizontally centred and 60 dp above the vertical middle, so it matches those screen points
     * only when the view spans the screen from its top-left corner.
     */
    private int offsetY = DisplayUtil.getScreenHeight(TalkApplication.getInstance()) / 2 - DisplayUtil.dpToPx(60, TalkApplication.getInstance());
    private int offsetX = DisplayUtil.getScreenWidth(TalkApplication.getInstance()) / 2;


    /**
     * Per-particle state: dx and dy are the current offsets in dp from the origin with dy positive
     * upward, life sets the launch height and distance sets the sideways reach.
     */
    private class Particle {
        public int drawableIndex;
        public int dx;
        public int dy;
        public int life;
        public int distance;
    }

    public SprayView(Context context) {
        super(context);
    }

    public SprayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SprayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SprayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Each call clears and re-randomises the particles; the animator targets the property
     * "position", which it resolves to setPosition.
     */
    public void start() {
        loadDrawables();
        createParticles();

        animator = ObjectAnimator.ofInt(this, "position", startPosition, animDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(animDuration);
        animator.start();
    }

    /**
     * end() rather than cancel() makes the animator assign its final value, so the particles jump
     * to their 4-second positions and stay drawn there.
     */
    public void stop() {
        if (animator != null) {
            animator.end();
        }
    }

    private void loadDrawables() {
        drawables = new Drawable[ribbonIds.length];
        for (int i = 0; i < ribbonIds.length; i++) {
            int resId = ribbonIds[i];
            Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawables[i] = drawable;
        }
    }

    /**
     * Even indices get a positive angle and odd indices a negative one, so the particles fan out
     * to both sides.
     */
    private void createParticles() {
        particles.clear();
        boolean isLeft = true;
        for (int i = 0; i < particleCount; i++) {
            Particle p = new Particle();
            initParticle(p, isLeft, i);
            isLeft = !isLeft;
            particles.add(p);
        }
    }

    private void initParticle(Particle p, boolean isLeft, int i) {
        // Example: i = 0 on the positive side gives 1 / 20 * 0.35 = 0.0175; i = 19 on the negative
        // side gives -0.35.
        float angle = (1.f * i + 1) / particleCount * spread * (isLeft ? 1 : -1);
        // Only positive-side particles past the midpoint (even i from 10 to 18) take this branch
        // and get a life of 500 to 1000; all others get 500 to 1500, so the widest particles on
        // that side rise less high.
        if (angle / spread > 0.5) {
            p.life = (int) (Math.random() * minLife + minLife);
        } else {
            p.life = (int) (Math.random() * (maxLife - minLife) + minLife);
        }

        // Example: angle 0.0175 and life 1000 give distance 17, for an eventual sideways drift of
        // about 17 / 0.3 ≈ 56 dp.
        p.distance = (int) (angle * p.life);

        // Math.random() is below 1, so the index stays in 0 to 5, within the drawable array.
        final int index = (int) (Math.random() * ribbonIds.length);
        p.drawableIndex = index;

        p.dx = 0;
        p.dy = 0;
    }

    @Keep
    public void setPosition(int position) {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = particles.get(i);
            // Example: position 2000 gives t = 2.0 s.
            float t = (float) position / durationScale;
            updateHorizontal(p, t);
            updateVertical(p, t);
        }
        // The redraw is posted for the next animation frame rather than done at once.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    // Horizontal drift slows down exponentially over time.
    private void updateHorizontal(Particle particle, float t) {
        float v = (float) -1.0 * decayRate;
        // dx = distance / 0.3 * (1 - e^(-0.3t)); example: distance 17 at t = 4 gives 56.67 * 0.699
        // ≈ 39 dp.
        double result = particle.distance / decayRate * (1.0 - Math.pow(Math.E, v * t));
        particle.dx = (int) result;
    }

    // Damped upward launch combined with a constant downward fall.
    private void updateVertical(Particle particle, float t) {
        // dy = (1 - e^(-4t)) / 4 * (life + 250) - 250t; example: life 1000 at t = 1 gives 0.245 *
        // 1250 - 250 ≈ 56 dp, and at t = 4 about 312 - 1000 = -687, well below the origin.
        particle.dy = (int) ((1.0 - Math.pow(Math.E, (double) (-1.0f * t * bounceRate))) / bounceRate * (particle.life + 250.0f) - t * 1000 / 4);
    }

    private Pair<Integer, Integer> computePosition(Particle particle, int x) {
        int dx = DisplayUtil.dpToPx(particle.dx, getContext()) + offsetX + x;
        // dy is negated because canvas y grows downward while particle dy is positive upward.
        int dy = DisplayUtil.dpToPx(-1 * particle.dy, getContext()) + offsetY;
        return new Pair<>(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Particles are drawn in list order, so later ones paint over earlier ones.
        for (int i = 0; i < particles.size(); i++) {
            int half = particles.size() / 2;
            drawParticle(canvas, particles.get(i), 0);
        }
    }

    /**
     * The offsetX parameter shadows the field and is an extra pixel shift; because each drawable's
     * bounds start at 0,0, its top-left corner lands on the computed point.
     */
    private void drawParticle(Canvas canvas, Particle particle, int offsetX) {
        Pair<Integer, Integer> pos = computePosition(particle, offsetX);

        canvas.save();
        canvas.translate(pos.first, pos.second);
        drawables[particle.drawableIndex].draw(canvas);
        canvas.restore();

    }
}
