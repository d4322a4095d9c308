/*
 * Stand-in for the app's backend (stubs/server): one API request as the app sends it.
 * Read from the app's cn.cydevex.net.NetworkClient: JSON posted with ?sign=..&v=1 (the sign is
 * not checked), multipart forms whose "json" field holds the parameters (uploads), and gzip
 * bytes (log reports).
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class Request {
    /** A refusal: the app reads {"ret": code, "msg": text}; -11 makes it refresh the session. */
    static final class ApiError extends RuntimeException {
        final int ret;

        ApiError(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    final String path;
    /** "http://" + the Host the client used, so that URLs handed out reach this server. */
    final String base;
    final String remote;
    final JSONObject body;
    final Map<String, Part> files = new HashMap<>();
    final Store store;

    Request(Store store, String path, String host, String remote, String contentType, byte[] raw)
            throws IOException {
        this.store = store;
        this.path = path;
        this.base = "http://" + host;
        this.remote = remote;
        JSONObject json = new JSONObject();
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (contentType != null && contentType.startsWith("multipart/") && m.find()) {
            for (Map.Entry<String, Part> e : multipart(raw, m.group(1)).entrySet()) {
                if (e.getValue().fileName == null && "json".equals(e.getKey())) {
                    json = parse(e.getValue().bytes);
                } else {
                    files.put(e.getKey(), e.getValue());
                }
            }
        } else {
            json = parse(raw);
        }
        body = json;
    }

    private static JSONObject parse(byte[] raw) throws IOException {
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(-1, "bad json: " + e.getMessage());
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the CRLF (or the closing "--")
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher file = FILE_NAME.matcher(headers);
                String type = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, type,
                        Arrays.copyOfRange(body, headerEnd + blank.length, next - 2)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The signed-in user named by the common parameter "token"; -11 (auth failure) if none. */
    Store.User user() {
        Store.User user = store.byToken(body.optString("token"));
        if (user == null) {
            throw new ApiError(-11, "请重新登录");
        }
        return user;
    }

    String need(String key) {
        String value = body.optString(key);
        if (value.isEmpty()) {
            throw new ApiError(-1, "缺少参数 " + key);
        }
        return value;
    }

    Part file(String field) {
        Part part = files.get(field);
        if (part == null || part.bytes.length == 0) {
            throw new ApiError(-1, "缺少文件 " + field);
        }
        return part;
    }

    /** Builds a JSON object from key, value pairs (org.json's put throws a checked exception). */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
