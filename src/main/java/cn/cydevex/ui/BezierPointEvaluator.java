/*
 * Computes points on a quadratic Bezier curve for an animator, blending the start and end points
 * with one fixed control point.
 */
package cn.cydevex.ui;

import android.animation.TypeEvaluator;
import android.graphics.Point;

public class BezierPointEvaluator implements TypeEvaluator {

    private Point control;

    @Override
    public Object evaluate(float v, Object o, Object o1) {
        return interpolate(v, (Point) o, (Point) o1);
    }

    public BezierPointEvaluator(Point control) {
        this.control = control;
    }

    public Point interpolate(float t, Point leftBoder, Point rightBoder) {
        Point point = new Point();
        float u = 1 - t;
        // At t 0.5 the weights are 0.25, 0.5 and 0.25, and the sum is truncated toward zero.
        point.x = (int) (u * u * leftBoder.x + 2 * t * u * control.x +
                t * t * rightBoder.x);
        point.y = (int) (u * u * leftBoder.y + 2 * t * u * control.y +
                t * t * rightBoder.y);
        return point;
    }

}
