package com.alvevel.reading.vip.pay.order;

import android.text.TextUtils;

/**
 * The answer string of the Alipay SDK's PayTask.pay, which reads
 * resultStatus={9000};memo={...};result={...}. resultStatus is Alipay's status code: "9000" paid
 * (still to be confirmed by the server's order check), "8000" being processed, anything else not
 * paid (e.g. "6001" cancelled by the user).
 */
public class PayResult {
    private static final String STATUS_KEY = "resultStatus={";

    private String resultStatus;

    /**
     * A null string or one without a resultStatus entry leaves the status null, which no caller
     * takes for a payment.
     */
    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        int start = rawResult.indexOf(STATUS_KEY);
        if (start < 0) {
            return;
        }
        start += STATUS_KEY.length();
        int end = rawResult.indexOf('}', start);
        if (end < 0) {
            return;
        }
        resultStatus = rawResult.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
