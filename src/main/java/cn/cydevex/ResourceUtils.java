/*
 * Static helpers that turn color, drawable and dimension resource ids into values through a
 * Context's Resources, choosing the overload by API level and giving 0 or null instead of throwing
 * for a null context.
 */
package cn.cydevex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;

public class ResourceUtils {

    public static int getColor(Context context, int resId) {
        if (context == null) {
            return 0;
        }
        // API 23 added the overload that takes a theme; passing a null theme resolves the color
        // with no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, null);
        } else {
            return context.getResources().getColor(resId);
        }
    }

    public static String toDrawableUri(@DrawableRes int drawableRes) {
        return "drawable://" + drawableRes;
    }

    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        Drawable ret;
        // A null context throws inside this try and is caught along with everything else, so it
        // also yields null here.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret = context.getResources().getDrawable(id, null);
            } else {
                ret = context.getResources().getDrawable(id);
            }
        } catch (Throwable e) {
            ret = null;
        }
        return ret;
    }

    public static float getDimension(Context context, @DimenRes int resId) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getDimension(resId);
    }
}
