/*
 * Sends batches of log items and config requests to a server through a shared NetworkClient, and
 * turns the replies into LogConfig lists plus extra values. reportLogs builds a JSON body from the
 * subclass's base params, the log type, the items and a header of the client's common params,
 * gzips it and posts it to baseUrl + /report/log/data. fetchConfig posts only the base params to
 * /report/log/config. Both replies go through handleResponse, which calls onError or onResult on
 * the callback, so setBaseUrl must be called before either request.
 */
package cn.cydevex.util.log;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import cn.cydevex.net.NetworkClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装通用的日志上报实现，其他需要上传日志的可以继承此类
 */
public class LogReporter {
    private NetworkClient client;
    private String baseUrl;

    public LogReporter(Context context) {
        this.client = NetworkClient.getInstance(context);
    }

    public interface ReportCallback {
        /**
         * 上报失败
         */
        void onError(String error);

        /**
         * 上报成功
         * @param configs 返回的配置项
         * @param extras 用于配置项的参数
         */
        void onResult(List<LogConfig> configs, Map<String, Object> extras);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void reportLogs(int type, List<LogItem> items, final ReportCallback callback) {
        String url = this.baseUrl + "/report/log/data";

        Log.d("LogReporter", "reportLogs type: " + type + " size: " + (items == null ? 0 : items.size()));

        JSONObject json;
        try {
            JSONObject common = this.buildBaseParams();
            if (common != null) {
                // Copying through toString leaves the subclass's object unchanged when logtype,
                // data and header are added.
                json = new JSONObject(common.toString());
            } else {
                json = new JSONObject();
            }

            // body
            json.put("logtype", type);
            JSONArray jsonArray = new JSONArray();
            int size = items == null ? 0 : items.size();
            for (int i = 0; i < size; ++i) {
                LogItem li = items.get(i);
                // Each item is added as its JSON string, so data is an array of strings rather
                // than nested objects.
                jsonArray.put(li.toJson());
            }
            json.put("data", jsonArray);

            // header
            JSONObject header = new JSONObject();
            this.client.addCommonParams(header);
            json.put("header", header);
        } catch (JSONException e) {
            Log.e("LogReporter", e.getMessage());
            // Failures before the post return silently without calling the callback, so a caller
            // waiting for onResult or onError gets neither.
            return;
        }

        byte[] data;
        try {
            data = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("LogReporter", e.getMessage());
            return;
        } catch (OutOfMemoryError error) {
            // ignore
            return;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The whole UTF-8 body is gzipped in memory; close writes the gzip trailer, so it must
            // come before toByteArray reads the bytes.
            OutputStream os = new GZIPOutputStream(bout);
            os.write(data);
            os.close();
            data = bout.toByteArray();
        } catch (IOException e) {
            Log.e("LogReporter", e.getMessage());
            return;
        }

        this.client.postBytes(url, data, new NetworkClient.AsyncRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResponse hr) {

                Log.d("LogReporter", "report completed");

                handleResponse(hr, callback);
            }
        });
    }

    /**
     * 取得日志配置信息
     */
    public void fetchConfig(final ReportCallback callback) {
        String url = this.baseUrl + "/report/log/config";

        JSONObject json = null;
        try {
            JSONObject common = buildBaseParams();
            if (common != null) {
                json = new JSONObject(common.toString());
            } else {
                json = new JSONObject();
            }
        } catch (JSONException e) {
            Log.e("LogReporter", e.getMessage());
        }

        this.client.postAsync(url, json, new NetworkClient.AsyncRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResponse hr) {
                Log.d("LogReporter", "get config completed");

                handleResponse(hr, callback);
            }
        });
    }

    /**
     * 处理http响应
     * @param hr http响应
     * @param callback 处理结果
     */
    private void handleResponse(NetworkClient.HttpResponse hr, final ReportCallback callback) {
        // A failed response goes to onError with the client's message, and nothing is parsed.
        if (!hr.success) {
            Log.d("LogReporter", "process response error : " + hr.getErrorMsg());
            if (callback != null) {
                callback.onError(hr.getErrorMsg());
            }

            return;
        }

        JSONObject json = hr.data;
        JSONObject performance = json.optJSONObject("performance");
        // A missing performance block leaves fps, cpu and block at 0, which LogManager treats as
        // unset.
        int fps = 0, cpu = 0, block = 0;
        if (performance != null) {
            fps = performance.optInt("fps");
            cpu = performance.optInt("cpu");
            block = performance.optInt("block");
        }
        JSONObject ent = json.optJSONObject("ent");
        JSONArray items = ent.optJSONArray("items");
        Log.d("LogReporter", "process response : " + items);
        // A missing items array gives an empty list through fromJsonArray.
        List<LogConfig> configList = LogConfig.fromJsonArray(items);
        String clientip = ent.optString("clientip");
        if (callback != null) {
            HashMap<String, Object> extras = new HashMap<>();
            if (clientip != null) {
                extras.put("clientip", clientip);
            }
            // fps, cpu and block are always included, as 0 when the server sent none.
            extras.put("fps", fps);
            extras.put("cpu", cpu);
            extras.put("block", block);
            callback.onResult(configList, extras);
        }
    }

    /**
     * 取得各项请求的公共参数，在上报时使用，由派生类实现，如不需要可以直接返回null
     * @return 公共参数
     */
    protected JSONObject buildBaseParams() {
        // The default adds nothing; subclasses override this to supply fields that are merged into
        // every request body.
        return null;
    }
}
