/*
 * Buffers log records in files on disk and uploads them in batches. report() samples each call,
 * then on one shared background executor builds a record, merges the stores and appends the record
 * to store 0, 1 or 2, picked by the config strategy. Only store 1 is read for upload; stores 0 and
 * 2 are folded into it by dispatch(), flushIfNeeded() or flushAll(). The flushing and uploading
 * flags throttle uploads: scheduleUpload() waits 30 seconds on the main looper, then hands
 * flushTask back to the executor, which calls upload(), and a send result trims the sent records
 * and schedules again. All store access happens on the executor thread.
 */
package cn.cydevex.util.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.cydevex.util.AppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <pre>
 *
 * 日志按策略写入缓存目录下的文件0、1、2。
 * 日志上传总是从文件1读取内容并上传．
 */
public class LogReporter2 {


    /**
     * Stores keyed by file number 0, 1 or 2, created on first use by getFile() and only touched
     * from executor tasks.
     */
    private HashMap<Integer, LogStore> files;

    /**
     * Read by buildRecord() for "uid", "did" and "localip", so it must be set before the first
     * sampled report() task runs.
     */
    public volatile Map<String,Object> extras;
    /**
     * Volatile so a setConfig() from any thread is seen by the executor; strategy, rate, delay,
     * size and network rules are read fresh on each use, but a store's save size is fixed when
     * that store is created.
     */
    private volatile LogConfig config;



    public Context context;
    public int appId;
    public File cacheDir;                           //缓存目录
    public LogSender sender;                        //发送服务

    /**
     * Static, so every instance shares one worker thread and all their file work runs in
     * submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * True while a delayed upload is pending; it stops scheduleUpload() from posting a second one.
     */
    private volatile boolean flushing = false;
    /**
     * True from the start of upload() until the sender answers, which blocks overlapping uploads.
     */
    private volatile boolean uploading = false;
    private Handler handler;
    /**
     * Runs on the executor after the 30-second delay; it clears flushing first so the
     * scheduleUpload() after a finished upload can arm the next round.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushing = false;
            upload();
        }
    };

    public static String appVersion;
    public static String osVersion;
    /**
     * Last id handed out by nextTimestamp(): milliseconds shifted left by 10 plus a counter within
     * that millisecond.
     */
    private static long lastTimestamp;

    private static final Random random = new Random();



    public LogReporter2(Context context, int appId, LogConfig config, File logDir, LogSender sender){
        // The application context is kept so the reporter does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.config = config;
        this.cacheDir = logDir;
        // mkdir creates only the last directory level, so the parent of logDir must already exist.
        if (!cacheDir.exists())
            cacheDir.mkdir();
        this.sender = sender;

        handler = new Handler(Looper.getMainLooper());
        initAppInfo(context);
    }

    private static void initAppInfo(Context context){
        // The version strings are static and filled once per process; later instances reuse them.
        if (appVersion != null) return ;
        appVersion = AppInfo.getVersionName(context);
        osVersion = String.valueOf(Build.VERSION.SDK_INT);
    }

    public void setExtras(Map<String, Object> extras){
        this.extras = extras;
    }

    public void setConfig(LogConfig config) {
        this.config = config;
    }

    public void report(final int logType, final String content){
        //概率采样控制
        if (random.nextInt(100) >= config.getRate())
            return ;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The record is built when the task runs, so extras, network type and timestamps
                // reflect that moment, not the report() call.
                LogItem item = buildRecord(context, appId, logType, content, extras);
                int strategy = config.getStrategy();

                //合并文件
                dispatch(strategy);

                // Only strategy 1 writes straight to the upload store; other strategies wait for
                // flushIfNeeded() or flushAll() to move their records into store 1.
                LogStore file = getFile(strategy);
                file.append(item);

                if (strategy == 1) {
                    scheduleUpload();
                }
            }
        };

        executor.execute(task);
    }

    /**
     * 合并文件
     */
    private void dispatch(int strategy){
        // Strategy 0 folds store 2 into 0 and strategy 1 folds both into 1; any other value, such
        // as 2, leaves the stores alone, so records pile up in the chosen store until the strategy
        // changes or flushAll() runs.
        switch (strategy){
            case 0:{
                //文件2存入文件0
                LogStore file0 = getFile(0);
                LogStore file2 = getFile(2);
                file0.mergeFrom(file2);
            } break;
            case 1: {
                //文件0跟2存入文件1
                LogStore file1 = getFile(1);
                LogStore file0 = getFile(0);
                LogStore file2 = getFile(2);
                file1.mergeFrom(file0);
                file1.mergeFrom(file2);

            } break;
            default:
                break;
        }
    }

    //判断是否需要上传
    private void scheduleUpload(){
        // A pending delay or an upload in flight means nothing to do; the upload's result callback
        // calls back here, so leftover records are picked up then.
        if(uploading || flushing) return;
        // Without an allowed network nothing is scheduled; records stay in store 1 until a later
        // report, flushIfNeeded() or upload result tries again.
        if (!isNetworkAllowed(context, config)) return;
        // Set before posting, so repeated calls within the 30 seconds are ignored.
        flushing = true;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                executor.execute(flushTask);
            }
        };

        // The delay runs on the main looper, but the work is passed back to the executor so it
        // stays on the thread that owns the stores.
        handler.postDelayed(task, 30000L);
    }

    private void upload(){
        if (uploading) return;

        uploading = true;

        //获取文件
        final LogStore file = files.get(1);
        // Reads from store 1 with a limit of 10240 passed to readLogs.
        final List<LogItem> items = file.readLogs(10240);

        // Nothing to send: clearing the flag lets the next schedule run.
        if (items == null || items.size() == 0){
            uploading = false;
            return;
        }

        // The sender may answer on any thread; onResult hops back to the executor before touching
        // the store.
        sender.send(appId, items, new LogReporter.ReportCallback() {
            @Override
            public void onResult(List<LogConfig> result, Map<String, Object> report) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploading = false;
                        // Removes as many records as were read and sent.
                        file.trim(items.size());

                        //检查是否还有未上传完的
                        scheduleUpload();
                    }
                });
            }

            @Override
            public void onError(String err) {
                // Only the flag is reset and no retry is scheduled; the records stay in store 1
                // until the next scheduleUpload().
                uploading = false;
            }
        });
    }

    public void flushIfNeeded(){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //合并
                dispatch(config.getStrategy());

                LogStore file = getFile(0);
                // Time of the oldest record in store 0, 0 when none is known.
                long timestamp = file.getFirstTs();
                LogStore uploadFile = getFile(1);
                long size = file.getFileSize();
                long uploadSize = uploadFile.getFileSize();


                //两个文件都为空则无需处理
                if (size == 0 && uploadSize == 0) return;

                //是否已经超过delay时间，或文件大小超过上限
                long now = System.currentTimeMillis();
                // && binds tighter than ||, so the test is (age known and older than
                // getReportDelay() seconds) or store 0 larger than getReportSize(); with delay 60,
                // a first record over 60000 ms old triggers the move.
                if (timestamp != 0 && now - timestamp > config.getReportDelay() * 1000L
                        || size > config.getReportSize()){
                    //文件0合并到上传文件中
                    uploadFile.mergeFrom(file);
                    scheduleUpload();
                } else if (uploadSize > 0){
                    //上传文件中还有未上传的日志
                    scheduleUpload();
                }
            }
        };

        executor.execute(task);
    }

    /**
     * 将所有的日志写到文件1，无论什么策略，然后上传
     */
    void flushAll(){
        // Ignores the strategy and calls upload() directly, skipping both the 30-second delay and
        // the network check.
        Runnable task = new  Runnable() {
            @Override
            public void run() {
                LogStore file = getFile(1);
                LogStore file0 = getFile(0);
                LogStore file2 = getFile(2);

                file.mergeFrom(file0);
                file.mergeFrom(file2);
                upload();
            }
        };
        executor.execute(task);
    }


    /**
     * A store maps to a file named "0", "1" or "2" in cacheDir; its max size comes from the config
     * current at creation and setConfig() does not update it.
     */
    private LogStore getFile(int type){
        if (files == null){
            files = new HashMap<>();
        }

        LogStore store = files.get(type);
        if (store == null){
            File file = new File(cacheDir, String.valueOf(type));
            LogConfig config = this.config;

            store = new LogStore(file);
            store.setMaxSize(config.getSaveSize());
            files.put(type, store);
        }
        return store;
    }

    /**
     * getNetControl() is a bit mask, bit 1 for mobile and bit 2 for Wi-Fi: 3 allows both, 2 allows
     * Wi-Fi only; other connection types, or no connection, give false.
     */
    private static boolean isNetworkAllowed(Context context, LogConfig config) {
        boolean allowed = false;
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conn.getActiveNetworkInfo();

        if (active != null && active.isConnected()) {
            int type = active.getType();
            int control = config.getNetControl();

            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    allowed = (control & 1) > 0;
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    allowed = (control & 2) > 0;
                    break;

                default:
                    break;
            }
        }

        return allowed;
    }

    /**
     * extra must not be null. "logtype" carries the appId and "subtype" the caller's logType;
     * "appver" and "buildver" both hold the version name.
     */
    private static final LogItem buildRecord(Context context, int appId, int logType, String message, Map<String, Object> extra){
        LogItem item = new LogItem();
        item.setId(String.valueOf(nextTimestamp()));
        item.setClientTs(System.currentTimeMillis());

        item.put("uid", extra.get("uid"));
        item.put("did", extra.get("did"));
        item.put("localip", extra.get("localip"));
        item.put("appver", appVersion);
        item.put("buildver", appVersion);
        item.put("pf", 0);
        item.put("osver", osVersion);
        item.put("model", Build.MODEL);

        item.put("logtype", appId);
        item.put("subtype", logType);
        item.put("nettype", getNetworkType(context));
        item.put("content", message);
        return item;
    }


    /**
     * 获取手机网络类型。
     */
    public static String getNetworkType(Context context) {
        // Returns "unreachable" when no network is connected, "wifi", a mobile radio name, or
        // "unknown" for other types.
        String network = "unknown";
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conn.getActiveNetworkInfo();

        if (active != null && active.isConnected()) {
            int type = active.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    network = getMobileNetworkType(context);
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    network = "wifi";
                    break;

                default:
                    network = "unknown";
                    break;
            }
        } else {
            network = "unreachable";
        }

        return network;
    }

    private static String getMobileNetworkType(Context context) {
        String nettype = "unknown";
        TelephonyManager mbm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the radio technology constant to a lowercase name; unlisted values keep "unknown".
        int type = mbm.getNetworkType();

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                nettype = "cdma1x";
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                nettype = "cdma";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                nettype = "edge";
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                nettype = "ehrpd";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                nettype = "cdmaevdorev0";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                nettype = "cdmaevdoreva";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nettype = "cdmaevdorevb";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                nettype = "gprs";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                nettype = "hsdpa";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                nettype = "hspa";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nettype = "hspap";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                nettype = "hsupa";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                nettype = "lte";
                break;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                nettype = "iden";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                nettype = "umts";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                nettype = "unknown";
                break;

            default:
                break;
        }

        return nettype;
    }


    public interface LogSender{
        void send(int appId, List<LogItem> items, LogReporter.ReportCallback callback);
    }

    /**
     * Ids rise strictly within the process: at time 1000 the first call gives 1024000 and a second
     * call in the same millisecond gives 1024001. Past 1024 ids in one millisecond the counter
     * runs into the next millisecond's range and keeps incrementing until the clock passes it.
     */
    public static final synchronized long nextTimestamp() {
        long time = System.currentTimeMillis();
        if (time > (lastTimestamp >>> 10)) {
            lastTimestamp = (time << 10);
        } else {
            lastTimestamp++;
        }
        return lastTimestamp;
    }

}
