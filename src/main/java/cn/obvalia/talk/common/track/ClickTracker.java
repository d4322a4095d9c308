/*
 * Turns a clicked view into an underscore-joined key and reports it with the page name through
 * StatReporter.reportObjectRef. The key starts with the activity's simple class name and the view
 * id, then either up to ten characters of the view's text followed by null_null, or, for a view
 * inside an AdapterView or RecyclerView, null_ followed by that list's id and the item position.
 * reportItemClick builds a similar key from an AdapterView item-click callback's arguments.
 * Exceptions are caught and printed, so a failure in tracking does not reach the click handler.
 */
package cn.obvalia.talk.common.track;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import cn.cydevex.autoclick.AutoClickHelper;
import cn.obvalia.talk.stat.page.PageTracker;

public class ClickTracker {

    /** The name many click handlers call reportClick by. */
    public static void trackClick(View view) {
        reportClick(view);
    }

    /**
     * Example: in MainActivity, a view with id btn_ok, text Confirm and no list ancestor gives
     * MainActivity_btn_ok_Confirm_null_null; the same view as item 3 of a list with id list gives
     * MainActivity_btn_ok_null_list_3.
     */
    public static void reportClick(View view) {
        try {
            StringBuilder builder = new StringBuilder();
            // Appends the class-name prefix as a side effect and returns the page title for the
            // report, falling back to the class name; with no activity nothing is appended and
            // null is returned.
            String activityName = getActivityName(view, builder);
            appendViewId(view, builder);

            String adapterPath = buildAdapterPath(view, new StringBuilder());
            if (TextUtils.isEmpty(adapterPath)) {
                appendViewText(view, builder);
                builder.append("null");
                builder.append("_");
                builder.append("null");
            } else {
                builder.append("null");
                builder.append("_");
                builder.append(adapterPath);
            }
            StatReporter.reportObjectRef(builder.toString(), activityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getActivityName(View view, StringBuilder builder) {
        Activity activity = AutoClickHelper.getActivity(view);
        if (null != activity) {
            String className = activity.getClass().getSimpleName();
            String title = PageTracker.getInstance().findTitle(activity.getClass().getName());
            builder.append(className).append("_");
            return TextUtils.isEmpty(title) ? className : title;
        }
        return null;
    }

    private static void appendViewId(View view, StringBuilder builder) {
        String viewId = AutoClickHelper.getViewId(view);
        if (!TextUtils.isEmpty(viewId)) {
            builder.append(viewId).append("_");
        } else {
            builder.append("null").append("_");
        }
    }

    private static void appendViewText(View view, StringBuilder builder) {
        String text = null;
        if (view instanceof ViewGroup) {
            text = AutoClickHelper.getGroupText(new StringBuilder(), (ViewGroup) view);
        } else {
            CharSequence charSequence = AutoClickHelper.getViewText(view);
            if (!TextUtils.isEmpty(charSequence)) {
                text = charSequence.toString();
            }
        }

        if (!TextUtils.isEmpty(text)) {
            // Text is cut to its first 10 characters, so Confirm order now becomes Confirm or.
            builder.append(text.length() > 10 ? text.substring(0, 10) : text).append("_");
        } else {
            builder.append("null").append("_");
        }
    }

    /**
     * Walks up the parent chain recursively until it meets an AdapterView or RecyclerView, and
     * returns that list's id joined by _ to the position of the ancestor sitting directly inside
     * it, such as list_3. It returns null when the walk reaches a parent that is not a View before
     * finding a list.
     */
    private static String buildAdapterPath(View view, StringBuilder builder) {
        ViewParent viewParent = view.getParent();
        String path = null;

        if (null != viewParent && viewParent instanceof View) {
            if (viewParent instanceof AdapterView<?>) {
                int position = ((AdapterView) viewParent).getPositionForView(view);
                builder.append(AutoClickHelper.getViewId((View) viewParent)).append("_").append(position);
                path = builder.toString();
            } else if (viewParent instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) viewParent;
                // getPosition is asked about view, which is a direct child of this RecyclerView
                // because viewParent is its parent.
                int position = recyclerView.getLayoutManager().getPosition(view);
                builder.append(AutoClickHelper.getViewId((View) viewParent)).append("_").append(position);
                path = builder.toString();
            } else if (viewParent instanceof View) {
                View parent = (View) viewParent;
                path = buildAdapterPath(parent, builder);
            }
        }else {
            builder.append("null").append("_").append("null");
        }

        return path;
    }

    /**
     * Unlike reportClick, the list id and position are joined with no separator, so list and 3
     * give list3, and no text segment is added.
     */
    public static void reportItemClick(AdapterView<?> parent, View view, int position) {
        try {
            StringBuilder builder = new StringBuilder();
            String activityName = getActivityName(view, builder);
            appendViewId(view, builder);

            builder.append(AutoClickHelper.getViewId(parent))
                    .append(position);
            String refKey = builder.toString();

            StatReporter.reportObjectRef(refKey, activityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
