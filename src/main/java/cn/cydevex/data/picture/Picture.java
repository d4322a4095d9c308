package cn.cydevex.data.picture;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.FileUtils;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.file.StreamFiles;

/**
 * A picture given by a uri: an http(s) url, a file:// uri or a plain local path. A remote
 * picture is downloaded once into the picture cache (cachePath(), named after the url) and read
 * from there afterwards. Get instances from PictureManager, which shares one per type and uri.
 */
public class Picture extends ImageRequest {
    private final PictureManager.Type type;
    private final String uri;
    private final String cacheDir;

    Picture(PictureManager.Type type, String uri, String cacheDir) {
        this.type = type;
        this.uri = uri == null ? "" : uri;
        this.cacheDir = cacheDir;
    }

    public PictureManager.Type getType() {
        return type;
    }

    /** The uri the picture was made from. */
    public String getUrl() {
        return uri;
    }

    @Override
    protected boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The local file given as a path or file:// uri, or null for a remote picture. */
    private String givenPath() {
        if (uri.startsWith("file://")) {
            return Uri.parse(uri).getPath();
        }
        if (uri.startsWith("/")) {
            return uri;
        }
        return null;
    }

    /** Whether the picture is a local file by itself (not a downloaded copy). */
    public boolean hasLocalPath() {
        return givenPath() != null;
    }

    /**
     * Where the downloaded copy of a remote picture is (or will be) kept: the picture cache plus
     * the type and the MD5 of the url. A local picture is its own file.
     */
    public String cachePath() {
        String local = givenPath();
        if (local != null) {
            return local;
        }
        return cacheDir + type.name() + "_" + PhoneUtil.digest(uri);
    }

    @Override
    public String getLocalPath() {
        return TextUtils.isEmpty(uri) ? null : cachePath();
    }

    /** Whether the file is here: a local picture that exists, or a finished download. */
    public boolean isDownloaded() {
        return isLocalFile();
    }

    /** Starts fetching a remote picture in the background; decode also decodes it. */
    public void download(Context context, boolean decode) {
        load(context, decode);
    }

    @Override
    protected int getMaxDecodeSize() {
        return type.maxDecodeSize;
    }

    /** Downloads to a temporary file and renames it into place, so a partial file never shows. */
    @Override
    protected int fetch(Context context) {
        InputStream in = NetworkClient.getInstance(context).openStream(uri);
        if (in == null) {
            return ERROR_IO;
        }
        File target = new File(cachePath());
        File tmp = new File(target.getPath() + ".download");
        try {
            if (!StreamFiles.writeToFile(in, tmp) || !tmp.renameTo(target)) {
                tmp.delete();
                return ERROR_IO;
            }
            return ERROR_NONE;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
