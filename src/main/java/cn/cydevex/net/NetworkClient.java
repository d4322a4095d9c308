/*
 * Wraps one shared OkHttp client for the app's HTTP calls. It joins relative paths to a configured
 * base URL, adds common parameters through a pluggable modifier, signs JSON posts, and turns every
 * outcome into an HttpResponse. init builds the singleton once, and the constructor sets up the
 * process-wide DNS resolver and OkHttp client that all instance methods rely on. Requests go from
 * the public helpers through execute (blocking) or enqueue (async), then parseResponse and
 * HttpResponse.parseResult decide success, error code and message. A network interceptor and the
 * resolver report timings and failures to the logging and statistics managers, and the interceptor
 * reads the singleton's baseUrl to name each API.
 */
package cn.cydevex.net;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.cydevex.jni.StringKit;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.log.LogManager;
import cn.cydevex.util.log.NetworkLogger;
import cn.cydevex.util.statistics.StatisticsManager;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
    /**
     * Shared by the whole process. initDnsResolver builds it once under the class lock, and the
     * OkHttp client uses it as its Dns.
     */
    private static volatile HttpDnsResolver dnsResolver;
    /**
     * Built once by initHttpClient. execute, enqueue, downloadFile and openStream all create their
     * calls from it, so it must exist before any of them runs.
     */
    private static volatile OkHttpClient httpClient;
    /**
     * Volatile so the double-checked init in init publishes a fully built object. StatsInterceptor
     * also reads it to strip the base URL from request URLs.
     */
    private static volatile NetworkClient instance;

    /**
     * Optional hook that addCommonParams applies to every outgoing parameter object. While it is
     * null, parameters pass through unchanged.
     */
    private ParamsModifier paramsModifier;
    /**
     * Prefix for relative paths in resolveUrl; while null, urls are used as given.
     * StatsInterceptor also matches request URLs against it to derive API names.
     */
    private String baseUrl;
    /**
     * Read only in the constructor, where it decides whether the resolver may use HTTPDNS.
     */
    private boolean httpDnsEnabled = true;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    private static final MediaType JPEG_TYPE = MediaType.parse("image/jpeg");
    private static final MediaType AMR_TYPE = MediaType.parse("audio/amr");
    /**
     * One stateless interceptor shared by the client. It is registered as a network interceptor,
     * so it sees each network exchange, including retries and redirects.
     */
    private static final StatsInterceptor statsInterceptor = new StatsInterceptor();

    /**
     * The order matters: the resolver must exist before initHttpClient hands it to the builder as
     * the Dns.
     */
    private NetworkClient(Context context) {
        NetworkMonitor.init(context);
        initDnsResolver(context, httpDnsEnabled);
        initHttpClient();
    }

    /**
     * Creates the singleton on first use with the given context, so callers need not call init
     * separately.
     */
    public static NetworkClient getInstance(Context context) {
        NetworkClient.init(context);
        return instance;
    }

    /**
     * Double-checked locking: the unlocked null test keeps later calls lock-free, and the second
     * test under the class lock stops two threads from both constructing. Only the application
     * context is passed, so the singleton holds no shorter-lived context.
     */
    public static void init(Context context) {
        if (null == instance) {
            synchronized (NetworkClient.class) {
                if (null == instance) {
                    instance = new NetworkClient(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * For callers without a Context. It fails fast with a RuntimeException if init has not run
     * yet.
     */
    public static NetworkClient getInstanceOrThrow() {
        if (null == instance) {
            throw new RuntimeException("Should call init before call getInstance");
        }
        return instance;
    }

    public interface ParamsModifier {
        /**
         * 修改请求参数列表，如设置token等参数
         */
        void modify(JSONObject params);
    }

    /**
     * Affects only requests that reach addCommonParams after this call.
     */
    public void setParamsModifier(ParamsModifier paramsModifier) {
        this.paramsModifier = paramsModifier;
    }

    /**
     * The scheme and host of request URLs must match this string for StatsInterceptor to name
     * their API path.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

        LogManager.getInstance().setBaseUrl(baseUrl);
    }

    /**
     * A null params becomes a fresh empty object, so the return value is never null. The modifier
     * changes the passed object in place, so the caller's own JSONObject gains the common fields.
     * The field is copied to a local so that a concurrent setParamsModifier cannot swap it between
     * the null test and the call.
     */
    public JSONObject addCommonParams(JSONObject params) {
        if (null == params) params = new JSONObject();
        ParamsModifier paramsModifier = this.paramsModifier;
        if (null != paramsModifier) {
            paramsModifier.modify(params);
        }
        return params;
    }

    /**
     * Joins key=value pairs with '&' in the object's key order. Values are URL-encoded as UTF-8
     * and keys are left raw. Example: {"a":"x y","b":2} gives a=x+y&b=2. Null params give an empty
     * string. Any exception ends the loop, and whatever was built so far is returned.
     */
    private static String toQueryString(JSONObject params) {
        if (null == params) return "";

        final Iterator<String> iterator = params.keys();
        final StringBuilder builder = new StringBuilder();

        try {
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final Object value = params.opt(key);

                builder.append(key);
                builder.append('=');
                builder.append(URLEncoder.encode(value.toString(), "utf-8"));

                if (iterator.hasNext()) {
                    builder.append('&');
                }
            }
        } catch (Exception e) {
        }

        return builder.toString();
    }

    String resolveUrl(String url) {
        if (null == baseUrl) {
            return url;
        } else {
            if (null == url || 0 == url.length()) {
                return baseUrl;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                return url;
            } else {
                if (baseUrl.endsWith("/") && url.startsWith("/")) {
                    return baseUrl + url.substring(1);
                } else {
                    return baseUrl + url;
                }
            }
        }
    }

    /**
     * A fixed name, so a later resumable download of the same target finds the partial file again.
     */
    private static File tempFile(String path) {
        return new File(path + ".tmp");
    }

    /**
     * addHeader keeps any header of the same name already on the builder rather than replacing it.
     * Headers are added in the map's insertion order.
     */
    private static void addHeaders(Request.Builder builder, LinkedHashMap<String, String> headers) {
        if (null == headers) return;

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads the whole body into memory and decodes it with the charset from Content-Type, or UTF-8
     * when none is declared. For a 200 with requireServerJsonData set, it parses the body as JSON.
     * A non-200 response is logged as an app error here, and logged again after parseResult if the
     * result ends unsuccessful.
     */
    private static HttpResponse parseResponse(Response response, boolean requireServerJsonData) throws IOException {
        final HttpResponse httpResult = new HttpResponse();
        httpResult.httpCode = response.code();
        final ResponseBody body = response.body();
        final NetworkLogger type1Logger = LogManager.getType1Buffer();
        // Stays -1 in the error log when the response has no body.
        int dataLength=-1;
        if (null != body) {
            final byte[] data = body.bytes();
            dataLength=data.length;
            if(httpResult.httpCode != 200){
                type1Logger.logAppError(response,data.length,response.message());
            }
            MediaType mediaType = body.contentType();
            // charset(UTF_8) returns the declared charset, or UTF-8 when the Content-Type names
            // none.
            Charset charset = null == mediaType ? Util.UTF_8 : mediaType.charset(Util.UTF_8);
            httpResult.respondStr = new String(data, charset.name());
        }
        // Only status 200 is parsed. Other 2xx codes keep the empty resultJson set at
        // construction, so ret reads as 0 for them.
        if (200 == httpResult.httpCode && requireServerJsonData) {
            try {
                httpResult.resultJson = new JSONObject(httpResult.respondStr);
            } catch (JSONException ex) {
                // A 200 body that is not JSON becomes an empty object plus an error message. That
                // message sends parseResult down its early branch, so the result reports failure.
                httpResult.resultJson = new JSONObject();
                if (requireServerJsonData) {
                    Logger.warn("json parse fail, _respondStr: " + httpResult.respondStr);
                    httpResult.setErrorMsg("响应解析失败");
                }
            }
        }

        body.close();
        // Runs after the body has been read and closed, and decides success from httpCode and
        // resultJson.
        httpResult.parseResult(requireServerJsonData);
        if(!httpResult.success){
            type1Logger.logAppError(response,dataLength,httpResult.getErrorMsg());
        }
        return httpResult;
    }




    /**
     * Uses the same class lock as initHttpClient. Only the first call's enableHttpDns takes
     * effect, because later calls return at once.
     */
    private static void initDnsResolver(Context context, boolean enableHttpDns) {
        if (null != dnsResolver) return;

        synchronized (NetworkClient.class) {
            if (null != dnsResolver) return;

            dnsResolver = new HttpDnsResolver(context, enableHttpDns);
        }
    }

    private void initHttpClient() {
        if (null != httpClient) return;

        synchronized (NetworkClient.class) {
            if (null != httpClient) return;

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connect, read and write timeouts are each 15 seconds. Hitting one raises
            // SocketTimeoutException, which handleException reports with the timeout text.
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            // OkHttp may retry some connection failures silently. The interceptor still logs each
            // attempt.
            builder.retryOnConnectionFailure(true);
            // Every host lookup goes through HttpDnsResolver, which uses HTTPDNS answers or falls
            // back to the system resolver.
            builder.dns(dnsResolver);
            builder.addNetworkInterceptor(statsInterceptor);

            // 设置自定义 CookieJar
            builder.cookieJar(new WebCookieJar());

            httpClient = builder.build();
        }
    }

    private static class StatsInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request request = chain.request();
            final Response response;
            String apiPath = request.url().toString();
            if (!TextUtils.isEmpty(apiPath)) {
                // Reads the singleton's baseUrl. Before init, or with no base set, every URL gets
                // an empty name and no statistics.
                if (null != instance && null != instance.baseUrl && apiPath.contains(instance.baseUrl)) {
                    apiPath = apiPath.replace(instance.baseUrl, "");
                    if (apiPath.contains("?")) {
                        apiPath = apiPath.substring(0, apiPath.indexOf("?"));
                    }
                } else {
                    apiPath = "";
                }
            }

            NetworkLogger type1Logger = LogManager.getType1Buffer();
            long requestStart = System.currentTimeMillis();
            try {
                response = chain.proceed(request);
                type1Logger.logHttpException(response,chain.connection(),0);
                if (TextUtils.isEmpty(apiPath)) {
                    return response;
                }

                final JSONObject data = new JSONObject();
                try {
                    data.put("apiname", apiPath);
                    // These are OkHttp's timestamps for sending the request headers and receiving
                    // the response headers. The recorded time therefore leaves out DNS and
                    // connection setup.
                    final long requestEnd = response.receivedResponseAtMillis();
                    final long requestBegin = response.sentRequestAtMillis();

                    // Category 1 is recorded for exchanges that returned a response, and category
                    // 2 in the catch below for IO failures.
                    StatisticsManager.getInstance().record(1, (int) (requestEnd - requestBegin), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // On failure there are no response timestamps, so the time is measured from the
                // interceptor's own start.
                int requestTs = (int)(System.currentTimeMillis() - requestStart);
                type1Logger.logConnectionError(request, chain.connection(), requestTs,e);
                if(!TextUtils.isEmpty(apiPath)){
                    final JSONObject data = new JSONObject();
                    try {
                        data.put("apiname", apiPath);
                        StatisticsManager.getInstance().record(2, requestTs, data);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Rethrown so that OkHttp's retry logic and the calling code still see the
                // failure.
                throw e;
            }

            return response;
        }
    }

    /**
     * Resolves hosts through the HTTPDNS service and falls back to the system resolver. As the
     * service's degradation filter, it also tells the SDK when to skip HTTPDNS.
     */
    private static class HttpDnsResolver implements DegradationFilter, Dns {
        private volatile boolean httpDnsEnabled;
        private Context context;

        HttpDnsService httpDnsService;

        public HttpDnsResolver(Context context, boolean enableHttpDns) {
            this.context = context.getApplicationContext();
            String accountId = "YOUR_HTTPDNS_ACCOUNT_ID";
            httpDnsService = HttpDns.getService(context.getApplicationContext(), accountId);
            // Allows addresses whose cache entry has expired to still be returned, so a lookup
            // need not come back empty while they are refreshed.
            httpDnsService.setExpiredIPEnabled(true);
            // Registers this object, so the service asks shouldDegradeHttpDNS before it uses
            // HTTPDNS for a host.
            httpDnsService.setDegradationFilter(this);

            ArrayList<String> hostnames = new ArrayList<String>(Arrays.asList("m.service.example", "picturebook.service.example", "www.service.example"));
            // 设置预解析域名列表
            httpDnsService.setPreResolveHosts(hostnames);

            this.httpDnsEnabled = enableHttpDns;
        }

        /**
         * Entries that InetAddress.getByName rejects are skipped, so the list can be shorter than
         * the input or even empty. Numeric IP strings are parsed without a DNS query.
         */
        public static List<InetAddress> toInetAddresses(String[] addrs) {
            int size = addrs.length;
            List<InetAddress> inetAddresses = new ArrayList<InetAddress>();

            for (int i = 0; i < size; ++i) {
                try {
                    InetAddress inetAddress = InetAddress.getByName(addrs[i]);
                    inetAddresses.add(inetAddress);
                } catch (Exception e) {
                }
            }

            return inetAddresses;
        }

        /**
         * On API 14 and later it reads the JVM properties http.proxyHost and http.proxyPort;
         * earlier versions ask android.net.Proxy. A proxy counts as set only when a host exists
         * and the port is not -1. A port property that is not a number throws
         * NumberFormatException.
         */
        public static boolean isProxyEnabled(Context context) {
            String host;
            int port;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                host = System.getProperty("http.proxyHost");
                String portStr = System.getProperty("http.proxyPort");
                port = Integer.parseInt(null != portStr ? portStr : "-1");
            } else {
                host = Proxy.getHost(context);
                port = Proxy.getPort(context);
            }
            return null != host && port != -1;
        }

        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            long start = System.currentTimeMillis();
            String serviceType = "ali-httpdns";
            try {
                String[] addrs = httpDnsService.getIpsByHostAsync(host);


                List<InetAddress> addressList = null;
                if (addrs != null && addrs.length > 0) {
                    addressList = toInetAddresses(addrs);
                }

                // Covers both an empty answer and an answer whose entries all failed to parse.
                if (addressList == null || addressList.size() == 0) {
                    addressList = SYSTEM.lookup(host);
                    serviceType = "local";
                }


                int cost = (int) (System.currentTimeMillis() - start);
                LogManager.getType1Buffer().logDnsInfo(host, addressList, cost, null, serviceType);
                return addressList;
            } catch (Exception ex) {
                int cost = (int) (System.currentTimeMillis() - start);
                LogManager.getType1Buffer().logDnsInfo(host, null, cost, ex.getMessage(), "local");
                if (ex instanceof UnknownHostException) {
                    throw ex;
                } else {
                    throw new UnknownHostException(host + ":" + ex.getMessage());
                }
            }

        }

        //下面为针对DegradationFilter接口的实现，通过实现该接口，可以在您的应用的网络条件满足降级条件时，不使用HTTPDNS服务。
        @Override
        public boolean shouldDegradeHttpDNS(String hostName) {
            // HTTPDNS is skipped whenever a proxy is configured or the resolver was built with it
            // disabled.
            return isProxyEnabled(context) || !httpDnsEnabled;
        }
    }

    /**
     * Outcome of one request. parseResult or handleException fill in success, errorCode,
     * errorCategory and errorMsg and finish by copying them into the alias fields. data is
     * non-null after either of them, except after a success without server-JSON parsing, where it
     * stays null.
     */
    public static class HttpResponse {
        /**
         * The default category covers transport and HTTP-status errors. kErrorCateServerRet marks
         * an HTTP success whose envelope ret was not 1.
         */
        public enum ErrorCategory {
            kErrorCateDefault,
            kErrorCateServerRet,
        }

        public boolean success;
        /**
         * Stays 0 until an error sets it: 1000 for a generic exception, 1001 when offline, 1002
         * for an unknown host, the HTTP status for a non-2xx reply, or the server's ret value.
         */
        public int errorCode = 0;
        public ErrorCategory errorCategory = ErrorCategory.kErrorCateDefault;
        public String respondStr;
        public JSONObject data;
        private int httpCode;
        private String errorMsg;
        private String msg;

        /**
         * Starts as an empty object, so parseResult can read ret, data and msg even when no JSON
         * was parsed.
         */
        private JSONObject resultJson = new JSONObject();

        /**
         * True for only two combinations: the default category with code 401 (an HTTP 401
         * classified by parseResult), or the server category with ret -11. It ignores the success
         * field.
         */
        public boolean isSuccess() {
            return (ErrorCategory.kErrorCateDefault == errorCategory && 401 == errorCode) ||
                    (ErrorCategory.kErrorCateServerRet == errorCategory && -11 == errorCode);
        }

        /**
         * Decides the result. Without an earlier error, success comes from ret == 1 when server
         * data is parsed, or from a 2xx status otherwise. Failures are then classified in order:
         * offline first, then a non-2xx status, then the server's own ret and msg.
         */
        private void parseResult(boolean parseServerData) {
            // An error set before this call wins: success stays false and errorCode keeps its
            // value. Example: downloadFile's rename-failure message arrives with a 2xx status and
            // errorCode 0, and the result is reported as a failure with that message and code 0.
            if (null != errorMsg) {
                if (null == data) data = new JSONObject();
                fillAliases();
                return;
            }

            if (parseServerData) {
                parseRetCode();
            } else {
                success = isHttpOk();
            }

            if (!success) {
                // This test comes before the status check, so while offline any failure reports
                // 1001 even when a status code was received.
                if (!NetworkMonitor.isConnected()) {
                    errorCode = 1001;
                    errorMsg = DisplayUtil.isChineseLocale() ? "网络不给力哦~" : "Connection error";
                    data = new JSONObject();
                } else if (!isHttpOk()) {
                    errorCode = httpCode;
                    errorMsg = buildErrorMessage(parseServerData);
                    data = new JSONObject();
                } else {
                    // The status was 2xx but ret was not 1, so the envelope supplies the error.
                    // Example: ret 7 with msg "expired" gives errorCode 7, that message, and any
                    // data object the server sent.
                    errorCategory = HttpResponse.ErrorCategory.kErrorCateServerRet;
                    errorCode = resultJson.optInt("ret");
                    errorMsg = getServerMessage();
                    data = resultJson.optJSONObject("data");
                    if (data == null) {
                        data = new JSONObject();
                    }
                }
            } else {
                // Without server parsing, data keeps its current value and msg stays unset.
                if (parseServerData) {
                    data = resultJson.optJSONObject("data");
                    msg = resultJson.optString("msg");

                    if (data == null) {
                        // 所有成功情况，一般都要解析核心内容，为了避免每次都判空，这里统一初始化一下
                        data = new JSONObject();
                    }
                }
            }
            fillAliases();
        }

        /**
         * optInt yields 0 for a missing or non-numeric ret. Only a value that reads as 1 marks
         * success, and a string "1" also counts.
         */
        private int parseRetCode() {
            int retCode = 0;
            if (null != resultJson) {
                retCode = resultJson.optInt("ret");
            }
            if (retCode == 1) {
                success = true;
            }
            return retCode;
        }

        /**
         * fromServer changes only the 404 wording: a JSON call reports a missing service, a plain
         * fetch reports a missing document.
         */
        private String buildErrorMessage(boolean fromServer) {
            if (401 == httpCode) {
                return DisplayUtil.isChineseLocale() ? "服务器认证失败" : " Server authorization failure";
            } else if (400 == httpCode) {
                return DisplayUtil.isChineseLocale() ? "请求参数错误" : "Requested parameters error";
            } else if (404 == httpCode) {
                return fromServer ? (DisplayUtil.isChineseLocale() ? "请求服务不存在" : "non-existent requested service") : (DisplayUtil.isChineseLocale() ? "请求文件不存在" : "non-existent requested doc");
            } else {
                return (DisplayUtil.isChineseLocale() ? "服务器处理失败，错误码: " : "Server process error, msg: ") + httpCode;
            }
        }

        private String getServerMessage() {
            return this.resultJson.optString("msg");
        }

        /**
         * Maps a transport exception to a failed result. Offline always wins with 1001. Otherwise
         * an UnknownHostException gives 1002 and anything else 1000. Example: a
         * SocketTimeoutException while online gives code 1000 and the timeout text.
         */
        private void handleException(Throwable ex) {
            Logger.warn(ex.toString());
            if (null == data) data = new JSONObject();

            if (!NetworkMonitor.isConnected()) {
                errorCode = 1001;
                errorMsg = DisplayUtil.isChineseLocale() ? "网络不给力哦~" : "Connection error";
                fillAliases();
                return;
            }

            // The default message is the exception's simple class name. For an
            // UnknownHostException it stays the message, since none of the branches below matches
            // it.
            String msg = ex.getClass().getSimpleName();
            if (ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException) {
                msg = (DisplayUtil.isChineseLocale() ? "网络连接超时" : "Connection timeout");
            } else if (ex instanceof SocketException || ex instanceof java.lang.InterruptedException) {
                // The class name is appended here, so the message reads like the network-exception
                // text followed by SocketException.
                msg = (DisplayUtil.isChineseLocale() ? "网络异常: " : "Network exception") + msg;
            } else if (ex instanceof SSLHandshakeException || ex instanceof SSLException) {
                // SSLHandshakeException is a subclass of SSLException. Both get the
                // network-exception text without a class name.
                msg = DisplayUtil.isChineseLocale() ? "网络异常: " : "Network exception";
            }

            if (ex instanceof UnknownHostException) {
                errorCode = 1002;
            } else {
                errorCode = 1000;
            }
            // Anonymous exception classes have an empty simple name; this gives them a fallback
            // text.
            if (TextUtils.isEmpty(msg)) {
                msg = DisplayUtil.isChineseLocale() ? "未知异常" : "Unknown exception";
            }
            errorMsg = msg;
            fillAliases();
        }

        public void setErrorMsg(String s) {
            errorMsg = s;
        }

        /**
         * Any 2xx counts, since integer division by 100 leaves 2 (204 / 100 == 2). A status that
         * was never set stays 0, which is not OK.
         */
        public boolean isHttpOk() {
            return 2 == (httpCode / 100);
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getMsg(){return msg;}

        // Other names callers use for the members above.
        public boolean succeeded;
        public boolean bSuccess;
        public int code;
        public String content;
        public JSONObject json;

        /** Copies the result into the alias fields; runs last on every path that fills a result. */
        private void fillAliases() {
            succeeded = success;
            bSuccess = success;
            code = errorCode;
            content = respondStr;
            json = data;
        }

        /** True when the server refused the session (see isSuccess): the caller should log in again. */
        public boolean shouldLogout() {
            return isSuccess();
        }

        public String getErrorMessage() {
            return getErrorMsg();
        }

        public String errMsg() {
            return getErrorMsg();
        }

        public String errorMessage() {
            return getErrorMsg();
        }

        public String errorMsg() {
            return getErrorMsg();
        }

        public String getMessage() {
            return getErrorMsg();
        }

        public String getReason() {
            return getErrorMsg();
        }

        public String getError() {
            return getErrorMsg();
        }
    }

    /**
     * One multipart file part: the form field name, the file on disk and a MIME type string that
     * is parsed when the part is built. The part's filename is the file's own name.
     */
    public static class FormFile {
        public final File file;
        public final String fieldName;
        public final String mediaType;

        public FormFile(File file, String fieldName) {
            this(file, fieldName, "application/octet-stream");
        }

        public FormFile(File file, String fieldName, String mediaType) {
            this.file = file;
            this.fieldName = fieldName;
            this.mediaType = mediaType;
        }
    }

    /**
     * Holds the OkHttp request, the Call made from it once it is executed or enqueued, and an
     * optional result callback. enqueue's failure path reads canceled and skips the callback when
     * it is set.
     */
    public static class AsyncRequest {
        private Request rawRequest;
        private Call call;
        private ResultCallback callback;
        private volatile boolean canceled = false;

        public interface ResultCallback {
            void onResult(HttpResponse httpResponse);
        }

        public AsyncRequest(Request request) {
            rawRequest = request;
        }

        public AsyncRequest(Request request, ResultCallback callback) {
            rawRequest = request;
            this.callback = callback;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * Adds the common params before delegating. doPostFiles itself sends params exactly as given.
     */
    public HttpResponse postFiles(String url, Collection<NetworkClient.FormFile> files, JSONObject params) {
        return doPostFiles(url, files, addCommonParams(params));
    }

    /**
     * Builds a multipart form with one part per file and, when params is non-null, a "json" text
     * part holding the parameters. It then runs the request synchronously with server-JSON
     * parsing. Unlike post, the URL carries no sign.
     */
    public HttpResponse doPostFiles(String url, Collection<NetworkClient.FormFile> files, JSONObject params) {
        final String fullUrl = resolveUrl(url);
        final MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if (null != files) {
            for (FormFile file : files) {
                // The file's contents are read when the body is written, so the file must still
                // exist while the call runs.
                builder.addFormDataPart(file.fieldName, file.file.getName(), RequestBody.create(
                        MediaType.parse(file.mediaType), file.file));
            }
        }

        if (null != params) {
            builder.addFormDataPart("json", params.toString());
        }

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(fullUrl);
        requestBuilder.post(builder.build());
        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(requestBuilder.build());

        return execute(request, true);
    }

    /**
     * Wraps one file in a single-element list. postFiles then adds the common params.
     */
    public HttpResponse postFile(String url, FormFile formFile, JSONObject params) {
        Collection<FormFile> files = new ArrayList<FormFile>(1);
        files.add(formFile);
        return postFiles(url, files, params);
    }

    /**
     * Downloads into a temp file beside filePath and renames it over filePath when done. With
     * resume, the temp name is fixed, its current length is sent as the Range start and new bytes
     * are appended. Without resume, a randomly suffixed temp file is used and deleted at the end.
     * The result is built from the status code and parsed with parseResult(false), so data stays
     * null on success.
     */
    public HttpResponse downloadFile(String urlOrPath, String filePath, JSONObject params, boolean resume,
                                     boolean verifyHeader, ProgressTask.ProgressListener progressListener,
                                     int progressListenerInterval) {
        final String url = resolveUrl(urlOrPath);
        // Example: filePath /a/b.zip gives /a/b.zip.tmp with resume, or /a/b.zip.tmp.N without,
        // where N is between 0 and 999.
        final File tempFile = resume ? tempFile(filePath) : new File(filePath + ".tmp." + (int) (Math.random() * 1000));

        if (!resume) {
            tempFile.delete();
        }

        File dir = tempFile.getParentFile();

        if (null != dir && !dir.exists()) {
            dir.mkdirs();
        }

        final Request.Builder builder = new Request.Builder();
        builder.url(url);

        // A params object turns the request into a JSON POST. No common params or sign are added
        // on this path.
        if (null == params) {
            builder.get();
        } else {
            builder.post(RequestBody.create(JSON_TYPE, params.toString()));
        }

        if (resume) {
            long size = tempFile.length();

            // Example: with 5000 bytes already on disk, the request carries Range: bytes=5000- and
            // asks for the rest.
            if (size > 0) {
                builder.header("Range", "bytes=" + size + "-");
            }
        }

        final HttpResponse httpResult = new HttpResponse();
        FileOutputStream os = null;
        InputStream is = null;
        Call call = httpClient.newCall(builder.build());

        try {
            Response response = call.execute();
            httpResult.httpCode = response.code();
            boolean ok = httpResult.isHttpOk();

            // With verifyHeader, the response must carry at least one sdserververify header.
            // Without one, nothing is written and the result carries an error message.
            if (ok && verifyHeader) {
                List<String> values = response.headers("sdserververify");

                if (null == values || 0 == values.size()) {
                    ok = false;
                    httpResult.setErrorMsg("响应头校验失败");
                }
            }

            if (ok) {
                List<String> values = response.headers("Content-Range");

                // A server that ignores Range answers without Content-Range and sends the whole
                // file. The partial file is dropped first so the full copy is not appended after
                // it.
                if (tempFile.length() > 0 && (null == values || 0 == values.size())) {
                    tempFile.delete();
                }

                long fileSize = tempFile.length();
                final ResponseBody body = response.body();
                // Example: 5000 bytes on disk and a 3000-byte body give a total of 8000, first
                // reported as 8000 total with 5000 done.
                final long totalSize = fileSize + body.contentLength();

                if (null != progressListener) {
                    progressListener.onProgress((int) totalSize, (int) fileSize);
                }

                // Appends when resuming and truncates otherwise. After the delete above, an append
                // starts from an empty file.
                os = new FileOutputStream(tempFile, resume);
                is = body.byteStream();

                final byte[] buf = new byte[16384];
                long pretime = 0;
                int count = 0;

                while (-1 != (count = is.read(buf))) {
                    os.write(buf, 0, count);

                    if (null != progressListener) {
                        long curtime;

                        fileSize += count;

                        // Throttles progress: a callback fires only when more than
                        // progressListenerInterval ms have passed since the last one. The first
                        // chunk always reports because pretime starts at 0, and the final chunk
                        // may go unreported.
                        if ((curtime = System.currentTimeMillis()) > pretime + progressListenerInterval) {
                            progressListener.onProgress((int) totalSize, (int) fileSize);
                            pretime = curtime;
                        }
                    }
                }

                // The streams are closed and set to null here, so the cleanup below closes only
                // what an exception left open.
                os.close();
                os = null;
                is.close();
                is = null;

                // An empty download is reported as status 404, which gives a failed result with
                // the not-found text.
                if (0 == tempFile.length()) {
                    httpResult.httpCode = 404;
                } else {
                    File path = new File(filePath);
                    // The old target is deleted first so that the rename does not collide with it.
                    path.delete();

                    if (!tempFile.renameTo(path)) {
                        httpResult.setErrorMsg("重命名文件失败");
                    }
                }
            } else {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            httpResult.handleException(e);
        }

        if (null != os) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Random temp files never outlive the call. A resumable temp file is kept after a failure
        // for the next attempt; after a success it has already been renamed away.
        if (!resume) {
            tempFile.delete();
        }

        httpResult.parseResult(false);
        return httpResult;
    }

    /**
     * PlainTask's request: a GET without the common params when params is null, else a signed
     * post. cached false asks caches on the way for a fresh answer; requireServerJsonData reads the
     * body as the server's JSON envelope.
     */
    public HttpResponse request(String urlOrPath, boolean cached, JSONObject params, boolean requireServerJsonData) {
        // Any params, even an empty object, send a signed POST, and cached and
        // requireServerJsonData are ignored.
        if (null != params) {
            return post(urlOrPath, params);
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        if (!cached) {
            headers.put("Cache-Control", "no-cache");
        }
        // Passes false for common params, so this GET goes out with exactly the resolved URL and
        // the optional Cache-Control header.
        return getWithCommonParams(urlOrPath, requireServerJsonData, headers, false);
    }

    /**
     * ProgressTask's name for downloadFile.
     */
    public HttpResponse download(String urlOrPath, String filePath, JSONObject params, boolean resume,
                                 boolean verifyHeader, ProgressTask.ProgressListener progressListener,
                                 int progressListenerInterval) {
        return downloadFile(urlOrPath, filePath, params, resume, verifyHeader, progressListener, progressListenerInterval);
    }

    /**
     * Returns the live body stream of a 2xx response, or null for any other status or an IO
     * failure. The caller owns the stream and must close it to release the connection. The
     * HttpResponse here is only used for the status test.
     */
    public InputStream openStream(String urlOrPath) {
        final String url = resolveUrl(urlOrPath);
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();

        final HttpResponse httpResult = new HttpResponse();
        Call call = httpClient.newCall(builder.build());

        try {
            Response response = call.execute();
            httpResult.httpCode = response.code();
            boolean ok = httpResult.isHttpOk();

            if (ok) {
                final ResponseBody body = response.body();
                return body.byteStream();
            } else {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always appends the common params to the query string.
     */
    public HttpResponse get(String urlOrPath, boolean requireServerJsonData, LinkedHashMap<String, String> headers) {
        return getWithCommonParams(urlOrPath, requireServerJsonData, headers, true);
    }

    public HttpResponse getWithCommonParams(String urlOrPath, boolean requireServerJsonData, LinkedHashMap<String, String> headers,
                                            boolean isNeedAddCommonParams) {
        final String url = resolveUrl(urlOrPath);

        final Request.Builder builder = new Request.Builder();
        String finalUrl = url;
        // "?" is added only when absent. With an existing query, '&' separates it from the
        // common params.
        if (isNeedAddCommonParams) {
            if (!finalUrl.contains("?")) {
                finalUrl += "?";
            } else if (!finalUrl.endsWith("?") && !finalUrl.endsWith("&")) {
                finalUrl += "&";
            }
            // Example: /list?page=2 with common params {"token":"t"} becomes
            // <base>/list?page=2&token=t. With no modifier the params are empty, which leaves a
            // trailing ? or &.
            finalUrl += toQueryString(addCommonParams(null));
        }
        builder.url(finalUrl);
        builder.get();
        addHeaders(builder, headers);

        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(builder.build(), null);
        return execute(request, requireServerJsonData);
    }

    /**
     * Posts raw bytes as application/octet-stream asynchronously, without common params or sign.
     * The callback gets a result parsed as server JSON.
     */
    public void postBytes(String url, byte[] data, NetworkClient.AsyncRequest.ResultCallback callback) {
        final String fullUrl = resolveUrl(url);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(fullUrl);
        requestBuilder.post(RequestBody.create(OCTET_STREAM_TYPE, data));
        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(requestBuilder.build(), callback);
        enqueue(request, true);
    }


    /**
     * Sends the common params as a JSON body and signs that exact body text: StringKit's digest of
     * the JSON string is appended as sign, together with v=1. Runs synchronously with server-JSON
     * parsing.
     */
    public HttpResponse post(String urlOrPath, JSONObject params) {
        final String url = resolveUrl(urlOrPath);
        final JSONObject allParams =addCommonParams(params) ;
        String requestBodyStr = "{}";
        if (allParams != null) {
            requestBodyStr = allParams.toString();
        }
        final Request.Builder builder = new Request.Builder();
        // Example: /login becomes <base>/login?sign=<digest>&v=1. A URL that already has a query
        // gets &sign=<digest>&v=1 instead.
        builder.url(appendSign(url,encryptMd5(requestBodyStr)));
        builder.post(RequestBody.create(JSON_TYPE, requestBodyStr));
        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(builder.build());
        return execute(request, true);
    }

    /**
     * Asynchronous form of post with the same body and sign. It returns the AsyncRequest at once,
     * and the callback receives the result.
     */
    public NetworkClient.AsyncRequest postAsync(String urlOrPath, JSONObject params,
                                                NetworkClient.AsyncRequest.ResultCallback callback) {
        final String url = resolveUrl(urlOrPath);
        final JSONObject allParams =addCommonParams(params) ;

        final Request.Builder builder = new Request.Builder();
        String requestBodyStr = allParams.toString();
        builder.url(appendSign(url,encryptMd5(requestBodyStr)));
        builder.post(RequestBody.create(JSON_TYPE, requestBodyStr));
        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(builder.build(), callback);
        enqueue(request, true);
        return request;
    }

    /**
     * Multipart upload of in-memory bytes under fieldName with the fixed filename "file", plus a
     * "json" part holding the common params. No sign is added.
     */
    public HttpResponse uploadBytes(String urlOrPath, String fieldName, byte[] data, JSONObject params) {
        final String url = resolveUrl(urlOrPath);
        final JSONObject allParams =addCommonParams(params) ;
        final MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if (null != allParams) {
            builder.addFormDataPart("json", allParams.toString());
        }

        builder.addFormDataPart(fieldName, "file", RequestBody.create(OCTET_STREAM_TYPE, data));
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(builder.build());
        final NetworkClient.AsyncRequest request = new NetworkClient.AsyncRequest(requestBuilder.build());
        return execute(request, true);
    }

    /**
     * Hashing is done by the native StringKit. The returned bytes are turned into a String with
     * the platform default charset.
     */
    private String encryptMd5(String key){
        StringKit kit = new StringKit();
        byte[] encryptData = kit.encodeMD5Native(key);
        return new String(encryptData);
    }

    private String appendSign(String url, String sign) {
        if (url.contains("?")) {
            return url + "&sign="+sign+"&v=1";
        } else {
            return url + "?sign="+sign+"&v=1";
        }
    }

    /**
     * Builds the Call, stores it on the request and enqueues it on OkHttp's dispatcher. Both
     * callback paths turn the outcome into an HttpResponse and hand it to the request's callback
     * on the main thread. A failure that arrives after cancellation is dropped.
     */
    private void enqueue(final NetworkClient.AsyncRequest request, final boolean requireServerJsonData) {
        if (null == request.rawRequest)
            throw new InvalidParameterException("should set mRawRequest for req parameter");

        request.call = httpClient.newCall(request.rawRequest);
        request.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (request.isCanceled()) {
                    return;
                }
                // Built without a response, so the exception decides the error code and message.
                // Offline, it reports 1001.
                final HttpResponse httpResult = new HttpResponse();
                httpResult.handleException(e);
                if (null != request.callback) {
                    // OkHttp normally runs these callbacks on a background thread, so the result
                    // is usually posted to the main looper rather than delivered directly.
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        request.callback.onResult(httpResult);
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onResult(httpResult);
                            }
                        });
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                HttpResponse parsed;
                try {
                    // An IOException while reading the body becomes an error result instead of
                    // propagating, so the callback still fires.
                    parsed = parseResponse(response, requireServerJsonData);
                } catch (IOException e) {
                    parsed = new HttpResponse();
                    parsed.handleException(e);
                }
                final HttpResponse httpResult = parsed;
                if (null != request.callback) {
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        request.callback.onResult(httpResult);
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onResult(httpResult);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs the call on the current thread and blocks until the body is read. On Android this must
     * not be the main thread, where network access throws. Any IOException becomes an error
     * result. The callback, if one is set, runs on this same thread before the result is returned.
     */
    private HttpResponse execute(final NetworkClient.AsyncRequest req, boolean requireServerJsonData) {
        if (null == req.rawRequest)
            throw new InvalidParameterException("should set mRawRequest for req parameter");

        // The Call is stored on the request before it runs.
        req.call = httpClient.newCall(req.rawRequest);
        HttpResponse httpResponse;
        try {
            final Response response = req.call.execute();
            httpResponse = parseResponse(response, requireServerJsonData);
        } catch (SSLHandshakeException e) {
            httpResponse = new HttpResponse();
            httpResponse.handleException(e);
        } catch (IOException e) {
            httpResponse = new HttpResponse();
            httpResponse.handleException(e);
        }

        if (null != req.callback) {
            req.callback.onResult(httpResponse);
        }
        return httpResponse;
    }

}
