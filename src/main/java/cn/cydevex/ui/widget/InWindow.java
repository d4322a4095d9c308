package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.ActivityHelper;

/**
 * Shared steps of the in-window dialogs: each is a full-size view added to the content container
 * of the outermost activity (an embedded activity shows its dialogs over its parent), found again
 * there by the id of its layout's root.
 */
public final class InWindow {

    private InWindow() {
    }

    public static ViewGroup container(Activity activity) {
        Activity root = ActivityHelper.getRootActivity(activity);
        if (root == null || root.isFinishing()) {
            return null;
        }
        return ActivityHelper.getRootContainer(root);
    }

    /**
     * The dialog already shown in the activity under rootId, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int rootId) {
        ViewGroup container = container(activity);
        if (container == null) {
            return null;
        }
        return (T) container.findViewById(rootId);
    }

    /**
     * The shown dialog when there is one, otherwise a new one inflated from layoutId and added on
     * top. Null when the activity has no window to show it in.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T obtain(Activity activity, int rootId, int layoutId) {
        ViewGroup container = container(activity);
        if (container == null) {
            return null;
        }
        View view = container.findViewById(rootId);
        if (view == null) {
            view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
            container.addView(view);
        } else {
            view.bringToFront();
        }
        return (T) view;
    }

    /**
     * Closes the dialog shown under rootId. False when none is shown.
     */
    public static boolean close(Activity activity, int rootId) {
        View view = find(activity, rootId);
        if (view == null) {
            return false;
        }
        remove(view);
        return true;
    }

    public static void remove(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * True for the release of a tap that lies outside frame, in screen coordinates.
     */
    static boolean isTapOutside(MotionEvent event, View frame) {
        if (event.getAction() != MotionEvent.ACTION_UP || frame == null) {
            return false;
        }
        Rect rect = new Rect();
        frame.getGlobalVisibleRect(rect);
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }
}
