/*
 * Adds a guide overlay, with an image, a text and a confirm button, on top of an activity's
 * content view. Dismissing it calls ConfirmListener. The public show checks a per-user preference
 * for each guideType, so each guide appears once per user, and skips users whose profile count is
 * above zero. On a screen change it shows itself again in the given activity without that check,
 * using the values setup stored.
 */
package com.alvevel.reading.level;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.ui.widgets.NewStandardDlg;

public class FreshGuideDlg extends NewStandardDlg {
    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.text_guide)
    TextView textGuide;
    @BindView(R.id.text_confirm)
    TextView textConfirm;

    private ConfirmListener callback;
    private String guideText;
    private int imageResId;
    private int guideType;

    public FreshGuideDlg(@NonNull Context context) {
        super(context);
    }

    public FreshGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FreshGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, int resId, String guide, int guideType, ConfirmListener callback) {
        show(activity, resId, guide, guideType, callback, true);
    }

    /** firstShow false re-shows a guide already counted as shown, so shouldShow is not asked. */
    private static void show(Activity activity, int resId, String guide, int guideType, ConfirmListener callback,
                             boolean firstShow) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // When the activity is embedded in a parent, the overlay goes onto the parent's content so
        // it covers the whole screen.
        Activity parent = activity.getParent();
        if (parent != null) {
            activity = parent;
        }

        ViewGroup container = ActivityHelper.getContentView(activity);
        if (container == null) {
            return;
        }

        // This check comes after the early returns because shouldShow marks the guide as shown; an
        // earlier failure does not use up the single showing.
        if (firstShow && !FreshGuideDlg.shouldShow(guideType)) {
            return;
        }

        // The dlg_fresh_guide root must be a FreshGuideDlg, or this cast throws.
        FreshGuideDlg dlg = (FreshGuideDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_fresh_guide, container,
                false);
        container.addView(dlg);
        // setup runs after addView; it finds vg_body with findViewById and edits its layout
        // params.
        dlg.setup(resId, guide, guideType, callback);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Uses the fields setup stored, with firstShow false so the shown flag is not checked
        // again.
        show(activity, imageResId, guideText, guideType, callback, false);
    }

    public void setup(int resId, String guide, int guide_type, ConfirmListener callback) {
        // These fields are stored so that handleScreenChange can rebuild the same guide.
        guideType = guide_type;
        guideText = guide;
        imageResId = resId;
        this.callback = callback;
        textGuide.setText(guide);
        imgBg.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(), resId));
        textConfirm.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // Only the event's page name changes with guideType: 1 gets one name, every other
                // value the other.
                if (guideType == 1) {
                    ShareReport.reportEvent(getContext(), "NewPiclist_Page", "新手引导我知道了点击");
                } else {
                    ShareReport.reportEvent(getContext(), "Ears_Playlist", "新手引导我知道了点击");
                }

                dismiss();
            }
        });

        View vgBody = findViewById(R.id.vg_body);
        // A clickable body takes the taps inside the card, so they only get tracked and do not
        // reach the views below.
        vgBody.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
            }
        });

        // Only guideType 2 changes the body's aspect ratio.
        if (2 == guideType) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vgBody.getLayoutParams();
            params.dimensionRatio = "307:313";
        }
    }

    private static boolean shouldShow(int guideType) {
        // A guide seen before is never shown again. Checking also marks it as seen, even when the
        // profile test below then blocks it.
        if (checkAndMarkShown(guideType)) {
            return false;
        }

        if (SelfProfileManager.getInstance().getProfile() != null
                && SelfProfileManager.getInstance().getProfile().getCount() > 0) {
            return false;
        }

        return true;
    }

    private static boolean checkAndMarkShown(int guideType) {
        // The key joins the prefix, the guide type and the user id, so each account keeps its own
        // flag; type 1 for user 42 gives "fresh_guide142".
        boolean shown = AppComponents.getPrefs().getBoolean("fresh_guide" + guideType + AppComponents.getAccountManager().getUserId(), false);
        if (!shown) {
            markShown(guideType);
            return false;
        }

        return true;
    }

    private static void markShown(int guideType) {
        // apply() writes asynchronously; the in-memory preferences change at once.
        AppComponents.getPrefs().edit().putBoolean("fresh_guide" + guideType + AppComponents.getAccountManager().getUserId(), true).apply();
    }

    @Override
    protected void dismiss() {
        // The callback runs after every dismiss, whether it comes from the confirm button or from
        // another path.
        super.dismiss();
        if (callback != null) {
            callback.onConfirmed();
        }
    }

    public interface ConfirmListener {
        void onConfirmed();
    }
}
