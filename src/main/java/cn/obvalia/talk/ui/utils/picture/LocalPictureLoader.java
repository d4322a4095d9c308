/*
 * Reads the device's image or video media index on a background thread and groups the entries into
 * albums by bucket. queryPictures walks the cursor and keeps only rows whose file exists on disk.
 * Each kept row is appended to pictures, and the AlbumInfo for its bucket id is created or
 * updated. Once the scan ends, pictures are sorted newest first and the camera album moves to the
 * front. When the task finishes, deliverResult hands both lists to the callback on the main
 * thread, unless the task was cancelled.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalPictureLoader extends AsyncTask<Void, Integer, Void> {

    private final ContentResolver resolver;
    private final LoadCallback callback;
    private final ArrayList<PictureInfo> pictures = new ArrayList<>();
    private final ArrayList<AlbumInfo> albums = new ArrayList<>();
    /**
     * True queries images and false queries videos; only the content URI and the bucket column
     * names differ between the two.
     */
    private final boolean imagesMode;

    public LocalPictureLoader(ContentResolver resolver, boolean imagesMode, LoadCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
        this.imagesMode = imagesMode;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return queryPictures(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void queryPictures(Void... params) {
        // Maps each bucket id to its album, so each bucket gets exactly one AlbumInfo while the
        // albums list keeps the order in which buckets were first met.
        SparseArray<AlbumInfo> array = new SparseArray<>();
        Uri uri;
        String idStr = "_id";
        String pathStr = MediaStore.MediaColumns.DATA;
        String dateStr = MediaStore.MediaColumns.DATE_ADDED;
        String bucketIdStr = null;
        String bucketNameStr = null;
        String typeStr = MediaStore.MediaColumns.MIME_TYPE;
        if (imagesMode) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            bucketIdStr = MediaStore.Images.ImageColumns.BUCKET_ID;
            bucketNameStr = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            bucketIdStr = MediaStore.Video.VideoColumns.BUCKET_ID;
            bucketNameStr = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
        }

        String[] columns = new String[]{idStr, pathStr, dateStr, bucketIdStr, bucketNameStr, typeStr};

        Cursor cursor = resolver.query(uri, columns, null, null, null);
        // A null cursor or an empty result leaves both lists empty, and the callback still
        // receives them.
        if (cursor != null && cursor.moveToFirst()) {
            int colPictureId = cursor.getColumnIndex(idStr);
            int colPicturePath = cursor.getColumnIndex(pathStr);
            int colPictureDateAdded = cursor.getColumnIndex(dateStr);
            int colBucketId = cursor.getColumnIndex(bucketIdStr);
            int colBucketName = cursor.getColumnIndex(bucketNameStr);
            int colPictureType = cursor.getColumnIndex(typeStr);
            do {
                int bucket = cursor.getInt(colBucketId);
                PictureInfo pictureInfo = new PictureInfo();
                pictureInfo.id = cursor.getInt(colPictureId);
                pictureInfo.bucketId = bucket;
                pictureInfo.path = cursor.getString(colPicturePath);
                pictureInfo.mimeType = cursor.getString(colPictureType);
                // A row with a null path or a missing file is skipped and counts toward no album.
                if (pictureInfo.path != null
                        && new File(pictureInfo.path).exists()) {
                    pictureInfo.dateAdded = cursor.getLong(colPictureDateAdded);
                    pictures.add(pictureInfo);
                    AlbumInfo albumInfo = array.get(bucket);
                    if (albumInfo == null) {
                        albumInfo = new AlbumInfo();
                        albumInfo.bucketId = bucket;
                        albumInfo.bucketName = cursor.getString(colBucketName);
                        array.put(bucket, albumInfo);
                        albums.add(albumInfo);
                    }
                    // When the loop ends, count equals the number of existing files in the bucket.
                    albumInfo.count++;
                    // the last picture read becomes the album's cover
                    albumInfo.coverId = pictureInfo.id;
                    albumInfo.coverPath = pictureInfo.path;
                }
            } while (!isCancelled() && cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // Sorting is skipped once cancelled, because deliverResult will not pass the result on.
        if (!isCancelled()) {
            sortAlbums();
        }

        return null;
    }

    protected void deliverResult(Void result) {
        if (isCancelled()) {
            return;
        }

        // The callback receives this task's own lists.
        callback.onLoaded(pictures, albums);
    }

    /**
     * Sorts the pictures newest first. Albums keep the order their buckets were first met, except
     * that the camera album is moved to the front.
     */
    private void sortAlbums() {
        Collections.sort(pictures, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return comparePictures((PictureInfo) lhs, (PictureInfo) rhs);
            }

            public int comparePictures(PictureInfo lhs, PictureInfo rhs) {
                // A newer dateAdded sorts first: comparing 200 with 100 returns -1, which places
                // the 200 entry ahead.
                if (lhs.dateAdded == rhs.dateAdded) {
                    return 0;
                }
                return lhs.dateAdded < rhs.dateAdded ? 1 : -1;
            }
        });

        // move the camera album to the first position
        for (AlbumInfo album : albums) {
            // The loop breaks right after moving the album, so the list is not iterated again
            // after it changes; only the first match moves.
            if (album.isCameraAlbum()) {
                albums.remove(album);
                albums.add(0, album);
                break;
            }
        }
    }

    public interface LoadCallback {
        void onLoaded(ArrayList<PictureInfo> pictures, ArrayList<AlbumInfo> albums);
    }

    public static class AlbumInfo {
        int bucketId;
        String bucketName;
        int count;
        int coverId;
        String coverPath;

        /**
         * Requires the bucket name Camera and a cover path under /DCIM/Camera/. Because the cover
         * is the last picture read, this tests that file's path.
         */
        boolean isCameraAlbum() {
            return bucketName != null && coverPath != null
                    && bucketName.equals("Camera")
                    && coverPath.contains("/DCIM/Camera/");
        }
    }

    /**
     * Serializable so that lists of it can be passed as Intent extras, as ShowBigPictureActivity
     * does with the selected set.
     */
    public static class PictureInfo implements Serializable {
        int id;
        int bucketId;
        String path;
        private long dateAdded;
        private final boolean selectable;

        private String mimeType;

        /**
         * Path-only constructors build entries outside the media scan; id, dateAdded, bucketId and
         * mimeType keep their default values.
         */
        public PictureInfo(String path) {
            this.path = path;
            this.selectable = true;
        }

        public PictureInfo(String path, boolean selectable) {
            this.path = path;
            this.selectable = selectable;
        }

        public PictureInfo() {
            this.selectable = true;
        }

        public String getPath() {
            return path;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
