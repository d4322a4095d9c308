/*
 * Uploads recorded audio through TaskFactory, which starts the multipart task at once, and reports
 * the outcome to an AudioUploadListener. The file goes in form field "data" with type audio/amr,
 * and a JSON of business fields is sent alongside it. uploadLiveAudio passes the server's response
 * data straight to the listener. uploadOnceAudio takes the local path from the audio JSON through
 * AudioInfo. On success it merges the response into that JSON, so the listener receives
 * AudioInfo's url and duration form. A null listener means the result is dropped.
 */
package cn.weldalor.audio;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.weldalor.net.TaskFactory;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音上传器
 *
 */

public class AudioUploader {
    /**
     * 音频上传接口监听
     */
    public interface AudioUploadListener {
        /**
         * 上传成功
         * @param jsonString 上传成功后的语音信息（json格式）
         */
        public void onAudioUploadSuccess(String jsonString);

        /**
         * 上传失败
         * @param error 错误信息描述
         */
        public void onAudioUploadFailed(String error);
    }

    /**
     * 课堂内音频上传, 成功后回调服务器返回的数据。
     * @param filePath 上传文件路径名
     * @param listener 结果回调监听接口
     */
    public static void uploadLiveAudio(String filePath, final AudioUploader.AudioUploadListener listener) {
        ArrayList<NetworkClient.FormFile> files = new ArrayList<>();
        // The content type is declared audio/amr whatever the file holds, and the path is not
        // checked before the task is created.
        NetworkClient.FormFile formFile = new NetworkClient.FormFile(new File(filePath), "data", "audio/amr");
        files.add(formFile);

        JSONObject json = new JSONObject();
        try {
            json.put("busstype", "palfish_im_audio");
        }catch (JSONException ignored) {}
        // The task starts inside createMultipartTask and is not returned here, so the caller
        // learns the result only through the listener.
        TaskFactory.getInstance().createMultipartTask("/upload/liveaudio", files, json,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        // On success the listener gets the response data serialized to text; on
                        // failure it gets the task's error message.
                        if(task.result.success){
                            if(listener != null)
                                listener.onAudioUploadSuccess(task.result.data.toString());
                        }else{
                            if(listener != null)
                                listener.onAudioUploadFailed(task.result.getErrorMessage());
                        }
                    }
                });
    }

    /**
     * 音频上传，并将返回的相应结果拼装成协议数据格式
     * @param bussParam 上传的业务参数
     * @param bussType 上传的业务类型，为空时使用palfish_im_audio
     * @param audioJson 待上传语音的信息（json格式）
     * @param listener 监听结果
     * @return 上传任务
     */
    public static HttpTask uploadOnceAudio(String bussParam, String bussType, final String audioJson,
                                           final AudioUploadListener listener) {
        ArrayList<NetworkClient.FormFile> files = new ArrayList<>();
        AudioInfo audioInfo = new AudioInfo().parseJson(audioJson);
        NetworkClient.FormFile formFile = new NetworkClient.FormFile(new File(audioInfo.getFilePath()), "data", "audio/amr");
        files.add(formFile);

        JSONObject json = new JSONObject();
        try {
            // A null or empty bussType falls back to palfish_im_audio, and bussparam is sent only
            // when non-empty.
            if(TextUtils.isEmpty(bussType))
                json.put("busstype", "palfish_im_audio");
            else
                json.put("busstype", bussType);

            if(!TextUtils.isEmpty(bussParam))
                json.put("bussparam", bussParam);
        }
        catch (JSONException ignored) {}

        return TaskFactory.getInstance().createMultipartTask("/upload/onceaudio", files, json,
                new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if(task.result.success){
                    if(listener != null) {
                        // The response's url and duration override those in audioJson, so the
                        // listener gets the server URL with the original duration unless the
                        // response supplies one.
                        AudioInfo audioInfo = new AudioInfo().parseJson(audioJson, task.result.data.toString());
                        listener.onAudioUploadSuccess(audioInfo.toJson().toString());
                    }
                }
                else{
                    if(listener != null)
                        listener.onAudioUploadFailed(task.result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Uses the default type, and its empty bussParam means no bussparam field is sent.
     */
    public static HttpTask uploadOnceAudio(final String audioJson,
                                           final AudioUploadListener listener) {
        return uploadOnceAudio("", "palfish_im_audio",
                audioJson, listener);
    }
}
