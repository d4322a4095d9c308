/*
 * Shows a payment QR code as an overlay view added to the activity's root view, styled for WeChat
 * or Alipay with a title and icon. The static show methods go through createDialog, which inflates
 * the layout, adds it, sets the bitmap and turns off dismiss-on-touch, then apply the style. The
 * title, icon and bitmap are kept in fields so handleScreenChange can build the same dialog in a
 * new activity. Closing removes the view and posts QR_DISMISS_BY_CLOSE wrapped in an EnumValue on
 * the default EventBus.
 */
package com.alvevel.reading.vip.pay.ui;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.EnumValue;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class QrPayDlg extends NewStandardDlg {

    @BindView(R.id.img_icon)
    ImageView imgIcon;
    @BindView(R.id.text_title)
    TextView textTitle;
    @BindView(R.id.img_qr)
    ImageView imgQr;

    private Bitmap qrBitmap;
    private int titleRes;
    private int iconRes;

    /**
     * Posted on the EventBus when the user closes the dialog.
     */
    public enum QrDismissReason {
        QR_DISMISS_BY_CLOSE,
    }

    public QrPayDlg(@NonNull Context context) {
        super(context);
    }

    public QrPayDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QrPayDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void showWeiXinQr(Activity activity, Bitmap qr) {
        QrPayDlg dlg = createDialog(activity, qr);
        if (null != dlg) {
            dlg.applyWeiXinStyle();
        }
    }

    public static void showAliQr(Activity activity, Bitmap qr) {
        QrPayDlg dlg = createDialog(activity, qr);
        if (null != dlg) {
            dlg.applyAliStyle();
        }
    }

    /**
     * Returns null when the activity is destroyed or has no root view, in which case the callers
     * skip styling and nothing is shown.
     */
    private static QrPayDlg createDialog(Activity activity, Bitmap qr) {
        if (BaseActivity.isDestroy(activity)) {
            return null;
        }

        ViewGroup rootView = ActivityHelper.getRootView(activity);

        if (null == rootView) {
            return null;
        }

        // Inflated against the root view without attaching, so the parent's layout params apply,
        // and then added explicitly; the cast requires the layout's root to be a QrPayDlg.
        QrPayDlg dlg = (QrPayDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_qr_pay,
                rootView, false);
        rootView.addView(dlg);
        dlg.setQr(qr);
        dlg.setDimissOnTouch(false);
        return dlg;
    }

    private void applyWeiXinStyle() {
        titleRes = R.string.weixin_qr_pay;
        iconRes = R.drawable.qr_pay_weixin_icon;
        updateView(titleRes, iconRes);
    }

    private void applyAliStyle() {
        titleRes = R.string.ali_qr_pay;
        iconRes = R.drawable.qr_pay_ali_icon;
        updateView(titleRes, iconRes);
    }

    /**
     * Also stores the values because handleScreenChange calls this on a fresh instance whose
     * fields are still unset.
     */
    private void updateView(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        textTitle.setText(titleRes);
        Bitmap icon = AppComponents.getImageLoader().loadResourceBitmap(getContext(), iconRes);
        imgIcon.setImageBitmap(icon);
    }

    private void setQr(Bitmap qr) {
        imgQr.setImageBitmap(qr);
        qrBitmap = qr;
    }

    @Override
    public void handleScreenChange(Activity newActivity) {
        // Rebuilds the dialog in the new activity from the saved bitmap and style; createDialog
        // returning null leaves the new activity without it.
        QrPayDlg dlg = createDialog(newActivity, qrBitmap);
        if (null != dlg) {
            dlg.updateView(titleRes, iconRes);
        }
    }

    @Override
    protected void close() {
        dismissView(false);
        // Lets subscribers know the dialog was closed by the user rather than by a payment result.
        EventBus.getDefault().post(new EnumValue(QrDismissReason.QR_DISMISS_BY_CLOSE));
    }
}
