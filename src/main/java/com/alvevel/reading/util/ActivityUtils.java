package com.alvevel.reading.util;

import android.app.Activity;
import android.content.Context;

import cn.cydevex.ui.ActivityHelper;

/**
 * The reading app's name for ActivityHelper: the activity behind a context.
 */
public class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Null when the context is not, and does not wrap, an activity.
     */
    public static Activity getActivity(Context context) {
        return ActivityHelper.getActivity(context);
    }

    public static Activity findActivity(Context context) {
        return ActivityHelper.getActivity(context);
    }
}
