package com.alvevel.ui.style;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.alvevel.reading.R;

/**
 * Gives a page and its navigation bar the app's bar style: the bar's background colour, which the
 * status bar takes as well. ThemeUtil, PageStyle, ScreenStyle and both NavBarHelpers are names of
 * this class.
 */
public class NavBarStyler {

    protected NavBarStyler() {
    }

    /**
     * Styles the activity's navigation bar (id navBar) when it has one, and its status bar.
     */
    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }
        apply(activity.findViewById(R.id.navBar));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.bg_navbar));
        }
    }

    /**
     * Null (a page without a bar) is left alone.
     */
    public static void apply(View navBar) {
        if (navBar != null) {
            navBar.setBackgroundColor(ContextCompat.getColor(navBar.getContext(), R.color.bg_navbar));
        }
    }

    public static void setStyle(View navBar) {
        apply(navBar);
    }

    public static void applyStyle(View navBar) {
        apply(navBar);
    }
}
