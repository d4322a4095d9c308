/*
 * These are static wrappers over three endpoints. Each builds a JSON body, sends it with
 * ApiHelper.sendRequest, and in the finish listener reads the "ent" object of the response data
 * and passes the parsed values to a callback from the caller. A null callback is skipped. Only
 * fetchCoupon reports failures; the other two stay silent on an unsuccessful response or a missing
 * "ent". All results arrive asynchronously through the listener, so callers must not expect them
 * on return.
 */
package com.alvevel.reading.vip.model;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DateUtil;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipApi {
    public interface CouponCallback {
        void onSuccess(VipCoupon coupon);
        void onError(String error);
    }

    public interface NewUserCouponCallback {
        void onCoupon(String couponText, String endDate, String route);
    }

    public interface FriendRemindCallback {
        void onRemind(String remind, String headUrl1, String headUrl2, int amount);
    }

    /**
     * Coupon fields come from "ent" and the route from "ext", and either object may be absent.
     * onSuccess fires only when the price is above 0, so a zero-priced or missing coupon produces
     * no callback at all, neither success nor error.
     */
    public static void fetchCoupon(long uid, final CouponCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("uid", uid);
        }catch (JSONException ignored){}
        ApiHelper.sendRequest("/base/growthsystem/user/vip/coupon/get",param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.response.success){
                    JSONObject ent = httpTask.response.data.optJSONObject("ent");
                    JSONObject ext = httpTask.response.data.optJSONObject("ext");
                    VipCoupon vipCoupon = new VipCoupon();
                    if (ent != null) {
                        vipCoupon.parse(ent);
                    }
                    if (ext != null) {
                        vipCoupon.setRoute(ext.optString("route"));
                    }
                    if (callback != null && vipCoupon.getPrice() > 0) {
                        callback.onSuccess(vipCoupon);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(httpTask.response.getErrorMessage());
                    }
                }
            }
        });
    }

    public static void fetchNewUserCoupon(String source, final NewUserCouponCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("src", source);
        } catch (JSONException ignored) {}

        ApiHelper.sendRequest(
                "/base/growthsystem/newuser/vip/coupon/get",
                param,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        if (httpTask.response.success) {
                            JSONObject ent = httpTask.response.data.optJSONObject("ent");
                            if (ent == null) return;

                            // Nothing is delivered unless isshowvipcoupon is true. Missing text
                            // and route fields become empty strings.
                            boolean isShow = ent.optBoolean("isshowvipcoupon", false);
                            String route = ent.optString("vipcouponroute");
                            String couponText = ent.optString("vipcoupontext");
                            // The deadline is read as seconds and multiplied by 1000 for
                            // DateUtil.format. A missing deadline becomes 0 and is still
                            // formatted.
                            String endTime = DateUtil.format(ent.optLong("deadline") * 1000, "-");

                            if (isShow && callback != null) {
                                callback.onCoupon(couponText, endTime, route);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends an empty body. An unsuccessful response or a missing "ent" produces no callback.
     */
    public static void fetchFriendRemind(final FriendRemindCallback callback) {

        ApiHelper.sendRequest("/ugc/picturebook/vipfriendremind/get",new JSONObject(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.response.success) {
                    JSONObject ent = httpTask.response.data.optJSONObject("ent");
                    if (ent == null) {
                        return;
                    }

                    JSONArray avatar = ent.optJSONArray("vipfriendsavatar");
                    String head1 = "";
                    String head2 = "";

                    // At most the first two avatar URLs are used, and absent entries stay "". A
                    // one-element array therefore gives head2 = "", and a missing array leaves
                    // both empty.
                    if (avatar != null) {
                        head1 = avatar.optString(0, "");
                        head2 = avatar.optString(1, "");
                    }
                    // A missing amount becomes 0, and a missing remind becomes "".
                    int total = ent.optInt("vipfriendsamount");
                    String remind = ent.optString("remind");
                    if (callback != null) {
                        callback.onRemind(remind, head1, head2 ,total);
                    }
                }
            }
        });

    }
}
