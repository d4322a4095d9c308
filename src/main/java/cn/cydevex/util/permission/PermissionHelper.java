package cn.cydevex.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.cydevex.util.DisplayUtil;

/**
 * Microphone permission: the check, the request with its answer, and the prompt that sends the
 * user to the app's settings once the request can no longer be shown. Activities forward their
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {
    private static final int REQUEST_AUDIO = 0x0A0D;
    private static PermissionHelper instance;

    /** Told once the user has answered a request. */
    public interface PermissionCallback {
        void onResult(boolean allGranted);
    }

    private PermissionCallback pending;
    private String[] pendingPermissions;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermission(Context context) {
        return hasAudioPermission(context);
    }

    /**
     * Answers at once when the permission is held; otherwise asks, and the callback gets the
     * answer from onRequestPermissionsResult. A newer request replaces an unanswered one.
     */
    public void requestAudioPermission(Activity activity, PermissionCallback callback) {
        if (hasAudioPermission(activity)) {
            callback.onResult(true);
            return;
        }
        pending = callback;
        pendingPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(activity, pendingPermissions, REQUEST_AUDIO);
    }

    /**
     * Results for permissions other than the pending request's are ignored. All of the requested
     * permissions must be granted for a true answer.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (pending == null || permissions == null || grantResults == null) {
            return;
        }
        int answered = 0;
        boolean allGranted = true;
        for (String wanted : pendingPermissions) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (wanted.equals(permissions[i])) {
                    answered++;
                    allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        if (answered == 0) {
            return;
        }
        PermissionCallback callback = pending;
        pending = null;
        pendingPermissions = null;
        callback.onResult(allGranted);
    }

    /** A dialog with the reason and a button to the app's settings page. */
    public static void showPrompt(final Activity activity, String message) {
        boolean zh = DisplayUtil.isChinese();
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(zh ? "取消" : "Cancel", null)
                .setPositiveButton(zh ? "去设置" : "Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
