/*
 * Overlays a two-button share dialog. show() inflates it into the content group of the activity,
 * or of its parent, then sets the listener and title before adding it. getView finds the child
 * views and sizes the background image to the body width. It also builds the hint prompt and wires
 * both buttons, and each button dismisses the dialog before notifying the listener. The title and
 * listener are kept so handleScreenChange can show an equal dialog again.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;
import com.alvevel.ui.widgets.StandardDlg;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import com.alvevel.ui.widgets.hint.LeftMultiStyleAdapter;

public class WXShareDlg extends StandardDlg {
    private String shareTitle;
    private CornerImageView bgImage;
    private TextView shareCircleView;
    private TextView shareFriendsView;
    private HintTextView promptView;
    private TextView descView;
    private ShareClickListener shareListener;

    public WXShareDlg(@NonNull Context context) {
        super(context);
    }

    public WXShareDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WXShareDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WXShareDlg(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        WXShareDlg.show(activity, shareTitle, shareListener);
    }

    public static void show(Activity activity, String title, ShareClickListener shareClickListener) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        Activity parent = activity.getParent() != null ? activity.getParent() : activity;

        ViewGroup viewGroup = ActivityHelper.getContentGroup(parent);
        if (viewGroup == null) {
            return;
        }

        // The layout's root must be a WXShareDlg. setTitle writes to descView, so getView must
        // already have assigned it by the time inflation returns.
        WXShareDlg dlg = (WXShareDlg) LayoutInflater.from(parent).inflate(R.layout.publish_wx_share_dlg, viewGroup, false);
        dlg.setShareClickListener(shareClickListener);
        dlg.setTitle(title);
        viewGroup.addView(dlg);
    }

    @Override
    public void getView() {
        bgImage = (CornerImageView) findViewById(R.id.img_bg);
        shareCircleView = (TextView) findViewById(R.id.text_share_circle);
        shareFriendsView = (TextView) findViewById(R.id.text_share_friends);
        promptView = (HintTextView) findViewById(R.id.text_promt);
        descView = (TextView) findViewById(R.id.text_desc);

        adjustBodyWidth(shareCircleView);
        adjustBodyWidth(shareFriendsView);

        View body = findViewById(R.id.body);
        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
        params.width = body.getLayoutParams().width;
        // The height keeps a 948:473 ratio to the body width. For example, a width of 600 gives
        // 473 * 600 / 948f = 299.37, truncated to 299.
        params.height = (int) (473 * params.width / 948f);

        int radius = DisplayUtil.dpToPx(15f, getContext());
        // Two corners get a 15 dp radius and the other two stay square.
        bgImage.setCorner(radius, radius, 0, 0);
        // The bitmap is decoded at the computed size rather than at full resolution.
        bgImage.setImageBitmap(AppComponents.getImageLoader().loadBitmapSized(R.drawable.dlg_share_to_wx_bg, params.width, params.height));

        // Builds the prompt as 14-size white text on a red background with 15 dp rounding, with
        // the hint drawable placed at 0.7 along it and offset by 8 dp.
        new HintAttrBuilder(getContext()).setStyleAdapter(new LeftMultiStyleAdapter()).setHint(R.drawable.publish_wx_share_hint).setHintOffset(DisplayUtil.dpToPx(8f, getContext())).setHintLocation(0.7f)
                .setText(getContext().getString(R.string.share_circle_promt)).setTextSize(14).setTextColor(Color.WHITE).setBg(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red_bg_2), DisplayUtil.dpToPx(15f, getContext()))
                .build(promptView);

        shareCircleView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The dialog is dismissed before the listener runs, and a null listener just
                // closes it.
                dismiss();
                if (null != shareListener) {
                    shareListener.onCircleShare();
                }
            }
        });

        shareFriendsView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                dismiss();
                if (null != shareListener) {
                    shareListener.onFriendsShare();
                }
            }
        });
    }

    /**
     * Stores the title so handleScreenChange can pass it to the new dialog.
     */
    private void setTitle(String title) {
        this.shareTitle = title;
        descView.setText(title);
    }

    public void setShareClickListener(ShareClickListener shareListener) {
        this.shareListener = shareListener;    }

    public interface ShareClickListener {

        void onFriendsShare();

        void onCircleShare();
    }
}
