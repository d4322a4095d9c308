package cn.cydevex.net;

import java.util.Collection;

import org.json.JSONObject;

/**
 * Uploads files as a multipart form (NetworkClient.postFiles): one part per file, then the JSON
 * body with the common params as the "json" field.
 */
public class MultipartTask extends HttpTask {
    private final Collection<NetworkClient.FormFile> files;

    public MultipartTask(String url, NetworkClient client, Collection<NetworkClient.FormFile> files,
                         JSONObject body, OnTaskFinishListener listener) {
        super(url, client, body, listener);
        this.files = files;
    }

    @Override
    protected void execute() {
        result = httpEngine.postFiles(url, files, body);
    }
}
