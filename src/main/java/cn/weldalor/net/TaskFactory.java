package cn.weldalor.net;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.cydevex.net.MultipartTask;
import cn.cydevex.net.NetworkClient;

import java.util.Collection;

import org.json.JSONObject;

/**
 * 任务创建器
 *
 */
public class TaskFactory {
    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile TaskFactory s_instance = null;
    private TaskFactory() {

    }

    /**
     * 获取实例
     * @return TaskFactory实例对象
     */
    public static TaskFactory getInstance() {
        // The first check without the lock keeps the usual path lock-free. The second check inside
        // the lock stops two threads that both saw null from creating two instances.
        if (s_instance == null) {
            synchronized (TaskFactory.class) {
                if (s_instance == null) {
                    s_instance = new TaskFactory();
                }
            }
        }
        return s_instance;
    }

    /**
     * 创建并启动JsonTask
     * @param uploadUrl 请求地址
     * @param jsonObject 请求的json数据
     * @param onFinishListener 接口Task结束时的监听对象
     * @return JsonTask实例对象
     */
    public JsonTask createTask(String uploadUrl, JSONObject jsonObject, HttpTask.OnTaskFinishListener onFinishListener) {
        // A null tag is passed through unchanged.
        return createTask(null, uploadUrl, jsonObject, onFinishListener);
    }

    /**
     * 创建并启动JsonTask, 可设置Tag
     * @param tag 任务的Tag
     * @param uploadUrl 请求地址
     * @param jsonObject 请求的json数据
     * @param onFinishListener 接口Task结束时的监听对象
     * @return JsonTask实例对象
     */
    public JsonTask createTask(Object tag, String uploadUrl, JSONObject jsonObject, HttpTask.OnTaskFinishListener onFinishListener) {
        // Both factory methods call start() before returning, so callers always get a task that
        // has already been started.
        JsonTask task = new JsonTask(uploadUrl, null, jsonObject, onFinishListener);
        task.setTag(tag);
        task.start();
        return task;
    }

    /**
     * 创建并启动MultipartTask
     * @param uploadUrl 请求地址
     * @param files 上传的文件
     * @param jsonObject 请求的json数据
     * @param onFinishListener 接口Task结束时的监听对象
     * @return MultipartTask对象实例
     */
    public HttpTask createMultipartTask(String uploadUrl, Collection<NetworkClient.FormFile> files,
                                        JSONObject jsonObject, HttpTask.OnTaskFinishListener onFinishListener) {
        MultipartTask task = new MultipartTask(uploadUrl, null, files, jsonObject, onFinishListener);
        task.start();
        return task;
    }
}
