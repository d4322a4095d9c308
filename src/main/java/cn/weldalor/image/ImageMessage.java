/*
 * Holds an image chat message as two parts, a tiny preview with a width and height and the full
 * original, each with a URL and md5, along with the local file paths. It is built either from
 * local files, reading the preview's size from the file header, or by parsing the JSON that toJson
 * writes. The upload code reads sourcePath from the parsed form.
 */
package cn.weldalor.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.util.ToastUtil;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessage implements Serializable {
    private static class ImageOrigin implements Serializable {
        private String url;
        private String md5;

        public static ImageOrigin fromJson(JSONObject obj) {
            ImageOrigin image = new ImageOrigin();
            image.md5 = obj.optString("md5");
            image.url = obj.optString("url");
            return image;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }

    private static class ImageTiny implements Serializable {
        private String md5;
        private String url;
        private int width;
        private int height;

        public static ImageTiny fromJson(JSONObject obj) {
            ImageTiny image = new ImageTiny();
            image.height = obj.optInt("h");
            image.width = obj.optInt("w");
            image.md5 = obj.optString("md5");
            image.url = obj.optString("url");
            return image;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }


        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }

    private ImageTiny tiny;
    private ImageOrigin origin;
    private String sourcePath;
    private String localPath;

    public ImageMessage() {
        tiny = new ImageTiny();
        origin = new ImageOrigin();
    }

    /**
     * An empty or null tinyPath falls back to the original, so the preview and the original share
     * one file. inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without
     * building a bitmap.
     */
    public ImageMessage(String originPath, String tinyPath) {
        if (tinyPath == null || tinyPath.isEmpty()) {
            tinyPath = originPath;
        }
        localPath = tinyPath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        sourcePath = originPath;

        tiny = new ImageTiny();
        // Both URLs are file URIs built from the local paths, and both md5 values are empty
        // strings.
        tiny.url = Uri.fromFile(new File(localPath)).toString();
        tiny.md5 = "";
        tiny.width = options.outWidth;
        tiny.height = options.outHeight;

        origin = new ImageOrigin();
        origin.url = Uri.fromFile(new File(sourcePath)).toString();
        origin.md5 = "";
    }

    public ImageMessage parseJson(String message) {
        try {
            // A missing origin or tiny object raises JSONException, which is shown as a long
            // toast; any other failure is swallowed. In both cases this object is returned with
            // whatever fields were already set.
            try {
                JSONObject jo = new JSONObject(message);
                if (message != null) {
                    origin = ImageOrigin.fromJson(jo.getJSONObject("origin"));
                    tiny = ImageTiny.fromJson(jo.getJSONObject("tiny"));
                    localPath = tiny.getUrl().substring(7);
                    sourcePath = origin.getUrl().substring(7);
                } else {
                    origin = new ImageOrigin();
                    tiny = new ImageTiny();
                }
            } catch (JSONException e) {
                ToastUtil.showLong(e.getMessage());
            }
        } catch (Throwable e) {
        }

        return this;
    }

    /**
     * Writes exactly the keys that parseJson reads. The local paths are not stored, because
     * parseJson rebuilds them from the URLs. Returns null if a put fails.
     */
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo_origin = new JSONObject();
            JSONObject jo_tiny = new JSONObject();

            jo_origin.put("url", origin.getUrl());
            jo_origin.put("md5", origin.getMd5());
            jo.put("origin", jo_origin);

            jo_tiny.put("md5", tiny.getMd5());
            jo_tiny.put("url", tiny.getUrl());
            jo_tiny.put("h", tiny.getHeight());
            jo_tiny.put("w", tiny.getWidth());
            jo.put("tiny", jo_tiny);

            return jo;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getTinyWidth() {
        return tiny.getWidth();
    }

    public int getTinyHeight() {
        return tiny.getHeight();
    }

    public String getOriginUrl() {
        return origin.getUrl();
    }

    public String getTinyUrl() {
        return tiny.getUrl();
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public Picture loadImage(Context context) {
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kOrdinaryUri,
                origin.getUrl());
    }
}
