package cn.cydevex.autoclick;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.ui.ActivityHelper;

/**
 * Reads the names a click report is built from: the view's id name, its text, and its activity.
 */
public class AutoClickHelper {

    private AutoClickHelper() {
    }

    /**
     * The entry name of the view's id, e.g. "bnConfirm". Null for views without an id or with an id
     * that is not a resource (generated ids).
     */
    public static String getViewId(View view) {
        if (view == null || view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * A TextView's text, otherwise the content description. Null when the view has neither.
     */
    public static CharSequence getViewText(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return view == null ? null : view.getContentDescription();
    }

    /**
     * Appends the texts of all visible descendants, depth first, to builder and returns the result.
     */
    public static String getGroupText(StringBuilder builder, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof ViewGroup) {
                getGroupText(builder, (ViewGroup) child);
            } else {
                CharSequence text = getViewText(child);
                if (!TextUtils.isEmpty(text)) {
                    builder.append(text);
                }
            }
        }
        return builder.toString();
    }

    public static Activity getActivity(View view) {
        return ActivityHelper.getActivity(view);
    }
}
