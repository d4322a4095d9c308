/*
 * Prepares and uploads chat images. compressImage writes a scaled-down JPEG copy of an image file,
 * and upload sends the original file named in an ImageMessage JSON as a multipart form to the
 * upload endpoint. On success the local original is deleted and the callback receives the server's
 * result data as a string; on failure it receives the error message.
 */
package cn.weldalor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.weldalor.net.TaskFactory;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    public static interface UploadCallback {
        void onSuccess(String json);
        void onFailure(String message);
    }

    /**
     * The first decode reads only the dimensions; the second decodes the full bitmap. For sizing,
     * an image more than twice as long as it is wide is treated as exactly 2:1, so a 100x500 image
     * counts as 100x200.
     */
    public static boolean compressImage(Context context, File srcFile, File dstFile) {
        // 对原图压缩一下
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
        // 裁剪
        if (height > 2 * width) {
            // 长条--> 高设为2*width
            height = 2 * width;
        } else if (width > 2 * height) {
            // 宽条 --> 宽设为2*height
            width = 2 * height;
        }

        int targetW = DisplayUtil.dipToPx(133.0f, context);
        int targetH = DisplayUtil.dipToPx(133.0f, context);
        // The image is scaled to fit a 133dp box. For a 399px box and a capped size of 100x200,
        // scaleH is 1.995 and scaleW is 3.99; the smaller value gives 199x399. extractThumbnail
        // then center-crops to that shape, trimming the ends of long images.
        float scaleH = targetW / (float) height;
        float scaleW = targetH / (float) width;
        float scale = scaleH > scaleW ? scaleW : scaleH;
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) (width * scale),
                (int) (height * scale));
        // Saves at JPEG quality 100 and returns whether saveBitmap succeeded.
        return DrawableLoader.saveBitmap(bitmap, dstFile, Bitmap.CompressFormat.JPEG, 100);
    }

    public static HttpTask upload(String imageJson, final UploadCallback callback) {
        ArrayList<NetworkClient.FormFile> files = new ArrayList<>();
        // imageJson is parsed as ImageMessage JSON; the file sent is its sourcePath, the local
        // original.
        final ImageMessage message = new ImageMessage().parseJson(imageJson);

        // 原图拿来上传
        files.add(new NetworkClient.FormFile(new File(message.getSourcePath()), "data", "image/jpeg"));
        JSONObject params = new JSONObject();
        try {
            params.put("busstype", "palfish_im_img");
        } catch (JSONException e) {
            ToastUtil.showShort("");
        }

        return TaskFactory.getInstance().createMultipartTask("/upload/oncepic",
                files, params, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            // The original is deleted only after a successful upload; on failure
                            // it stays on disk.
                            File file = new File(message.getSourcePath());
                            file.delete();
                            if (callback != null) {
                                callback.onSuccess(task.result.data.toString());
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(task.result.getErrorMessage());
                            }
                        }
                    }
                });

    }
}
