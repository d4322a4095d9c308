/*
 * Stand-in for the Alipay app-payment SDK (com.alipay.sdk.app.PayTask, not on a public registry).
 * No Alipay app or server is reachable here, so no payment can be made: pay() answers as Alipay
 * does when the user leaves the payment without paying, status 6001 (cancelled). Callers then take
 * their not-paid path; nothing is ever reported as paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Alipay's status for a payment the user cancelled. */
    private static final String STATUS_CANCELLED = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocks in the real SDK until the payment ends, so callers run it off the main thread. The
     * answer has the SDK's form: resultStatus={..};memo={..};result={..}.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={" + STATUS_CANCELLED + "};memo={支付未完成}"
                + ";result={}";
    }
}
