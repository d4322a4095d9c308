/*
 * Reads the alert body and sound from a push's aps object. A null object leaves both null, so
 * hasSound returns false and no notification is shown.
 */
package cn.weldalor.push.message;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 消息推送梗概
 *
 */
public class PushPayload {
    /**
     * 提示内容
     */
    public String alertBody;
    /**
     * 声音
     */
    private String sound;

    /**
     * 构造函数
     *
     * @param json json格式（aps字段）
     */
    public PushPayload(JSONObject json) {
        if (json == null) return;

        JSONObject alert = json.optJSONObject("alert");
        if (alert != null) {
            // optString gives an empty string when body is absent, which handlePush treats the
            // same as no alert.
            alertBody = alert.optString("body");
        }

        sound = json.optString("sound");
    }

    /**
     * 是否有声音
     *
     * @return true 有声音 false 无声音
     */
    public boolean hasSound() {
        return !TextUtils.isEmpty(sound);
    }
}
