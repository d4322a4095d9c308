/*
 * Holds the reporting settings for one log type (type, strategy, network mode, sampling rate,
 * cache and packet size caps, delay) and converts them to and from JSON objects and arrays. select
 * picks the entry for a type from a candidate list. If none matches, it falls back to a logType 0
 * entry or the built-in defaults, then overrides strategy and reportDelay for certain types.
 * fromJsonArray calls fromJson for each element, and toJson writes the same seven keys fromJson
 * reads, so a list survives a round trip.
 */
package cn.cydevex.util.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上报的配置项
 */
public class LogConfig {

    /**
     * Shared instance built from the field initializers; select returns it directly only for a
     * null or empty list, and otherwise copies it before changing anything.
     */
    private static LogConfig DEFAULT = new LogConfig();

    private int logType = 0;	// 日志类型
    private int strategy = 2;	//上传策略
    private int netControl = 2;	//上传通信方式
    private int rate = 100;	//采样率
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; fromJson keeps this value when savesize is absent.
     */
    private int saveSize = 5 * 1024 * 1024; //日志缓存文件大小上限
    private int reportSize = 300 * 1024; //上报包大小上限
    /**
     * 24 * 3600 = 86,400; when no entry matches, select lowers it to 5 * 60 = 300 for types 4, 7,
     * 8, 9 and 10.
     */
    private int reportDelay = 24 * 3600;    //延迟时间

    /**
     * 根据日志类型，从配置的备选项里面选出适当的配置项
     * @param candidates 备选配置项的列表
     * @param type 日志类型
     * @return 选出的配置项
     */
    public static LogConfig select(List<LogConfig> candidates, int type) {
        // A null or empty list returns the shared DEFAULT object itself, without the per-type
        // adjustments below.
        if (candidates == null || candidates.size() == 0) {
            return LogConfig.DEFAULT;
        }

        LogConfig defaultTmp = LogConfig.DEFAULT;
        LogConfig selected = null;
        int size = candidates.size();
        // The first entry whose logType equals type wins and ends the scan; each logType 0 entry
        // seen before that replaces the fallback, so the last one wins. Example: candidates [0a,
        // 0b, 5] with type 3 find no match and fall back to 0b.
        for (int i = 0; i < size; ++i) {
            LogConfig c = candidates.get(i);
            if (type == c.logType) {
                selected = c;
                break;
            }
            if (c.logType == 0) {
                defaultTmp = c;
            }
        }

        if (selected != null) {
            return selected;
        }

        // The fallback is copied before it is adjusted, so the shared object keeps its own
        // strategy and reportDelay for later calls.
        selected = new LogConfig();
        // The copy keeps the fallback's logType, not the requested type.
        selected.logType = defaultTmp.logType;
        selected.strategy = defaultTmp.strategy;
        selected.netControl = defaultTmp.netControl;
        selected.rate = defaultTmp.rate;
        selected.saveSize = defaultTmp.saveSize;
        selected.reportSize = defaultTmp.reportSize;
        selected.reportDelay = defaultTmp.reportDelay;

        // 没有该类型的配置时，按日志类型调整默认配置
        switch (type) {
            case 1:
                selected.strategy = 2;
                break;
            case 2:
                selected.strategy = 2;
                break;
            case 3:
                selected.strategy = 1;
                break;
            case 4:
                selected.strategy = 0;
                selected.reportDelay = 5 * 60;
                break;
            case 7:
                selected.strategy = 0;
                selected.reportDelay = 5 * 60;
                break;
            case 8:
                selected.strategy = 1;
                selected.reportDelay = 5 * 60;
                break;
            case 9:
                selected.strategy = 1;
                selected.reportDelay = 5 * 60;
                break;
            case 10:
                selected.strategy = 1;
                selected.reportDelay = 5 * 60;
                break;
            default:
                break;
        }

        return selected;
    }

    /**
     * 从json解析配置项
     * @param json json格式的配置项
     * @return 配置项
     * @throws JSONException 解析异常
     */
    public static LogConfig fromJson(JSONObject json) throws JSONException {
        // logtype, strategy, netcontrol and rate are required and throw JSONException when
        // missing; the size and delay keys fall back to the field initializers.
        LogConfig config = new LogConfig();
        config.logType = json.getInt("logtype");
        config.strategy = json.getInt("strategy");
        config.netControl = json.getInt("netcontrol");
        config.rate = json.getInt("rate");
        config.saveSize = json.optInt("savesize", config.saveSize);
        config.reportSize = json.optInt("reportsize", config.reportSize);
        config.reportDelay = json.optInt("reportdelay", config.reportDelay);

        return config;
    }

    /**
     * 转化为json格式
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // If a put fails, the error is logged and the partly filled object is still returned.
        try {
            json.put("logtype", logType);
            json.put("strategy", strategy);
            json.put("netcontrol", netControl);
            json.put("rate", rate);
            json.put("savesize", saveSize);
            json.put("reportsize", reportSize);
            json.put("reportdelay", reportDelay);
        } catch (JSONException e) {
            Log.e("LogConfig", e.getMessage());
        }

        return json;
    }

    /**
     * 解析的数组格式的配置项
     * @param jsonArray 数组格式的配置项
     * @return 解析出来的配置项列表
     */
    public static List<LogConfig> fromJsonArray(JSONArray jsonArray) {
        List<LogConfig> configs = new ArrayList<>();
        if (jsonArray == null) {
            return configs;
        }

        // The try wraps the whole loop, so one bad element stops parsing: entries before it are
        // kept and the rest are dropped.
        try {
            int size = jsonArray.length();
            for (int i = 0; i < size; ++i) {
                JSONObject json = jsonArray.getJSONObject(i);
                configs.add(LogConfig.fromJson(json));
            }
        } catch (JSONException e) {
            Log.e("LogConfig", e.getMessage());
        }

        return configs;
    }

    public int getStrategy() {
        return strategy;
    }

    public int getNetControl() {
        return netControl;
    }

    public int getRate() {
        return rate;
    }

    public int getSaveSize() {
        return saveSize;
    }

    public int getReportSize() {
        return reportSize;
    }

    public int getReportDelay() {
        return reportDelay;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
