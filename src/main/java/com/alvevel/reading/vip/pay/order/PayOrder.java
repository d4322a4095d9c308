/*
 * Holds an order returned by the deposit-order request. parseFrom fills the parameter string and
 * order id from the JSON reply, and static helpers keep the latest order id in app preferences so
 * the next order request can send it.
 */
package com.alvevel.reading.vip.pay.order;

import cn.obvalia.talk.app.AppComponents;

import org.json.JSONObject;

/**
 * 下单接口返回的支付订单
 */
public class PayOrder {

    private String paraStr;
    private long orderId;

    public PayOrder parseFrom(JSONObject result) {
        paraStr = result.optString("para_str");
        // optLong gives 0 when order_id is missing.
        orderId = result.optLong("order_id");
        return this;
    }

    public String getParaStr() {
        return paraStr;
    }

    public long getOrderId() {
        cn.cydevex.util.Logger.info("order_id = " + orderId);
        return orderId;
    }

    public static void saveLastOrderId(long orderId) {
        AppComponents.getPrefs().edit().putLong("last_pay_order_id", orderId).apply();
    }

    public static long getLastOrderId() {
        // Returns 0 when no id has been saved.
        return AppComponents.getPrefs().getLong("last_pay_order_id", 0);
    }
}
