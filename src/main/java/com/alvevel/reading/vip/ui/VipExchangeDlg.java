/*
 * Overlay dialog that shows an exchange code with confirm and cancel buttons and reports the
 * choice to an ExchangeDialogListener. show inflates it into the activity's root view group and
 * then stores the code and listener. handleScreenChange reuses those two fields to build a fresh
 * copy. Both buttons notify the listener before dismissing, and close also reports a cancellation.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.StandardDlg;

public class VipExchangeDlg extends StandardDlg {

    private TextView messageView;
    private TextView cancelView;
    private TextView confirmView;
    private String code;
    private ExchangeDialogListener listener;

    public VipExchangeDlg(@NonNull Context context) {
        super(context);
    }

    public VipExchangeDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipExchangeDlg(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipExchangeDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Nothing is shown for a destroyed activity or one without a root view group.
     */
    public static void show(Activity activity, String code, ExchangeDialogListener listener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        if (activity.getParent() != null) {
            // A child activity is swapped for its parent, so the dialog is added to the parent's
            // root view.
            activity = activity.getParent();
        }

        final ViewGroup decorView = ActivityHelper.getRootGroup(activity);
        if (null == decorView) {
            return;
        }

        VipExchangeDlg dlg = (VipExchangeDlg) LayoutInflater.from(activity)
                .inflate(R.layout.vip_exchange_dlg, decorView, false);
        decorView.addView(dlg);

        // setData writes to messageView, so getView must have assigned it before show reaches this
        // call.
        dlg.setData(code);

        dlg.setListener(listener);
    }

    @Override
    public void getView() {
        messageView = (TextView) findViewById(R.id.tvMsg);
        cancelView = (TextView) findViewById(R.id.tvCancel);
        confirmView = (TextView) findViewById(R.id.tvConfirm);
        ImageView decoration = (ImageView) findViewById(R.id.imvDecoration);

        // The decoration bitmap loads only when the view maps to an activity; otherwise the image
        // stays empty.
        Activity activity = ActivityHelper.getActivityOf(this);
        if (null != activity) {
            decoration.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmap(activity,
                    R.drawable.vip_exchange_decoration));
        }

        initView();
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds a new dialog on the given activity from the stored code and listener, which is
        // why setData and setListener keep them in fields.
        show(activity, code, listener);
    }

    public interface ExchangeDialogListener {
        void onExchangeConfirmed();
        void onExchangeCancelled();
    }

    private void initView() {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // The listener is optional; the dialog dismisses either way.
                if (null != listener) {
                    listener.onExchangeConfirmed();
                }
                VipExchangeDlg.this.dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                if (null != listener) {
                    listener.onExchangeCancelled();
                }
                VipExchangeDlg.this.dismiss();
            }
        });
    }

    @Override
    protected void close() {
        // After the base close, the listener gets the same cancellation call the cancel button
        // makes.
        super.close();
        if (null != listener) {
            listener.onExchangeCancelled();
        }
    }

    private void setData(String code) {
        this.code = code;
        messageView.setText(code);
    }

    private void setListener(ExchangeDialogListener listener) {
        this.listener = listener;
    }
}
