/*
 * Receives WeChat SDK callbacks for this package. onCreate passes the launching intent to
 * WeChatHelper with itself as the handler and then finishes, so the screen does not stay open.
 * Share responses go to the share helper, and auth responses are split between login and account
 * binding by their transaction tag.
 */
package com.alvevel.reading.reso.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.WechatBindManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatHelper.getInstance().handleIntent(getIntent(), this);

        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.info("微信返回");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.info("baseResp.errCode: " + baseResp.errCode);
        if (baseResp instanceof SendMessageToWX.Resp) {
            AppComponents.getShareHelper().onShareResp((SendMessageToWX.Resp) baseResp);
        } else if (baseResp instanceof SendAuth.Resp) {
            String transaction = baseResp.transaction;
            // A missing tag, or one not starting with "bind", is treated as login. For example
            // "bind_123" goes to WechatBindManager, while null or "login_1" goes to the login
            // helper.
            if (TextUtils.isEmpty(transaction) || !transaction.startsWith("bind")) {
                AppComponents.getLoginHelper().onAuthResp((SendAuth.Resp) baseResp);
            } else {
                WechatBindManager.getInstance().onWechatAuthResp((SendAuth.Resp) baseResp);
            }
        }
    }
}
