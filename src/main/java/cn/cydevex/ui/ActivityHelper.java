package cn.cydevex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.util.DisplayUtil;

/**
 * Finds the activity behind a view or context, and the container that in-window dialogs are added
 * to: the activity's content frame (android.R.id.content), or its decor view when there is none.
 */
public class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Unwraps ContextWrappers until an Activity is found. Null for views outside an activity.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    public static Activity getActivity(View view) {
        return view == null ? null : getActivity(view.getContext());
    }

    public static Activity getActivityOf(View view) {
        return getActivity(view);
    }

    public static Activity findActivity(View view) {
        return getActivity(view);
    }

    public static Activity getActivityFromView(View view) {
        return getActivity(view);
    }

    /**
     * The view's activity when it has one, otherwise the view's own context.
     */
    public static Context getContext(View view) {
        Activity activity = getActivity(view);
        return activity != null ? activity : view.getContext();
    }

    /**
     * The top of the parent chain: an activity embedded in another (getParent) gives the outermost.
     */
    public static Activity getRootActivity(Activity activity) {
        while (activity != null && activity.getParent() != null) {
            activity = activity.getParent();
        }
        return activity;
    }

    /**
     * Null when the activity is null or has no window content yet.
     */
    public static ViewGroup getRootContainer(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            return (ViewGroup) content;
        }
        View decor = activity.getWindow().peekDecorView();
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    public static ViewGroup getRootView(Activity activity) {
        return getRootContainer(activity);
    }

    public static ViewGroup getRootGroup(Activity activity) {
        return getRootContainer(activity);
    }

    public static ViewGroup getRootLayout(Activity activity) {
        return getRootContainer(activity);
    }

    public static ViewGroup getContentView(Activity activity) {
        return getRootContainer(activity);
    }

    public static ViewGroup getContentGroup(Activity activity) {
        return getRootContainer(activity);
    }

    public static void hideKeyboard(Activity activity) {
        DisplayUtil.hideKeyboard(activity);
    }
}
