/*
 * Receives WeChat SDK callbacks for this package. onCreate hands the launching intent to
 * WeChatHelper with itself as the handler and then finishes at once, so no screen stays visible.
 * Share responses are passed to the share helper. Auth responses are routed to login or to account
 * binding depending on their transaction tag.
 */
package com.alvevel.reading.school.wxapi;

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
            AppComponents.getShareHelper().onShareResp((SendMessageToWX.Resp)baseResp);
        } else if (baseResp instanceof SendAuth.Resp) {
            String transaction = baseResp.transaction;
            // An empty or null tag, or one without the "bind" prefix, counts as login. For example
            // "bind_7" is routed to WechatBindManager, while "auth_7" goes to the login helper.
            if (TextUtils.isEmpty(transaction) || !transaction.startsWith("bind")) {
                AppComponents.getLoginHelper().onAuthResp((SendAuth.Resp)baseResp);
            } else {
                WechatBindManager.getInstance().onWechatAuthResp((SendAuth.Resp) baseResp);
            }
        }
    }
}
