/*
 * Builds backend URLs from one host choice and sends JSON and multipart requests through the
 * shared NetworkClient. init must run first: it sets the client's base URL from getUrl(""),
 * installs fillCommonParams as the client's parameter modifier, and posts fetchDomain to a Handler
 * so the domain lookup runs after init returns. When that lookup yields a domain, customDomain
 * changes what getHost returns and the base URL is reset, so URLs built later use the new host.
 * The static env and localServer fields are read by getUrl, getPushRouteUrl and getWeChatApiUrl
 * alike, so one setting moves all three.
 */
package cn.obvalia.talk.common.track;

import android.content.Context;
import android.os.Handler;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.cydevex.net.MultipartTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.NetworkMonitor;
import cn.cydevex.util.AppInfo;
import cn.cydevex.util.TimeUtils;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.ShareReport;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准后台接口调用类
 * 相同参数访问时，都需要走这里
 */
public class ApiHelper {

    public static int env = 1; // 1:线上，2:测试，3:stand-in server (stubs/server) at localServer
    // env 3: the stand-in server's address, e.g. "http://127.0.0.1:8080", from the pref key_local_server
    public static String localServer;
    /**
     * Stays null until the first getDeviceId call, then holds the cached value.
     */
    private static String deviceId;

    public static String getDeviceId() {
        // Looked up once on first use; if AppInfo returns null, the lookup is simply repeated on
        // the next call.
        if (null == deviceId) {
            deviceId = AppInfo.getDeviceId(TalkApplication.getInstance());
        }
        return deviceId;
    }

    /**
     * 初始化网络客户端
     *
     * @param context Context
     */
    public static void init(Context context) {
        NetworkClient client = NetworkClient.getInstance(context);

        client.setBaseUrl(getUrl(""));
        client.setParamsModifier(new NetworkClient.ParamsModifier() {
            @Override
            public void modify(JSONObject params) {
                fillCommonParams(params);
            }
        });

        // The no-argument Handler binds to the calling thread's Looper, so init must be called on
        // a thread that has one, such as the main thread; posting defers fetchDomain until the
        // current message, including the rest of init, has finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchDomain();
            }
        });
    }

    /**
     * 填充标准参数
     *
     * @param params 标准参数对象
     */
    public static void fillCommonParams(JSONObject params) {
        // Writes into the caller's object in place and overwrites keys it already holds. A
        // JSONException from any put stops the remaining puts silently, so later fields may be
        // missing from the request.
        try {
            params.put("", getDeviceId());
            params.put("", 0);
            params.put("h_did", AppComponents.getPrefsManager().getDeviceId());
            params.put("", NetworkMonitor.getNetworkType());
            params.put("", NetworkMonitor.getCarrier());
            params.put("", AppComponents.getAccountManager().getUid());
            params.put("", AppComponents.getPrefsManager().getChannel());
            params.put("", System.currentTimeMillis());
            params.put("", Locale.getDefault().getLanguage());
            params.put("h_src", TalkApplication.getAppMode());
            params.put("h_sub_src", AppComponents.getVipInfo().getSubSource());
            params.put("", android.os.Process.myPid());
            params.put("zone", TimeUtils.getTimeZone());
            params.put("token", AppComponents.getAccountManager().getToken());
            // cate is the one field a caller can preset: its value is kept, and the client type is
            // only written when the key is absent.
            if (!params.has("cate")) {
                params.put("cate", TalkApplication.getClientType());
            }

            params.put("atype", 2);
        } catch (JSONException exp) {
            // ignore this exp
        }
    }

    public static String getUrl(String suffix) {
        return buildUrl(suffix);
    }

    private static String buildUrl(String suffix) {
        // Only env 3 with localServer set uses the local server: localServer L and suffix /x give
        // L/klian/x. env 3 without localServer falls through to the https host, as env 1 does.
        if (env == 3 && localServer != null) {
            return localServer + "/klian" + suffix;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(getHost());
        builder.append("/klian");
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * The push route lookup (PushClient's server URL): PUSH_ROUTE_PATH on the API server's host,
     * so the same setting (env, and localServer for env 3) points both at one server.
     */
    public static String getPushRouteUrl() {
        // Same env rule as buildUrl, but the route path is appended without the /klian segment.
        if (env == 3 && localServer != null) {
            return localServer + PUSH_ROUTE_PATH;
        }
        return "https://" + getHost() + PUSH_ROUTE_PATH;
    }

    /**
     * Being a compile-time constant, it can be used in the methods above its declaration.
     */
    public static final String PUSH_ROUTE_PATH = "/push/route";

    /**
     * WeChat's OAuth server (WeChatHelper's code exchange); under env 3 the stand-in at localServer
     * answers it, as it does the API.
     */
    public static String getWeChatApiUrl() {
        // Under env 3 with localServer set, WeChat calls go to localServer itself, with no path
        // added.
        if (env == 3 && localServer != null) {
            return localServer;
        }
        return "https://api.weixin.qq.com";
    }

    /**
     * Null or empty until fetchDomain succeeds; getHost reads it for any env other than 2.
     */
    private static String customDomain; // 通过 domain/get 从后台拉取

    private static String getHost() {
        // env 2 always uses the test host and ignores customDomain.
        if (env == 2) {
            return "test.service.example";
        }

        if (customDomain != null && customDomain.length() > 0) {
            return customDomain;
        }

        return "app.service.example";
    }

    /**
     * Only URLs built after this call see the new env; the base URL that init already gave the
     * NetworkClient is not reset here.
     */
    public static void setEnv(int env) {
        ApiHelper.env = env;
    }

    /**
     * 异步发送请求
     *
     * @param suffix   将产生的Url的后缀参数
     * @param params   发送的json参数
     * @param callback 请求回调
     * @return 返回json请求任务对象
     */
    public static JsonTask sendRequest(
            String suffix,
            JSONObject params,
            HttpTask.OnTaskFinishListener callback) {
        return createRequest(false, suffix, params, callback);
    }

    /**
     * 带标签发送请求
     *
     * @param tag      请求的标签
     * @param suffix   将产生的Url的后缀参数
     * @param params   发送的json参数
     * @param callback 请求回调
     * @return 返回json请求任务对象
     */
    public static JsonTask sendRequestWithTag(
            Object tag,
            String suffix,
            JSONObject params,
            HttpTask.OnTaskFinishListener callback) {
        // The tag is attached after createRequest has already started the task.
        JsonTask jsonTask = createRequest(false, suffix, params, callback);
        jsonTask.setTag(tag);
        return jsonTask;
    }

    /*
    * 发送包含多个文件的请求
    *
    * @param suffix   将产生的Url的后缀参数
    * @param files    文件列表
    * @param params   发送的json参数
    * @param callback 请求回调
    * */
    public static HttpTask sendBatchRequest(String suffix, Collection<NetworkClient.FormFile> files, JSONObject params, HttpTask.OnTaskFinishListener callback) {
        // If the executor rejects the task, the suffix is reported as an event and the unstarted
        // task is still returned, so the return value alone does not show the rejection.
        NetworkClient client = AppComponents.getNetworkClient();
        MultipartTask task = new MultipartTask(suffix, client, files, params, callback);
        try {
            task.execute();
        } catch (RejectedExecutionException e) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "RejectedExecutionException", suffix);
        }
        return task;
    }

    /**
     * Builds a JsonTask on the shared client and starts it; on RejectedExecutionException it
     * reports the suffix and returns the task anyway.
     */
    private static JsonTask createRequest(boolean shouldExecute, String suffix, JSONObject params, HttpTask.OnTaskFinishListener callback) {
        NetworkClient client = AppComponents.getNetworkClient();
        JsonTask jsonTask = new JsonTask(suffix, client, params, callback);
        try {
            jsonTask.execute();
        } catch (RejectedExecutionException e) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "RejectedExecutionException", suffix);
        }
        return jsonTask;
    }

    /**
     * 在线获取域名配置
     */
    private static void fetchDomain() {
        String suffix = "/appconfig/domain/get";
        // Sent with null params; the result only matters through the listener below.
        sendRequest(suffix, null, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                // A failed response, missing data, missing domain object or empty domain value all
                // leave customDomain and the base URL unchanged.
                if (httpTask.response.success) {
                    JSONObject data = httpTask.response.data;
                    if (data == null) {
                        return;
                    }

                    JSONObject domain = data.optJSONObject("");
                    if (domain == null) {
                        return;
                    }

                    String value = domain.optString("domain");
                    if (value != null && value.length() > 0) {
                        // customDomain must be set before getUrl is called, because getUrl reads
                        // it through getHost; under env 2, or env 3 with localServer, the new base
                        // URL does not contain it.
                        customDomain = value;
                        NetworkClient.getInstanceOrThrow().setBaseUrl(getUrl(""));
                    }
                }
            }
        });
    }
}
