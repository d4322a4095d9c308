/*
 * Full-size zoomable picture view built on PhotoView, showing a spinning progress image while a
 * remote ImageRequest loads. setPicture detaches from any previous request, then either shows a
 * local file at once or registers as listener and starts the load. release, also run on detach
 * from the window, unregisters the listener so a finished load cannot touch a discarded view. A
 * long press offers to save a local picture to the app's picture folder.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.data.picture.ImageRequest;
import cn.cydevex.ui.Releasable;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.utils.MediaFileScanner;

import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ZoomImageView extends FrameLayout implements View.OnLongClickListener, ImageRequest.Listener, Releasable {

    private final Context context;
    private PhotoView photoView;
    private ImageView progressView;
    private RotateAnimation loadingAnimation;

    private ImageRequest picture;

    public ZoomImageView(Context context, boolean keepOpenOnTap) {
        super(context);

        this.context = context;
        initView();

        photoView.setOnLongClickListener(this);
        // Unless asked to stay open, a single tap closes the hosting context, but only when that
        // context is an Activity.
        if (!keepOpenOnTap) {
            photoView.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, this);
        photoView = (PhotoView) findViewById(R.id.zoom_image_view);
        progressView = (ImageView) findViewById(R.id.imageProgress);
        initAnimation();
    }

    private void initAnimation() {
        // Turns a full circle around its own center every 1.5 s, at constant speed and forever,
        // until hideProgress clears it.
        loadingAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());//不停顿
        loadingAnimation.setDuration(1500);//设置动画持续时间
        loadingAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void showProgress() {
        progressView.setVisibility(VISIBLE);
        progressView.startAnimation(loadingAnimation);
    }

    private void hideProgress() {
        progressView.setVisibility(INVISIBLE);
        progressView.clearAnimation();
    }

    public void setPicture(ImageRequest picture) {
        // Dropping the old request first keeps its late callback from replacing the new picture.
        release();

        this.picture = picture;
        if (this.picture.isLocalFile()) {
            hideProgress();
            setLocalFileImage(this.picture);
        } else {
            showProgress();
            // Blanks the old bitmap so the previous picture is not shown under the spinner.
            photoView.setImageBitmap(null);
            this.picture.addListener(this);
            this.picture.load(context, true);
        }
    }

    private void setLocalFileImage(ImageRequest picture) {
        photoView.setImageBitmap(picture.getBitmap());
    }

    @Override
    public void onLoadResult(ImageRequest imageRequest, boolean success, int id, String userData) {
        // Results for a request this view no longer shows are ignored.
        if (picture != imageRequest) {
            return;
        }

        hideProgress();
        // On success the loaded bitmap is read through the same path as a local file; on failure
        // the userData text is shown as an error toast.
        imageRequest.removeListener(this);
        if (success) {
            setLocalFileImage(imageRequest);
        } else {
            ToastUtil.showError(userData);
        }
    }

    @Override
    public void release() {
        if (null != picture) {
            picture.removeListener(this);
            picture = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public boolean onLongClick(View v) {
        // Builds a one-entry sheet whose item id is 100; the handler acts only when the reported
        // value equals 100.
        ArrayList<XCEditSheet.Item> items = new ArrayList<>();
        items.add(new XCEditSheet.Item(100, DisplayUtil.isChinese() ? "保存图片" : "Save to Phone"));
        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.OnItemSelectedListener() {
            @Override
            public void onEditItemSelected(int position) {
                if (100 == position) {
                    // Only local files are saved. The file is copied into the picture folder under
                    // its own name plus .jpg, so abc becomes abc.jpg, and is then passed to
                    // MediaFileScanner.
                    if (picture.isLocalFile()) {
                        File sourceFile = new File(picture.getLocalPath());
                        File destFile = new File(AppComponents.getPathManager().getPicturePath()
                                                                + sourceFile.getName() + ".jpg");
                        StreamFiles.copyFile(sourceFile, destFile);
                        new MediaFileScanner(context, destFile);
                        ToastUtil.showToast((DisplayUtil.isChinese() ? "已保存到" : "Saved to ") +
                                destFile.getAbsolutePath());
                    }
                }
            }
        });

        // Returning true consumes the long press so no click follows it.
        return true;
    }
}
