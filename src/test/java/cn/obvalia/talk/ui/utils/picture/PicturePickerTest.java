/*
 * Tests the local picture picker under Robolectric with a ContentProvider registered under
 * MediaStore's authority, which answers image queries from a static list of files copied into the
 * app cache. The test fills that list and opens the picker from a host activity. It then waits for
 * the grid to show the fixed cells plus both pictures, taps one to open the big-picture viewer,
 * and sends it. Finally it checks the result intent the picker leaves behind.
 */
package cn.obvalia.talk.ui.utils.picture;

import static cn.obvalia.talk.ui.Screens.tap;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.obvalia.talk.ui.Screens;

import com.alvevel.reading.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picture picker over the phone's gallery, and the big-picture viewer it opens. */
@RunWith(RobolectricTestRunner.class)
public class PicturePickerTest {

    @Rule
    public final Screens screens = new Screens();

    /** The device's part: MediaStore's image table over a few files, the last one the newest. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can fill the list before the provider is set up; the test clears it
         * first so that no earlier entries remain.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // There is nothing to set up, because the rows are built on each query.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the external images URI is answered; any other URI gets null.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            // The cursor's columns are exactly the caller's projection, so each row is filled
            // column by column in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids start at 1 and follow list order.
                        case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
                        case MediaStore.MediaColumns.DATA: row[c] = pictures.get(i).getPath(); break;
                        // DATE_ADDED grows with the index, so the last file added is the newest:
                        // with two files, index 0 gets 1000 and index 1 gets 1001.
                        case MediaStore.MediaColumns.DATE_ADDED: row[c] = 1000 + i; break;
                        // Every picture sits in the same bucket.
                        case MediaStore.Images.ImageColumns.BUCKET_ID: row[c] = 1; break;
                        case MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME: row[c] = "Camera"; break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[c] = "image/jpeg"; break;
                        // Any column not named here is left null.
                        default: row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Copies a seed image from the server's data folder into a camera folder in the app cache;
     * mkdirs creates that folder when it does not yet exist.
     */
    private static File photo(String seedFile) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera/" + seedFile);
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/res/" + seedFile).toPath(), file.toPath());
        return file;
    }

    @Test
    public void aPictureTappedInThePickerOpensBigAndIsSentBack() throws Exception {
        Gallery.pictures.clear();
        Gallery.pictures.add(photo("b1p1.jpg"));
        Gallery.pictures.add(photo("b2p2.jpg"));
        // The provider is registered after the list is filled, and it reads the list again on
        // every query.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Activity profile = screens.host();
        PictureSelectOption option = new PictureSelectOption();
        option.maxCount = 1;
        SelectLocalPicturesActivity.launch(profile, option, 1000);
        SelectLocalPicturesActivity picker = screens.follow(profile, SelectLocalPicturesActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.viewPictures);
        // the camera and white-board cells first, then the pictures, newest first
        waitFor(() -> grid.getChildCount() == 4);

        // Index 2 is the first picture cell, which newest-first ordering gives to b2p2.jpg, the
        // second list entry.
        tap(grid.getChildAt(2));
        ShowBigPictureActivity viewer = screens.follow(picker, ShowBigPictureActivity.class);
        // The viewer opens with the tapped picture already checked.
        assertTrue(((CheckBox) viewer.findViewById(R.id.checkBox)).isChecked());
        tap(viewer.findViewById(R.id.bnSend));
        // After Send, backing out of the viewer must leave the picker finishing with its result
        // set.
        screens.back(viewer);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked PictureInfo list comes back under "pics", the same extra AccountScreensTest
        // sets by hand.
        ArrayList<?> picked = (ArrayList<?>) shadowOf(picker).getResultIntent().getSerializableExtra("pics");
        assertEquals(1, picked.size());
        // The single picture is list entry 1, the newest, which confirms that grid index 2 maps to
        // it.
        assertEquals(Gallery.pictures.get(1).getPath(), ((LocalPictureLoader.PictureInfo) picked.get(0)).getPath());
    }
}
