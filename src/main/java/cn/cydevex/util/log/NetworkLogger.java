/*
 * Turns DNS results and OkHttp request events into JSON strings and passes them to the inherited
 * report(), so they go through the same sampling, storage and upload path as other logs. DNS
 * results use subtype 1001 and the three request-level methods use 1003. Each method catches every
 * exception and writes it to Logcat under tag "Logger", so a logging failure never reaches the
 * caller.
 */
package cn.cydevex.util.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络日志封装
 */
public class NetworkLogger extends LogReporter2 {
    public NetworkLogger(Context context, int appId, LogConfig config, File logDir, LogSender sender) {
        super(context, appId, config, logDir, sender);
    }

    /**
     * "ip" is added only when at least one address is given, with null entries skipped; "err" is
     * added only when non-empty.
     */
    public void logDnsInfo(String domain, List<InetAddress> addresses, int duration, String error, String server){
        try {
            JSONObject json = new JSONObject();
            json.put("domain", domain);

            //解析到的ip地址
            if (addresses != null && addresses.size() > 0) {
                JSONArray ipArray = new JSONArray();
                final int size = addresses.size();
                for (int i = 0; i < size; ++i) {
                    InetAddress inetAddr = addresses.get(i);
                    if (null != inetAddr) {
                        ipArray.put(inetAddr.getHostAddress());
                    }
                }
                json.put("ip", ipArray);
            }

            //解析时间ms
            json.put("elapsed", duration);
            json.put("service", server);

            if (error != null && (error.length() > 0)) {
                json.put("err", error);
            }

            this.report(1001, json.toString());

        } catch (Exception e) {
            Log.e("Logger", "logDnsInfo, exception:" + e.getMessage());
        }
    }

    public void logConnectionError(final Request request, final Connection connection, final int duration, final IOException e){
        try {
            String url = request.url().toString();
            InetAddress remoteip = null;
            int remoteport = 0;

            // Without a connection or socket, ip is "unknown" and port is 0.
            if (connection != null && connection.socket() != null) {
                remoteip = connection.socket().getInetAddress();
                remoteport = connection.socket().getPort();
            }

            String ipStr = (remoteip == null) ? "unknown" : remoteip.getHostAddress();
            String contentLength = request.header("Content-Length");
            // The request's Content-Length header gives the size, -1 when missing or empty; a
            // non-numeric value throws, and the event is then only written to Logcat.
            int length = (contentLength != null && contentLength.length() > 0) ? Integer.parseInt(contentLength) : -1;

            JSONObject json = new JSONObject();
            json.put("url", url);
            json.put("ip",ipStr);
            json.put("port", remoteport);
            json.put("requestsize", length);
            json.put("elapsed", duration);
            json.put("err", e.getMessage());
            report(1003, json.toString());

        } catch (JSONException je) {
            Log.e("Logger", "logConnectionError, JSONException:" + je.getMessage());
        } catch (Exception ee) {
            Log.e("Logger", "logConnectionError, exception:" + ee.getMessage());
        }
    }

    public void logAppError(final Response response, int requestSize, String err){
        try {
            // A null message becomes "unknown".
            String error = (err == null) ? "unknown" : err;
            String url = response.request().url().toString();

            String contentLength = response.request().header("Content-Length");
            int requestsize = (contentLength != null && contentLength.length() > 0) ? Integer.parseInt(contentLength) : -1;

            contentLength = response.header("Content-Length");
            int responsesize = (contentLength != null && contentLength.length() > 0) ? Integer.parseInt(contentLength) : -1;

            // When the caller passes zero or less, the response Content-Length (or -1) is used
            // instead, and the result is written under "responsesize".
            if (requestSize <= 0) {
                requestSize = responsesize;
            }

            int status = response.code();
            long rtTime = response.sentRequestAtMillis();
            long rspTime = response.receivedResponseAtMillis();
            // Elapsed time is the gap between OkHttp's sent and received timestamps, cast to int:
            // sent at 1000 and received at 1250 gives 250 ms.
            int duration = (int)(rspTime - rtTime);
            JSONObject json = new JSONObject();
            json.put("url", url);
            json.put("requestsize", requestsize);
            json.put("responsesize", requestSize);
            json.put("status", status);
            json.put("elapsed",duration);
            json.put("apperr",error);
            report(1003, json.toString());
        } catch (JSONException e) {
            Log.e("Logger", "logAppError JSONException: " + e.getMessage());
        } catch (Exception e) {
            Log.e("Logger", "logAppError Exception: " + e.getMessage());
        }
    }

    /**
     * Records the same sizes, status and time as logAppError, plus remote ip and port, with no
     * error text.
     */
    public void logHttpException(final Response response, final Connection connection, int responseSize){
        try {
            String url = response.request().url().toString();
            InetAddress remoteip = null;
            int remoteport = 0;

            if (connection != null && connection.socket() != null) {
                remoteip = connection.socket().getInetAddress();
                remoteport = connection.socket().getPort();
            }

            String ipStr = (remoteip == null) ? "unknown" : remoteip.getHostAddress();
            String contentLength = response.request().header("Content-Length");
            int requestsize = (contentLength != null && contentLength.length() > 0) ? Integer.parseInt(contentLength) : -1;

            contentLength = response.header("Content-Length");
            int responsesize = (contentLength != null && contentLength.length() > 0) ? Integer.parseInt(contentLength) : -1;

            // A positive responseSize argument wins; otherwise the response Content-Length, or -1,
            // is used.
            if (responseSize <= 0) {
                responseSize = responsesize;
            }

            int status = response.code();
            long rtTime = response.sentRequestAtMillis();
            long rspTime = response.receivedResponseAtMillis();
            int duration = (int)(rspTime - rtTime);

            JSONObject json = new JSONObject();
            json.put("url",url);
            json.put("ip", ipStr);
            json.put("port", remoteport);
            json.put("requestsize",requestsize);
            json.put("responsesize",responseSize);
            json.put("status",status);
            json.put("elapsed", duration);
            report(1003, json.toString());
        } catch (JSONException e) {
            Log.e("Logger", "logHttpException: " + e.getMessage());
        } catch (Exception e) {
            Log.e("Logger", "logHttpException: " + e.getMessage());
        }
    }
}
