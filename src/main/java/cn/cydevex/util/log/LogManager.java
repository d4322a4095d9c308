/*
 * Singleton that owns one LogReporter2 buffer per log type, the list of LogConfig entries and an
 * extras map of user and device fields, and keeps them in step. init creates the logs directory
 * and reloads configs saved by saveConfigs. After 500 ms on the main looper, it fetches fresh
 * configs and starts a flush check that re-posts itself every 60 seconds. Buffers send batches
 * through bufferListener to the LogReporter, and each successful result passes through
 * onConfigUpdated, which stores configs and extras, writes them to the config file and pushes them
 * into existing buffers. Buffers are built with the context and configs that init sets.
 */
package cn.cydevex.util.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志管理器
 */
public class LogManager {

    private static LogManager instance = new LogManager();
    /**
     * 日志文件目录
     */
    private File logDir;

    /**
     * 日志配置列表
     */
    private volatile List<LogConfig> configs;
    /**
     * Only ever replaced as a whole list, at restore or update, so readers see either the old list
     * or the new one.
     */
    private volatile Context context;
    private LogReporter reporter;
    /**
     * Keyed by log type; getBuffer fills it lazily, and access is guarded by the manager's own
     * lock.
     */
    private Map<Integer, LogReporter2> buffers = new HashMap<>();
    /**
     * Handed to each buffer through setExtras; it holds localip, plus uid and did after setUser,
     * and cpu, fps and block once the server reports positive values.
     */
    private Map<String, Object> extras = new HashMap<>();
    /**
     * Every buffer gets this sender; it forwards a batch to the reporter and, on success, first
     * calls the buffer's callback and then applies the configs returned with the report.
     */
    private LogReporter2.LogSender bufferListener = new LogReporter2.LogSender() {
        @Override
        public void send(int type, List<LogItem> items, final LogReporter.ReportCallback callback) {
            reporter.reportLogs(type, items, new LogReporter.ReportCallback() {

                @Override
                public void onResult(List<LogConfig> configs, Map<String, Object> extras) {
                    if (callback != null) {
                        callback.onResult(configs, extras);
                    }
                    onConfigUpdated(configs, extras);
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        }
    };
    private Handler handler;
    /**
     * Runs on the main-looper handler: calls flushIfNeeded on each buffer under the manager's
     * lock, then re-posts itself, giving a flush check every 60 seconds.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            synchronized (LogManager.this) {
                for (Integer type : buffers.keySet()) {
                    buffers.get(type).flushIfNeeded();
                }
            }
            scheduleFlush();
        }
    };

    private LogManager() {
        // Seeds localip so that saveConfigs has a clientip value even before any server reply.
        extras.put("localip", "unknown");
    }

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context, LogReporter reporter) {
        // Keeps the application context, so a short-lived context passed here is not retained.
        this.context = context.getApplicationContext();
        this.logDir = new File(context.getFilesDir(), "logs");
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        this.reporter = reporter;

        // Saved configs load synchronously, so buffers created before the delayed fetch returns
        // already use them.
        restoreConfigs();

        // 延迟初始化
        handler = new Handler(Looper.getMainLooper());
        // The fetch and flush timer start 500 ms later on the main thread; a fetch error is
        // ignored, leaving the restored or default configs in place.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.this.reporter.fetchConfig(new LogReporter.ReportCallback() {
                    @Override
                    public void onResult(List<LogConfig> configs, Map<String, Object> extras) {
                        onConfigUpdated(configs, extras);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });

                scheduleFlush();
            }
        }, 500);
    }

    public void setBaseUrl(String baseUrl) {
        if (this.reporter != null) {
            this.reporter.setBaseUrl(baseUrl);
        }
    }

    /**
     * 设置用户信息
     * @param uid 用户id
     * @param did 设备id
     */
    public void setUser(long uid, String did) {
        // Locked on the map itself, not on the manager.
        synchronized (this.extras) {
            this.extras.put("uid", uid);
            this.extras.put("did", did);
        }
    }

    public LogReporter2 getBuffer(int type) {
        synchronized (this) {
            LogReporter2 buffer = buffers.get(type);
            if (buffer == null) {
                buffer = createBuffer(type);
                buffers.put(type, buffer);
            }

            return buffer;
        }
    }

    public void flush(int type) {
        // Type 0 flushes every existing buffer without creating new ones; any other type creates
        // its buffer first if needed.
        if (type == 0) {
            synchronized (this) {
                for (Integer usage : buffers.keySet()) {
                    buffers.get(usage).flushAll();
                }
            }
        } else {
            getBuffer(type).flushAll();
        }
    }

    public static NetworkLogger getType1Buffer() {
        LogManager lm = LogManager.getInstance();

        // The cast holds because createBuffer builds a NetworkLogger for type 1.
        return (NetworkLogger)lm.getBuffer(1);
    }

    public static LogReporter2 getType2Buffer() {
        LogManager lm = LogManager.getInstance();

        return lm.getBuffer(2);
    }

    public static LogReporter2 getType3Buffer() {
        LogManager lm = LogManager.getInstance();

        return lm.getBuffer(3);
    }

    public static LogReporter2 getType7Buffer() {
        LogManager lm = LogManager.getInstance();

        return lm.getBuffer(7);
    }

    private void scheduleFlush() {
        // Removing before posting keeps at most one flush pending, however often this is called.
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, 60000);
    }

    private LogReporter2 createBuffer(int type) {
        // The config is chosen at creation; later updates reach the buffer through applyConfigs.
        LogConfig config = LogConfig.select(this.configs, type);
        // Each type gets its own file named by the type number, e.g. logs/3.
        File file = configFile(type);
        LogReporter2 buffer = null;
        switch (type) {
            case 1:
                buffer = new NetworkLogger(context, type, config, file, bufferListener);
                break;
            case 2:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 3:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 4:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 5:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 6:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 7:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 8:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 9:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            case 10:
                buffer = new LogReporter2(context, type, config, file, bufferListener);
                break;
            default:
                break;
        }

        buffer.setExtras(this.extras);
        return buffer;
    }

    private void restoreConfigs() {
        try {
            // The file holds a 4-byte big-endian length followed by that many UTF-8 bytes of JSON,
            // as saveConfigs writes it.
            File file = new File(logDir, "config");
            if (!file.exists()) {
                return;
            }

            RandomAccessFile f = new RandomAccessFile(file, "r");
            byte[] buf;
            try {
                int bytesSize = f.readInt();
                buf = new byte[bytesSize];
                f.readFully(buf);
            } finally {
                f.close();
            }
            String json = new String(buf, "utf-8");
            JSONObject jsonObject = new JSONObject(json);
            // clientip and configs are required; if either is missing, the JSONException leaves
            // configs and extras untouched, since both are assigned only after parsing succeeds.
            String clientIp = jsonObject.getString("clientip");
            int cpu = jsonObject.optInt("cpu");
            int fps = jsonObject.optInt("fps");
            int block = jsonObject.optInt("block");
            JSONArray jsonArray = jsonObject.getJSONArray("configs");
            List<LogConfig> configList = new ArrayList<>();
            int configSize = jsonArray.length();
            for (int i = 0; i < configSize; ++i) {
                LogConfig config = LogConfig.fromJson(jsonArray.getJSONObject(i));
                configList.add(config);
            }

            this.configs = configList;
            extras.put("localip", clientIp);
            // Zero or absent values are not stored, matching how onConfigUpdated treats them.
            if (cpu > 0) {
                extras.put("cpu", cpu);
            }
            if (fps > 0) {
                extras.put("fps", fps);
            }
            if (block > 0) {
                extras.put("block", block);
            }
        } catch (IOException e) {
            Log.e("LogManager", "restoreConfigs io exception: " + e);
        } catch (JSONException e) {
            Log.e("LogManager", "restoreConfigs json exception: " + e);
        }

    }

    private void saveConfigs() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            int size = this.configs == null ? 0 : this.configs.size();
            for (int i = 0; i < size; ++i) {
                array.put(this.configs.get(i).toJson());
            }
            json.put("configs", array);

            json.put("clientip", this.extras.get("localip"));
            if (this.extras.containsKey("cpu")) {
                json.put("cpu", this.extras.get("cpu"));
            }
            if (this.extras.containsKey("fps")) {
                json.put("fps", this.extras.get("fps"));
            }
            if (this.extras.containsKey("block")) {
                json.put("block", this.extras.get("block"));
            }

            File file = new File(this.logDir, "config");
            // RandomAccessFile in rw mode does not shorten an existing file, so deleting first
            // keeps stale bytes from an older, longer file out of the new one.
            if (file.exists()) {
                file.delete();
            }
            RandomAccessFile f = new RandomAccessFile(file, "rw");
            try {
                byte[] buf = json.toString().getBytes("utf-8");
                f.writeInt(buf.length);
                f.write(buf);
            } finally {
                f.close();
            }
        } catch (JSONException e1) {
            Log.e("LogManager", "saveConfigs json exception: " + e1);
        } catch (IOException e2) {
            Log.e("LogManager", "saveConfigs io exception: " + e2);
        }
    }

    private File configFile(int type) {
        return new File(this.logDir, String.valueOf(type));
    }

    /**
     * Pushes the current extras and a freshly selected config into each existing buffer; buffers
     * created later get both in createBuffer instead.
     */
    private synchronized void applyConfigs() {
        for (Integer type : this.buffers.keySet()) {
            LogReporter2 buffer = this.buffers.get(type);
            buffer.setExtras(this.extras);
            buffer.setConfig(LogConfig.select(this.configs, type));
        }
    }

    private void onConfigUpdated(List<LogConfig> configs, Map<String, Object> extras) {
        // The reporter's clientip key is stored under localip, the key that saveConfigs and the
        // buffers use.
        String ip = (String)extras.get("clientip");
        if (ip != null) {
            LogManager.this.extras.put("localip", ip);
        }
        int cpu = (Integer)extras.get("cpu");
        if (cpu > 0) {
            LogManager.this.extras.put("cpu", cpu);
        }
        int fps = (Integer)extras.get("fps");
        if (fps > 0) {
            LogManager.this.extras.put("fps", fps);
        }
        int block = (Integer)extras.get("block");
        if (block > 0) {
            LogManager.this.extras.put("block", block);
        }
        // Configs and extras are set before saving, so the file matches what applyConfigs then
        // hands to the buffers.
        LogManager.this.configs = configs;
        saveConfigs();
        applyConfigs();
    }
}
