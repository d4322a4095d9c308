/*
 * Uploads a batch of images one at a time and collects each result as JSON. Each call of
 * uploadImages takes the first item, uploads it through uploadImage if it is local or keeps it as
 * it is, and appends its JSON to the static results array. It then calls itself with the remaining
 * items and continueUpload set to true, until the list is empty and the whole array goes to
 * ListCallback. The static results and totalCount are reset only when continueUpload is false, so
 * a batch must start with false, and all batches share that state. buildImageItems copies picked
 * files into the cache and compresses them into thumbnails, and deleteImages removes both files of
 * each item.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.text.TextUtils;

import cn.cydevex.data.image.ImageItem;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {

  /**
   * 上传图片返回回调
   */
  public interface UploadCallback {
    /**
     * Receives the item the server returned, or the same item unchanged when it was not local.
     */
    void onSuccess(final ImageItem item);

    void onFailure(final String errorMsg);
  }

  /**
   * Receives null when the input list is null or empty; otherwise it receives the accumulated
   * results array.
   */
  public interface ListCallback {
    void onResult(final JSONArray images);
  }

  /**
   * Holds one JSON entry per item, in list order, and keeps it across the recursive calls of one
   * batch.
   */
  private static JSONArray results;
  /**
   * The batch size recorded at the start, used only for the progress text.
   */
  private static int totalCount;

  public static void uploadImages(final Activity activity,
                                  final ArrayList<ImageItem> images,
                                  final Object data,
                                  boolean continueUpload,
                                  final ListCallback listCallback) {
    // An empty input returns at once, with no dialog and no change to the static state.
    if (images == null || images.size() == 0) {
      listCallback.onResult(null);
      return;
    }
    // A copy, so removing finished items never touches the caller's list.
    final ArrayList<ImageItem> imageItems = new ArrayList<>(images);
    // Continuation calls skip this, so they keep appending to the same array.
    if (!continueUpload) {
      results = new JSONArray();
      totalCount = images.size();
    }

    final ImageItem item = imageItems.get(0);
    // The current index is totalCount minus remaining plus one; with 3 in total and 2 left this
    // gives 3 - 2 + 1 = 2, shown as "2 / 3".
    LoadingDialog.show(activity, activity.getString(R.string.uploading,
        totalCount - imageItems.size() + 1 + " / " + totalCount));
    if (item.isLocal()) {
      uploadImage(data, item, new UploadCallback() {
        @Override
        public void onSuccess(final ImageItem image) {
          try {
            results.put(image.toJson());
            imageItems.remove(item);
            if (imageItems.size() > 0) {
              // The recursion runs inside the asynchronous callback, so the next upload starts
              // only after this one has finished.
              uploadImages(activity, imageItems, data, true, listCallback);
            } else {
              LoadingDialog.dismiss(activity);
              listCallback.onResult(results);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(String errorMsg) {
          // A failure ends the chain: the remaining items are not uploaded, listCallback is not
          // called, and the message is shown as a toast.
          LoadingDialog.dismiss(activity);
          ToastUtil.show(errorMsg);
        }
      });
    } else {
      try {
        // A non-local item needs no request, so its own JSON goes straight into results.
        results.put(item.toJson());
      } catch (JSONException e) {
        e.printStackTrace();
      } finally {
        // Because this sits in finally, the chain continues even when toJson throws.
        imageItems.remove(item);
        if (imageItems.size() > 0) {
          uploadImages(activity, imageItems, data, true, listCallback);
        } else {
          LoadingDialog.dismiss(activity);
          listCallback.onResult(results);
        }
      }
    }
  }

  public static void uploadImage(final Object data,
                                 final ImageItem item,
                                 final UploadCallback callback) {
    if (item.isLocal()) {
      // An empty origin path fails at once with a localized message, and no request is sent.
      if (TextUtils.isEmpty(item.getOrigin())) {
        callback.onFailure(TalkApplication.getInstance()
            .getString(R.string.upload_empty_image));
        return;
      }
      ArrayList<NetworkClient.FormFile> files = new ArrayList<>();
      // The origin file is sent as form field "data" with type image/jpeg.
      files.add(new NetworkClient.FormFile(new File(item.getOrigin()), "data",
          "image/jpeg"));
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("busstype", "palfish_photo");
      } catch (JSONException e) {
      }
      ApiHelper.sendBatchRequest("/upload/photo", files, jsonObject,
          new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
              if (task.result.success) {
                // A non-null data reads the "url" fields and a null data reads the "uri" fields;
                // the tiny value becomes the first constructor argument and the origin value the
                // second.
                final ImageItem imageItem = data != null
                    ? new ImageItem(task.result.data.optJSONObject("tiny").optString("url"),
                    task.result.data.optJSONObject("origin").optString("url"))
                    : new ImageItem(task.result.data.optJSONObject("tiny").optString("uri"),
                    task.result.data.optJSONObject("origin").optString("uri"));
                if (null != callback) {
                  callback.onSuccess(imageItem);
                }
              } else {
                if (null != callback) {
                  callback.onFailure(task.result.getErrorMessage());
                }
              }
            }
          });
    } else {
      // Items that are not local are passed back unchanged.
      if (null != callback) {
        callback.onSuccess(item);
      }
    }
  }

  /**
   * Returns null for a null or empty list; otherwise it returns items whose files have been copied
   * into the cache path.
   */
  public static ArrayList<ImageItem> buildImageItems(ArrayList<String> images) {
    if (images != null && images.size() > 0) {
      ArrayList<ImageItem> imageItems = new ArrayList<>();
      ImageItem imageItem;
      for (String path : images) {
        if (android.text.TextUtils.isEmpty(path)) {
          continue;
        }

        // Each copy is named by appending the current milliseconds to the cache path.
        long timestamp = System.currentTimeMillis();
        final String url = AppComponents.getPathManager().getCachePath() + timestamp;
        // A failed copy or compression ends the loop, and only the items built so far are
        // returned.
        if (!DrawableLoader.copyImage(new File(path), new File(url),
            DrawableLoader.DEFAULT_CONFIG)) {
          break;
        }

        // The thumbnail path is the copy path plus "thumb", for example ".../123" gives
        // ".../123thumb".
        final String thumb = url + "thumb";
        if (!cn.weldalor.image.ImageUploader.compressImage(TalkApplication.getInstance(),
            new File(url), new File(thumb))) {
          break;
        }

        // The thumbnail comes first and the copy second, the same order uploadImage uses for tiny
        // and origin.
        imageItem = new ImageItem(thumb, url);
        imageItems.add(imageItem);
      }
      return imageItems;
    }
    return null;
  }

  public static void deleteImages(ArrayList<ImageItem> images) {
    for (ImageItem image : images) {
      deleteImage(image);
    }
  }

  /**
   * Both the origin and the thumbnail file are removed; the results of delete are ignored.
   */
  private static void deleteImage(ImageItem image) {
    new File(image.getOrigin()).delete();
    new File(image.getThumb()).delete();
  }
}
