/*
 * Displays a WeChat login QR code passed in as image bytes and closes itself when LandingActivity
 * posts the scan result. The bytes come from the intent extra written by start. The background and
 * the code's size and position are chosen per orientation on creation and on each configuration
 * change. A success event finishes with RESULT_OK and a failure event finishes with the default
 * result. onDestroy stops the WeChat QR authorisation however the screen closes.
 */
package com.alvevel.reading.app.landing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.constraint.ConstraintLayout;
import android.widget.ImageView;

import butterknife.BindView;

import cn.cydevex.EnumValue;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;

public class LoginQrCodeActivity extends BaseActivity {

    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.img_code)
    ImageView imgCode;

    /**
     * This screen must be opened through this method, because initViews reads the "img" extra and
     * fails with a NullPointerException if it is absent.
     */
    public static void start(Activity activity, byte[] img, int requestCode) {
        Intent intent = new Intent(activity, LoginQrCodeActivity.class);
        intent.putExtra("img", img);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_login_qr_code;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        byte[] img = getIntent().getByteArrayExtra("img");
        // If the bytes are not a decodable image, decodeByteArray returns null and the code area
        // stays empty.
        Bitmap qrcode = BitmapFactory.decodeByteArray(img, 0, img.length);
        imgCode.setImageBitmap(qrcode);

        updateLayout();
    }

    /**
     * Portrait makes the code 22% of the parent's height, slightly left of centre (bias 0.49) and
     * 61% down. Landscape uses 35%, centred and 63% down. Each branch also sets its own
     * background.
     */
    private void updateLayout() {
        if (DisplayUtil.isPortrait(this)) {
            imgBg.setImageBitmap(AppComponents.getImageLoader().loadBitmap(this, R.drawable.qr_code_bg));
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).matchConstraintPercentHeight = 0.22f;
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).verticalBias = 0.61f;
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).horizontalBias = 0.49f;
        } else {
            imgBg.setImageBitmap(AppComponents.getImageLoader().loadBitmap(this, R.drawable.qr_code_bg_land));
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).matchConstraintPercentHeight = 0.35f;
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).verticalBias = 0.63f;
            ((ConstraintLayout.LayoutParams)imgCode.getLayoutParams()).horizontalBias = 0.5f;
        }
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    @Override
    public void onEventMainThread(EnumValue value) {
        super.onEventMainThread(value);
        if (value.getType() == LandingActivity.AuthResult.QR_AUTH_SUCC) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (value.getType() == LandingActivity.AuthResult.QR_AUTH_FAIL) {
            // Finishing without setResult returns RESULT_CANCELED, so LandingActivity only closes
            // its loading dialog.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the WeChat different-device OAuth session and removes its listeners, including
        // when the user backs out without scanning.
        IDiffDevOAuth auth = DiffDevOAuthFactory.getDiffDevOAuth();
        auth.removeAllListeners();
        auth.stopAuth();
    }
}
