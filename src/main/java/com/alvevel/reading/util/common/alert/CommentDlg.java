/*
 * Shows a guide card dialog with a bitmap inside the activity's content view. Tapping the image
 * opens a route string through the router and dismisses the dialog. show inflates the layout, adds
 * it to the content view and then binds the data. The bound values are kept so the card can be
 * rebuilt on a screen change. Closing and tapping both send a guide card click report tagged with
 * the guide type: action 1 for close and 2 for the tap.
 */
package com.alvevel.reading.util.common.alert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.NewStandardDlg;

public class CommentDlg extends NewStandardDlg {
    @BindView(R.id.img_bg)
    ImageView imgBg;

    private Bitmap bitmap;
    private String copyText;
    private String guideType;

    public CommentDlg(@NonNull Context context) {
        super(context);
    }

    public CommentDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, Bitmap bitmap, String copyText, String guideType) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // An activity hosted in a parent activity is replaced by the parent, so the dialog goes
        // over the parent's content view.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        ViewGroup viewGroup = ActivityHelper.getContentView(activity);
        if (viewGroup == null) {
            return;
        }

        // The cast requires the root view of common_dlg to be a CommentDlg.
        CommentDlg dlg = (CommentDlg) LayoutInflater.from(activity).inflate(R.layout.common_dlg,
                viewGroup, false);
        viewGroup.addView(dlg);
        dlg.bind(bitmap, copyText, guideType);
        dlg.setDimissOnTouch(false);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Builds a new dialog in the given activity from the stored bitmap, route text and guide
        // type.
        show(activity, bitmap, copyText, guideType);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!DisplayUtil.isPad(getContext())) {
            ConstraintLayout.LayoutParams lay = (ConstraintLayout.LayoutParams)
                    imgBg.getLayoutParams();
            // On phones the image's width share shrinks by a factor of 2.3; for example, a percent
            // width of 0.92 becomes 0.4.
            lay.matchConstraintPercentWidth = lay.matchConstraintPercentWidth / 2.3f;
        }
    }

    @Override
    protected void close() {
        super.close();

        GuideCardStats.reportClick(guideType, 1);
    }

    public void bind(Bitmap bitmap, final String copyText, final String guideType) {
        this.bitmap = bitmap;
        this.copyText = copyText;
        this.guideType = guideType;

        imgBg.setImageBitmap(bitmap);
        imgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                GuideCardStats.reportClick(CommentDlg.this.guideType, 2);
                Activity activity = ActivityHelper.getActivity(CommentDlg.this);
                // The route opens only when the text is non-empty and the activity is still alive;
                // the dialog dismisses either way.
                if (!TextUtils.isEmpty(copyText)
                        && !BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, copyText);
                }
                dismiss();
            }
        });

        // Keep the image at the bitmap's aspect ratio.
        ConstraintLayout.LayoutParams lay = (ConstraintLayout.LayoutParams) imgBg.getLayoutParams();
        // bitmap must not be null; a 600x300 bitmap gives the ratio "600:300".
        lay.dimensionRatio = bitmap.getWidth() + ":" + bitmap.getHeight();
    }
}
