/*
 * Screen where the user types a VIP exchange code and redeems it, opened by the static helpers
 * through the router or a direct intent, optionally with a code to prefill. initViews needs
 * initData and getViews first, since it reads exchangeCode and the view fields. Confirm passes the
 * trimmed input to VipCodeHelper, which answers through onSuccess or onError. onSuccess shows
 * VipExchangeDlg, and confirming there redeems the code and sets the result to OK.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.vip.model.VipCodeHelper;

public class VipExchangeActivity extends BaseActivity implements VipCodeHelper.ExchangeListener,
        VipExchangeDlg.ExchangeDialogListener {

    /**
     * Opens the page with an empty code, so nothing is prefilled.
     */
    public static void openExchangePage(Activity activity, int requestCode) {
        openExchangeWithCode(activity, "", requestCode);
    }

    public static void openExchangeWithCode(Activity activity, String code, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        params.put("code", (Object) code);
        Router.getInstance().open(activity, "/picturebook/vip/exchange", params);
    }

    /**
     * A requestCode of 0 or below starts the page without asking for a result, so no caller
     * receives what onExchangeConfirmed sets.
     */
    public static void launchExchange(Activity activity, String code, int requestCode) {
        Intent intent = new Intent(activity, VipExchangeActivity.class);
        intent.putExtra("code", code);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    private String exchangeCode;

    @Override
    protected int getLayoutResId() {
        return R.layout.act_vip_exchange;
    }

    private EditText codeInput;
    private TextView confirmView;
    private ImageView bgImage;
    private ImageView textImage;

    @Override
    protected boolean initData() {
        // Null when the intent has no code extra; initViews tolerates that through
        // TextUtils.isEmpty.
        exchangeCode = getIntent().getStringExtra("code");
        return true;
    }

    @Override
    protected void getViews() {
        codeInput = (EditText) findViewById(R.id.etCode);
        confirmView = (TextView) findViewById(R.id.tvConfirm);
        bgImage = (ImageView) findViewById(R.id.imvBg);
        textImage = (ImageView) findViewById(R.id.imvText);
    }

    @Override
    protected void initViews() {
        int w = DisplayUtil.getScreenWidth(this);
        DisplayUtil.getStatusBarHeight(this);

        // The background is loaded at full width with height 1.608 times that; w = 1080 gives 1080
        // by 1736.
        final float imageScale = 1.608f;
        DisplayUtil.dp2px(48, this);
        Bitmap bmpBg = AppComponents.getImageLoader().loadBitmapSized(R.drawable.vip_exchange_bg, w,
                (int)(w * imageScale));
        bgImage.setImageBitmap(bmpBg);

        // The text image is 40 dp narrower than the screen, with height 0.45857987 of its width; a
        // width of 960 gives 440.
        int textW = w - DisplayUtil.dp2px(40, this);
        Bitmap bmpText = AppComponents.getImageLoader().loadBitmapSized(R.drawable.vip_exchange_bg_text,
                textW, (int)(0.45857987f * textW));
        textImage.setImageBitmap(bmpText);

        if (!TextUtils.isEmpty(exchangeCode)) {
            codeInput.setText(exchangeCode);
        }
    }

    @Override
    protected void registerListeners() {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                ShareReport.reportEvent(VipExchangeActivity.this, "VIP_Page", "立即兑换点击");
                // Input is trimmed, so a code of only spaces counts as empty and never reaches
                // VipCodeHelper.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show(R.string.vip_code_empty);
                } else {
                    VipCodeHelper.checkExchangeCode(code, VipExchangeActivity.this);
                }
                // The keyboard is hidden after either branch.
                DisplayUtil.hideKeyboard(VipExchangeActivity.this);
            }
        });
    }

    @Override
    public void onSuccess(String code) {
        // The dialog attaches to this activity's root view, so it is skipped once the activity is
        // destroyed.
        if (isDestroy()) return;

        VipExchangeDlg.show(this, code, this);
    }

    @Override
    public void onError(String message) {
        ToastUtil.show(message);
    }

    @Override
    public void onExchangeConfirmed() {
        ShareReport.reportEvent(this, "VIP_Page", "兑换框确认点击");
        // The code is read again from the input field, not taken from the dialog, and the field is
        // then cleared. setResult leaves the page open.
        VipCodeHelper.useExchangeCode(codeInput.getText().toString().trim());
        codeInput.setText("");
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onExchangeCancelled() {
        ShareReport.reportEvent(this, "VIP_Page", "兑换框取消点击");
        ToastUtil.show(R.string.vip_exchange_cancel);
    }
}
