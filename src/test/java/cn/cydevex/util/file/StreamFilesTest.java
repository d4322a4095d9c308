/*
 * Checks that StreamFiles writes JSON objects and arrays to files in PathManager's data directory
 * and reads them back, with each write replacing the file's content. An empty encoding name is
 * used on both sides, and a file written as UTF-8 reads back identically with it. Missing or
 * truncated files come back as null rather than throwing.
 */
package cn.cydevex.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cydevex.util.PathManager;

/** The JSON caches (IM groups, members, notices) are read back with the blank encoding they are written with. */
@RunWith(RobolectricTestRunner.class)
public class StreamFilesTest {

    @Test
    public void jsonCacheRoundTripsAndBadFilesReadAsNull() throws Exception {
        File file = new File(PathManager.getInstance().getDataDir() + "GroupManager.dat");
        // The non-ASCII name checks that characters survive the encode and decode round trip.
        JSONObject groups = new JSONObject().put("name", "三年级二班").put("ids", new JSONArray().put(7L));

        assertTrue(StreamFiles.writeJson(groups, file, ""));
        // The second write replaces the first, so only "newer" is read back.
        assertTrue(StreamFiles.writeJson(new JSONObject().put("name", "newer"), file, ""));
        assertEquals("newer", StreamFiles.readJson(file, "").getString("name"));
        assertTrue(StreamFiles.writeJson(groups, file, "UTF-8"));
        // Written with "UTF-8" but read with the empty name, the text is still identical.
        assertEquals(groups.toString(), StreamFiles.readJson(file, "").toString());

        JSONArray hasMore = new JSONArray().put(new JSONObject().put("id", 1));
        File arrayFile = new File(file.getParent(), "has_more.dat");
        assertTrue(StreamFiles.write(hasMore, arrayFile, ""));
        assertEquals(hasMore.toString(), StreamFiles.read(arrayFile, "").toString());

        assertNull(StreamFiles.readJson(new File(file.getParent(), "missing.dat"), ""));
        // Overwrites the array file with truncated JSON. Both readers must then answer null.
        FileOutputStream out = new FileOutputStream(arrayFile);
        out.write("{\"cut\":".getBytes("UTF-8"));
        out.close();
        assertNull(StreamFiles.read(arrayFile, ""));
        assertNull(StreamFiles.readJson(arrayFile, ""));
    }
}
