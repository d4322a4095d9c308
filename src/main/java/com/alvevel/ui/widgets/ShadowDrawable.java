/*
 * A drawable that paints a shape inset from its bounds by shadowSize and shifted by the shadow
 * offsets. Shape 1 is a rounded rectangle filled in two passes. The first pass uses the shared
 * paint, the second one solid colour or a horizontal gradient from gradientColors. Any other shape
 * value draws a circle with the shared paint. setAlpha and setColorFilter act only on that shared
 * paint.
 */
package com.alvevel.ui.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ShadowDrawable extends Drawable {


    private int shadowSize;
    private int shadowOffsetX;
    private int shadowOffsetY;
    private int cornerRadius;
    private int[] gradientColors;
    private Paint paint = new Paint();
    private RectF shadowRect;
    private int shape;

    /**
     * Recomputes shadowRect on every bounds change. Example: bounds 0,0,100,100 with shadowSize
     * 10, offsetX 4 and offsetY 6 give 6,4,86,84.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        this.shadowRect = new RectF((float) (left + this.shadowSize - this.shadowOffsetX),
                (float) (top + this.shadowSize - this.shadowOffsetY),
                (float) (right - this.shadowSize - this.shadowOffsetX),
                (float) (bottom - this.shadowSize - this.shadowOffsetY));
    }

    public void draw(@NonNull Canvas canvas) {
        if (shape == 1) {
            canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, paint);
            Paint p = new Paint();
            if (gradientColors != null) {
                // A single colour fills solidly, since LinearGradient with null positions needs at
                // least two colours.
                if (gradientColors.length == 1) {
                    p.setColor(gradientColors[0]);
                } else {
                    p.setShader(new LinearGradient(shadowRect.left, shadowRect.height() / 2, shadowRect.right,
                            shadowRect.height() / 2, gradientColors, null, Shader.TileMode.CLAMP));
                }
            }
            p.setAntiAlias(true);
            canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, p);
        } else {
            // The circle's diameter is the shorter side of shadowRect, and the circle is centred
            // in it.
            canvas.drawCircle(shadowRect.centerX(), shadowRect.centerY(),
                    Math.min(shadowRect.width(), shadowRect.height()) / 2, paint);
        }
    }

    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
