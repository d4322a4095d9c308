/*
 * Holds one voice clip's local path, playable URL, duration and storage URI. An instance is built
 * either from a path and duration or by parsing JSON. The one-argument parseJson fills every field
 * and derives the path from url. The two-argument form runs it and then lets a second JSON
 * override url and duration. toJson writes only url and duration, so filePath and uri are lost
 * when the output is parsed again.
 */
package cn.weldalor.audio;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 语音信息
 */
public class AudioInfo implements Serializable {
    private String filePath;//语音本地存储地址
    private String url;// 语音可用地址
    private int duration;//语音时长
    private String uri;//语音存储uri地址
    public AudioInfo() {}
    public AudioInfo(String path, int duration) {
        filePath = path;
        this.duration = duration;
        this.url = Uri.fromFile(new File(this.filePath)).toString();
    }
    /**
     * 解析json
     * @param jsonString 待解析的Json字符串
     * @return AudioInfo
     */
    public AudioInfo parseJson(String jsonString) {
        // Any failure, including a url shorter than seven characters, is swallowed; fields
        // assigned before the failure keep their new values and the rest keep their old ones.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonString != null) {
                url = jsonObject.optString("url");
                duration = jsonObject.optInt("duration");
                uri = jsonObject.optString("uri");
                // 去掉 "file://" 前缀得到本地路径
                filePath = url.substring(7);
            }
        } catch (Throwable e) {
        }
        return this;
    }

    /**
     * 更新
     * @param jsonStringOnce 原始的Json字符串
     * @param jsonStringBase 协议更新用的的Json字符串
     * @return AudioInfo
     */
    public AudioInfo parseJson(String jsonStringOnce, String jsonStringBase){
        // filePath and uri come only from the original JSON; a key present in the base JSON
        // replaces url or duration, but filePath is not derived again from the new url.
        parseJson(jsonStringOnce);
        //用另一个json字符串中的数据更新
        try {
            JSONObject jsonObject = new JSONObject(jsonStringBase);
            if(jsonStringBase != null) {
                if(jsonObject.has("url"))
                    url = jsonObject.optString("url");
                if(jsonObject.has("duration"))
                    duration = jsonObject.optInt("duration");
            }
        } catch (Throwable e) {
        }
        return this;
    }

    /**
     * 转成Json对象
     * @return AudioInfo对应的Json对象
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only url and duration are written.
            jsonObject.put("url", url);
            jsonObject.put("duration", duration);
        } catch (Throwable e) {

        }
        return jsonObject;
    }

    /**
     * 获得语音存储地址
     * @return String
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 获得语音下载地址
     * @return String
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取语音时长
     * @return 语音时长
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 获得语音存储uri
     * @return String
     */
    public String getUri() {
        return uri;
    }
}
