/*
 * Wires the shared log manager to a reporter built on ApiHelper's request parameters, and offers
 * static helpers that serialize small JSON payloads into typed log buffers. init hands the manager
 * its reporter and the current uid and device ID. It then registers a login listener, so the uid
 * is refreshed on each login state change while the device ID stays as read at init. Module logs
 * go to the type-2 or type-3 buffer with code 0. Events, page references, stay times and object
 * references share the type-7 buffer, told apart by codes 3, 1, 2 and 4. Page payloads carry
 * ActivityLifecycleTracker.sessionStartTime so records can be grouped by session.
 */
package cn.obvalia.talk.common.track;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.log.LogManager;
import cn.cydevex.util.log.LogReporter;
import cn.cydevex.util.log.LogReporter2;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.stat.page.ActivityLifecycleTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传日志的接口
 */
public class StatReporter {

    /**
     * Base parameters come from ApiHelper.fillCommonParams, written into a fresh object on every
     * call.
     */
    private static class CommonParamsRequest extends LogReporter {

        public CommonParamsRequest(Context context) {
            super(context);
        }

        @Override
        protected JSONObject buildBaseParams() {
            JSONObject commonParams = new JSONObject();
            ApiHelper.fillCommonParams(commonParams);
            return commonParams;
        }
    }

    public static void init(final Context context) {
        final LogManager logManager = LogManager.getInstance();
        LogReporter logReporter = new CommonParamsRequest(context);
        logReporter.setBaseUrl(ApiHelper.getUrl(""));
        logManager.init(context, logReporter);

        // Read once and captured by the listener, so a later device ID change is not picked up
        // here.
        final String deviceId = AppComponents.getPrefsManager().getDeviceId();
        logManager.setUser(AppComponents.getAccountManager().getUid(), deviceId);
        final AccountManager accountManager = AppComponents.getAccountManager();
        accountManager.addLoginStateListener(new AccountManager.LoginStateListener() {
            @Override
            public void onLoginStateChanged() {
                // Re-reads the uid on each login state change, keeping the same device ID.
                logManager.setUser(accountManager.getUid(), deviceId);
            }
        });
    }

    public static void reportModuleLog(String module, String msg) {
        // Null input throws rather than being dropped, so callers must pass non-null values; a
        // JSON failure is only logged.
        if (module == null || msg == null) {
            throw new RuntimeException("module and msg should not be null");
        } else {
            LogReporter2 logReporter = LogManager.getType2Buffer();
            try {
                JSONObject json = new JSONObject();
                json.put("m", module);
                json.put("msg", msg);
                logReporter.report(0, json.toString());
            } catch (JSONException e) {
                Log.e("TKLog", e.getMessage());
            }
        }
    }

    /**
     * Same as reportModuleLog except that it writes to the type-3 buffer.
     */
    public static void reportModuleLogAlt(String module, String msg) {
        if (module == null || msg == null) {
            throw new RuntimeException("module and msg should not be null");
        } else {
            LogReporter2 logReporter = LogManager.getType3Buffer();
            try {
                JSONObject json = new JSONObject();
                json.put("m", module);
                json.put("msg", msg);
                logReporter.report(0, json.toString());
            } catch (JSONException e) {
                Log.e("TKLog", e.getMessage());
            }
        }
    }

    /**
     * 上报事件
     */
    public static void reportEvent(String event, String tag) {
        LogReporter2 logReporter = LogManager.getType7Buffer();
        try {
            JSONObject json = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("event", event);
            param.put("tag", tag);
            // Nested under "param", e.g. event "share" and tag "top" give
            // {"param":{"event":"share","tag":"top"}}; a null event or tag leaves its key out.
            json.put("param", param);
            logReporter.report(3, json.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }


    /**
     * 上报页面引用
     *
     * @param refObj 被引用对象的ID
     * @param obj    对象ID
     */
    public static void reportReference(String refObj, String obj) {
        LogReporter2 logReporter = LogManager.getType7Buffer();
        try {
            JSONObject json = new JSONObject();
            // Null or empty IDs become "", so both keys are always present; PageTracker passes ""
            // as refObj for a page with no source.
            json.put("refobj", TextUtils.isEmpty(refObj) ? "" : refObj);
            json.put("obj", TextUtils.isEmpty(obj) ? "" : obj);
            json.put("session", ActivityLifecycleTracker.sessionStartTime);
            logReporter.report(1, json.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }


    /**
     * 上报页面停留时间
     *
     * @param obj         停留页面对象的ID
     * @param stayseconds 当前页面的停留时间
     */
    public static void reportStayTime(String obj, int stayseconds) {
        // Pages with an empty ID send nothing; stayseconds is sent as given.
        if (TextUtils.isEmpty(obj)) {
            return;
        }

        LogReporter2 logReporter = LogManager.getType7Buffer();
        try {
            JSONObject json = new JSONObject();
            json.put("obj", obj);
            json.put("stayseconds", stayseconds);
            json.put("session", ActivityLifecycleTracker.sessionStartTime);
            logReporter.report(2, json.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }

    }

    /**
     * 对象引用
     *
     * @param obj    可被针对的基础实体类对象名称
     * @param refObj 可以针对于obj进行操作或引用的对象名称
     */
    public static void reportObjectRef(String obj, String refObj) {
        // Both IDs are required; if either is null or empty, nothing is sent.
        if (TextUtils.isEmpty(obj) || TextUtils.isEmpty(refObj)) {
            return;
        }

        LogReporter2 logReporter = LogManager.getType7Buffer();
        try {
            JSONObject json = new JSONObject();
            json.put("obj", obj);
            json.put("refobj", refObj);
            json.put("session", ActivityLifecycleTracker.sessionStartTime);
            logReporter.report(4, json.toString());
        } catch (JSONException e) {

        }
    }
}
