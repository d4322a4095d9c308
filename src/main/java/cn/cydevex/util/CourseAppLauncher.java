package cn.cydevex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The separate course app: open it when installed, otherwise its store page.
 */
public class CourseAppLauncher {
    /**
     * The course app's package. The first commit does not name it; this placeholder must be
     * replaced by the real package name.
     */
    static final String COURSE_PACKAGE = "com.example.course";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(COURSE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Returns false when the app has no launcher activity (or is gone). */
    public static boolean launch(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(COURSE_PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void download(Context context) {
        DisplayUtil.openAppStore(context, COURSE_PACKAGE);
    }
}
