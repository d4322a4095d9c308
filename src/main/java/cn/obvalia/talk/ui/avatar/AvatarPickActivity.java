/*
 * Lets a screen pick one local picture, crop it to an 800 by 800 JPEG in a temp file, and upload
 * that file as the account avatar. Control runs from selectPicture to onActivityResult for the
 * pick code, then cropPicture, then onActivityResult for the crop code, then uploadPicture, and
 * ends in onResult, which hands the decoded crop to the subclass through onPictureCropped. Every
 * step shares cropFile, so initData must have run before any of them.
 */
package cn.obvalia.talk.ui.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.cydevex.module.account.SetAvatarTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;

import com.android.camera.CropImageIntentBuilder;
import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

public abstract class AvatarPickActivity extends BaseActivity implements
    SetAvatarTask.AvatarCallback {

  /**
   * Set to the temp image path plus ".clipped"; the crop writes here, the upload reads this file,
   * and onResult reloads it.
   */
  protected File cropFile;
  private final int requestCodePick = 1000;
  protected final int requestCodeCrop = 1001;

  @Override
  protected boolean initData() {
    cropFile = new File(AppComponents.getPathManager().getTempImagePath() + ".clipped");
    return true;
  }

  protected void selectPicture() {
    DisplayUtil.hideSoftInput(this);
    PictureSelectOption option = new PictureSelectOption();
    option.maxCount = 1;
    option.showCameraEntry = false;
    SelectLocalPicturesActivity.launch(this, option, requestCodePick);
  }

  @Override
  public void onResult(boolean succ, String errorHint) {
    LoadingDialog.dismiss(this);
    if (succ) {
      // Reloads the uploaded file with 800 as the size argument, the same size the crop produced.
      onPictureCropped(DrawableLoader.loadBitmap(cropFile.getPath(), 800));
      ToastUtil.show(R.string.success);
    } else {
      ToastUtil.show(errorHint);
    }
  }

  protected void uploadPicture() {
    LoadingDialog.show(this);
    AppComponents.getAccountManager().setAvatar(cropFile.getAbsolutePath(), this);
  }

  private void cropPicture(String picturePath) {
    // Removes any earlier crop so an old file is not taken as the new output.
    cropFile.delete();
    CropImageIntentBuilder builder = new CropImageIntentBuilder(800, 800, Uri.fromFile(cropFile));
    builder.setOutlineColor(getResources().getColor(R.color.main_blue));
    builder.setOutputFormat(Bitmap.CompressFormat.JPEG.toString());
    builder.setSourceImage(Uri.fromFile(new File(picturePath)));
    Intent intent = builder.getIntent(this);
    startActivityForResult(intent, requestCodeCrop);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    if (requestCodePick == requestCode) {
      if (Activity.RESULT_OK == resultCode) {
        // The picker returns its choice as a serializable list under "pics"; only the first entry
        // is used, matching maxCount 1, and a null or empty list ends the flow with no message.
        @SuppressWarnings("unchecked")
        ArrayList<LocalPictureLoader.PictureInfo> list = (ArrayList<LocalPictureLoader.PictureInfo>) data
            .getSerializableExtra("pics");
        if (null != list && !list.isEmpty()) {
          cropPicture(list.get(0).getPath());
        }
      }
    } else if (requestCodeCrop == requestCode) {
      if (Activity.RESULT_OK == resultCode) {
        // A cancelled crop skips the upload; on success the crop tool has written into cropFile,
        // which uploadPicture sends.
        uploadPicture();
      }
    }
  }

  protected abstract void onPictureCropped(Bitmap bitmap);
}
