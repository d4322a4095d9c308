/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not on a public registry): the Weibo app's answer
 * to a share, read from the extras of the intent it sends back to the app.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.constant.WBConstants;

public class BaseResponse {
    public static final String KEY_ERR_CODE = "_weibo_resp_errcode";
    public static final String KEY_ERR_MSG = "_weibo_resp_errstr";
    public static final String KEY_TRANSACTION = "_weibo_transaction";

    public int errCode;
    public String errMsg;
    public String transaction;

    public BaseResponse(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
        errMsg = bundle.getString(KEY_ERR_MSG);
        transaction = bundle.getString(KEY_TRANSACTION);
    }

    /**
     * Null when the intent carries no Weibo answer.
     */
    public static BaseResponse fromIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null || !intent.hasExtra(KEY_ERR_CODE)) {
            return null;
        }
        return new BaseResponse(intent.getExtras());
    }
}
