/*
 * Registers the app's WeChat app id with the WeChat SDK each time the broadcast this receiver
 * listens for arrives.
 */
package com.alvevel.reading.vip.pay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.obvalia.talk.ui.utils.ShareConfig;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付应用注册
 */
public class WeiXinPayAppRegister extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // No app id is given at creation; it is supplied by registerApp on the next line.
            IWXAPI api = WXAPIFactory.createWXAPI(context, null);
            api.registerApp(ShareConfig.getWeixinAppId());
        }
}
