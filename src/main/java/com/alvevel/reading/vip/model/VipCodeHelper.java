/*
 * Redeems VIP exchange codes in two server calls. checkExchangeCode asks whether a code is valid
 * and reports the server's text or an error to a listener. useExchangeCode redeems the code, shows
 * toasts itself and asks for a profile refresh on success. Nothing here chains the two, so callers
 * decide when to redeem after a check.
 */
package com.alvevel.reading.vip.model;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.SelfProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VipCodeHelper {

    public interface ExchangeListener {
        void onSuccess(String desc);
        void onError(String error);
    }

    /**
     * A successful response still counts as an error unless "ent" exists and "valid" is true.
     * Those cases get the local vip_exchange_code_err string, while failed responses pass on the
     * response's own error message. The listener may be null.
     */
    public static void checkExchangeCode(String code, ExchangeListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        }catch (JSONException ignored){}
        ApiHelper.sendRequest("/ugc/picturebook/vip/code/check", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.response.success) {
                    JSONObject ent = httpTask.response.data.optJSONObject("ent");
                    if (ent != null) {
                        String desc = ent.optString("text");
                        boolean isValued = ent.optBoolean("valid");
                        if (isValued) {
                            if (listener != null) {
                                listener.onSuccess(desc);
                            }
                            return;
                        }
                    }
                    if (listener != null) {
                        listener.onError(TalkApplication.getInstance().getString(R.string.vip_exchange_code_err));
                    }
                } else {
                    if (listener != null) {
                        listener.onError(httpTask.response.getErrorMessage());
                    }
                }
            }
        });

    }

    /**
     * There is no callback, so results surface only as toasts. On success, SelfProfileManager is
     * asked to refresh the profile and a share event is reported on the VIP page.
     */
    public static void useExchangeCode(String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        }catch (JSONException ignored){}
        ApiHelper.sendRequest("/ugc/picturebook/vip/code/use", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.response.success) {
                    ToastUtil.show(R.string.vip_exchange_succ);
                    SelfProfileManager.getInstance().refreshProfile();
                    ShareReport.reportEvent(TalkApplication.getInstance(), "VIP_Page", "VIP兑换成功");
                } else {
                    ToastUtil.show(httpTask.response.getErrorMessage());
                }
            }
        });
    }

}
