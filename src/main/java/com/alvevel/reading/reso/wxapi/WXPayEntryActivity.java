/*
 * Receives WeChat payment results and rebroadcasts them through EventBus as an EnumValue tagged
 * PayEvent.kWeiXinPayReturn that carries the raw response. The paying screen can then react
 * without holding a reference to this activity. The IWXAPI instance is created in onCreate with
 * the configured app id and reused when a new intent arrives.
 */
package com.alvevel.reading.reso.wxapi;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.cydevex.EnumValue;
import cn.obvalia.talk.ui.utils.ShareConfig;

import com.alvevel.reading.R;
import com.alvevel.reading.vip.pay.order.PayEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, ShareConfig.getWeixinAppId());
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the latest delivery; api is already set here because
        // onCreate runs before onNewIntent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: WeChat pay response
        if (resp.getType() == 5) {
            EnumValue event = new EnumValue(PayEvent.kWeiXinPayReturn);
            event.setValue(resp);
            EventBus.getDefault().post(event);
        }
        // Finishes after any response, whether or not it was a payment result.
        finish();
    }
}
