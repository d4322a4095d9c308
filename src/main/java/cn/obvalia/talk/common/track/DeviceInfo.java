/*
 * Gathers device, app and channel details once, when the singleton is first built, and posts them
 * as JSON to the device-report endpoint. getInstance builds the object on its first call and
 * returns that same object afterwards, so the cached fields reflect that moment and later context
 * arguments are ignored. reportDeviceInfo nests the cached values under "device" and "app_setup",
 * adding registration status, IMEI and Android ID read fresh on each call. The su-binary check is
 * cached in a static field, so it runs at most once per process.
 */
package cn.obvalia.talk.common.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.cydevex.util.AppInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传设备基础信息
 */
public class DeviceInfo {

    /**
     * Cached su-check result: -1 until checkJailbroken first runs, then 1 or 0 for the rest of the
     * process.
     */
    private static int jailbreakState = -1;

    private String model;//设备型号
    private String osName;//手机系统名
    private String osVersion;//手机系统版本
    private String resolution;//手机分辨率
    private int dpi;//手机dpi
    private String macAddress;//mac地址
    private String carrier;//运营商

    private int jailbroken;//1：已越狱 0：未越狱

    private String appName;//应用名
    private String appVersion;//应用版本
    private String packageName;//应用package
    private String channel;//渠道
    private TelephonyManager telephonyManager;

    @SuppressLint("StaticFieldLeak")
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context ctx) {
        context = ctx;
        initFields();
    }

    public static DeviceInfo getInstance(Context ctx) {
        if (instance == null) {
            instance = new DeviceInfo(ctx);
        }
        return instance;
    }

    private void initFields() {
        // Must be set before getCarrierName runs below, since that method reads it.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        model = android.os.Build.MODEL;
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        // Width and height joined by "x", e.g. 1080 and 1920 give "1080x1920".
        resolution = DisplayUtil.getScreenWidth(context) + "x" + DisplayUtil.getScreenHeight(context);
        dpi = DisplayUtil.getDensityDpi(context);
        macAddress = DisplayUtil.getMacAddress(context);
        jailbroken = checkJailbroken();
        carrier = getCarrierName();

        appName = context.getString(R.string.app_name);
        appVersion = AppInfo.getVersionName(context);
        packageName = TalkApplication.getInstance().getPackageName();
        channel = AppComponents.getPrefsManager().getChannel();
    }

    private String getCarrierName() {
        // Stays "unknown" when the subscriber ID is unreadable, null, empty or matches none of the
        // prefixes.
        String carrier = "unknown";
        String operator;
        try {
            // Without the phone-state permission this throws SecurityException, which falls back
            // to "unknown".
            operator = telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return carrier;
        }

        if (operator == null || "".equals(operator)) {
            return carrier;
        }

        // Prefix match only: an ID starting "46002" gets the same name as one starting "46000".
        if (operator.startsWith("46000") || operator.startsWith("46002")) { //中国移动
            carrier = "中国移动";
        } else if (operator.startsWith("46001")) { //中国联通
            carrier = "中国联通";
        } else if (operator.startsWith("46003")) { //中国电信
            carrier = "中国电信";
        }

        return carrier;
    }

    public void reportDeviceInfo() {
        JSONObject reqParams = new JSONObject();
        // buildDeviceInfo fills and returns this same object; if a put fails, it is sent partly
        // filled.
        reqParams = buildDeviceInfo(reqParams);
        ApiHelper.sendRequest("/stat/report_device_info", reqParams, null);
    }

    private JSONObject buildDeviceInfo(JSONObject reqParams) {
        try {
            JSONObject deviceJson = new JSONObject();
            JSONObject appSetUpJson = new JSONObject();

            deviceJson.put("model", model);
            deviceJson.put("os", osName);
            deviceJson.put("os_ver", osVersion);
            deviceJson.put("resolution", resolution);
            deviceJson.put("dpi", dpi);
            deviceJson.put("is_jailbreak", jailbroken);
            deviceJson.put("mac", macAddress);
            deviceJson.put("carrier", carrier);
            // 1 for a non-guest account and 0 for a guest, read at report time rather than cached.
            deviceJson.put("isreg", !AppComponents.getAccountManager().isGuest() ? 1 : 0);
            deviceJson.put("imei", DisplayUtil.getImei(context));
            deviceJson.put("android_id", DisplayUtil.getAndroidId(TalkApplication.getInstance()));

            // app_key and package both carry the package name.
            appSetUpJson.put("app_key", packageName);
            appSetUpJson.put("app_name", appName);
            appSetUpJson.put("app_ver", appVersion);
            appSetUpJson.put("package", packageName);
            appSetUpJson.put("channel", channel);

            reqParams.put("device", deviceJson);
            reqParams.put("app_setup", appSetUpJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reqParams;
    }

    /**
     * 判断设备是否被越狱
     *
     * @return 1：已越狱 0：未越狱
     */
    private int checkJailbroken() {
        if (jailbreakState == 1) {
            return 1;
        } else if (jailbreakState == 0) {
            return 0;
        }

        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        // Any exception from the file checks counts as not rooted and is cached as 0.
        try {
            // Stops at the first path holding an su file; e.g. if only /vendor/bin/su exists, the
            // result is still 1 after the other four miss.
            for (String path : paths) {
                File jb = new File(path + "su");
                if (jb.exists()) {
                    jailbreakState = 1;
                    return jailbreakState;
                }
            }
        } catch (Exception e) {
            jailbreakState = 0;
            return jailbreakState;
        }
        jailbreakState = 0;
        return jailbreakState;
    }
}
