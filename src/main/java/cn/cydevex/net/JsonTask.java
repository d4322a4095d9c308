package cn.cydevex.net;

import org.json.JSONObject;

/**
 * A signed JSON post (NetworkClient.post: common params added, "sign" and "v" in the query). A null
 * client means the shared NetworkClient.
 */
public class JsonTask extends HttpTask {

    public JsonTask(String url, NetworkClient client, JSONObject body, OnTaskFinishListener listener) {
        super(url, client, body, listener);
    }

    @Override
    protected void execute() {
        result = httpEngine.post(url, body);
    }
}
