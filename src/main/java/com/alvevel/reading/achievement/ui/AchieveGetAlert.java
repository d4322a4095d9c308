/*
 * Shows an earned-piece notice as an overlay view inflated into the activity's content view
 * instead of a window dialog. show() inflates the layout, stores the description and image URL,
 * records the listener, then calls getView() to bind the child views, wire the buttons and start
 * loading, and only then attaches the overlay. setContent must come before getView(), because
 * getView() reads desc and imageUrl at that moment. Both buttons detach the overlay, and only the
 * OK button then notifies the listener. isShowing and removeAlert locate an overlay in an activity
 * by the view id vgAchieveGet.
 */
package com.alvevel.reading.achievement.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.LoadingIndicator;

import org.jetbrains.annotations.NotNull;

public class AchieveGetAlert extends RelativeLayout{
    private ImageView pieceView;
    private TextView descView;
    private Button okButton;
    private ImageView closeButton;
    private LoadingIndicator loadingView;

    private OnConfirmListener confirmListener;

    private String desc;
    private String imageUrl;

    public AchieveGetAlert(@NonNull Context context) {
        super(context);
    }

    public AchieveGetAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AchieveGetAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AchieveGetAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 展示碎片获取提示框
     * @param activity 显示界面
     * @param desc 碎片描述
     * @param imgUrl 图片地址
     * @param listener 点击listener
     * @return AchieveGetAlert实例，无法显示时为null
     */
    public static AchieveGetAlert show(final Activity activity, String desc, String imgUrl, OnConfirmListener listener){
        // A destroyed activity gets no overlay and the caller receives null, so callers must
        // handle a null result.
        if(BaseActivity.isDestroy(activity)){
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup contentView = ActivityHelper.getContentView(activity);
        if(contentView == null) {
            return null;
        }

        // With attachToRoot false, the view gets layout params from the content view but is not
        // added yet. The cast assumes the layout's root is this class.
        AchieveGetAlert alert = (AchieveGetAlert)inflater.inflate(R.layout.achieve_get_dlg, contentView, false);
        alert.setContent(desc, imgUrl);
        alert.setOnConfirmListener(listener);
        // This call must come after setContent, because it fills the image and the text from desc
        // and imageUrl.
        alert.getView();
        contentView.addView(alert);
        return alert;
    }

    /**
     * Any view with id vgAchieveGet anywhere in the activity's hierarchy counts as showing, not
     * only one added by show().
     */
    public static boolean isShowing(@NotNull Activity activity) {
        return activity.findViewById(R.id.vgAchieveGet) != null;
    }


    public void setOnConfirmListener(OnConfirmListener listener){
        confirmListener = listener;
    }

    public void setContent(String desc, String imageUrl){
        this.desc = desc;
        this.imageUrl = imageUrl;
    }


    /**
     * Binds the child views, sets the click handlers and starts the image load. show() calls it
     * once. Calling it again would start another load and replace both click listeners.
     */
    protected void getView(){
        super.onFinishInflate();
        pieceView = (ImageView)findViewById(R.id.ivPiece);
        descView = (TextView)findViewById(R.id.tvDesc);
        okButton = (Button)findViewById(R.id.btnOk);
        closeButton = (ImageView)findViewById(R.id.ivClose);
        loadingView = (LoadingIndicator)findViewById(R.id.ivLoading);

        bindListeners();
        loadImage();
    }

    private void bindListeners(){
        okButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The overlay is detached before the listener runs, so the listener sees it
                // already removed. A null listener is simply skipped.
                dismiss();
                if (null!=confirmListener){
                    confirmListener.onConfirm();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                dismiss();
            }
        });
    }



    private void loadImage(){
        // Loads the image with a placeholder, passing 20 dp converted to pixels for the device
        // density. The loading indicator is stopped in the completion callback whatever the
        // success flag, so it also stops on a failed load.
        AppComponents.getImageLoader().displayLargeWithPlaceholderListener(imageUrl, pieceView, DisplayUtil.dpToPx(20.0f, getContext()), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String uri) {
                loadingView.stopLoading();
            }
        });

        // The description is rendered as HTML markup rather than plain text.
        HtmlTextUtils.setHtmlText(descView, desc);
    }

    /**
     * Does nothing when the view is already detached, so repeated taps or calls remove it at most
     * once.
     */
    public void dismiss(){
        ViewGroup parent = (ViewGroup)getParent();
        if (null!=parent){
            parent.removeView(this);
        }
    }

    /**
     * Returns true only when a view with that id was found and removed from its parent. It returns
     * false when none is present or the view has no parent.
     */
    public static boolean removeAlert(Activity activity){
        if(isShowing(activity)){
            View view = activity.findViewById(R.id.vgAchieveGet);
            if(view != null){
                ViewGroup parent = (ViewGroup)view.getParent();
                if (null!=parent){
                    parent.removeView(view);
                    return true;
                }
            }

        }
        return false;
    }


    public interface OnConfirmListener{
        void onConfirm();
    }
}
