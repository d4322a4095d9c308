package com.alvevel.reading.util;

import android.app.Activity;
import android.content.Context;

import cn.cydevex.ui.ActivityHelper;

/**
 * Another name the login screens use for ActivityHelper.
 */
public class ContextUtil {

    private ContextUtil() {
    }

    public static Activity getActivity(Context context) {
        return ActivityHelper.getActivity(context);
    }
}
