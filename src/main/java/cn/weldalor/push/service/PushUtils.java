/*
 * Static helpers shared by the push service for byte framing, small JSON files on disk, device
 * identity and network state. Failures in the file and network lookups are logged through PushLog
 * and turned into null or false results, while sendHttpRequest lets IOException reach the caller.
 */
package cn.weldalor.push.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务的工具方法
 */
class PushUtils {

    /**
     * 无符号 varint 编码（每字节低 7 位，高位表示后面还有字节）
     */
    static byte[] encodeVarint(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        // Masking to an unsigned long makes a negative int encode as its 32-bit unsigned value in
        // 5 bytes; e.g. 300 gives 0xAC 0x02.
        long v = value & 0xffffffffL;
        while (v >= 0x80) {
            out.write((int) ((v & 0x7f) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
        return out.toByteArray();
    }

    /**
     * 从 data 开头解码 varint
     *
     * @return first 为数值，second 为所占字节数；数据不完整时 first 为 -1
     */
    static Pair<Long, Integer> decodeVarint(byte[] data) {
        long value = 0;
        // Reads at most 10 bytes, and a byte without the high bit ends the number; 0xAC 0x02
        // decodes to 300 with 2 bytes used. An empty array, or bytes that all carry the high bit,
        // return (-1, 0), the incomplete case.
        for (int i = 0; i < data.length && i < 10; i++) {
            value |= (long) (data[i] & 0x7f) << (7 * i);
            if ((data[i] & 0x80) == 0) {
                return new Pair<>(value, i + 1);
            }
        }
        return new Pair<>(-1L, 0);
    }

    static byte[] concatBytes(byte[] first, byte[] second) {
        return concatBytesWithLength(first, second, second.length);
    }

    /**
     * first 后接上 second 的前 length 个字节
     */
    static byte[] concatBytesWithLength(byte[] first, byte[] second, int length) {
        // copyOf pads with zeros up to the combined size, which arraycopy then fills; a length
        // larger than second.length throws.
        byte[] result = Arrays.copyOf(first, first.length + length);
        System.arraycopy(second, 0, result, first.length, length);
        return result;
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so these failures are not
            // expected and surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 文件中的 json，文件不存在或内容无效时为 null
     */
    static JSONObject readJsonFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The whole file is read into memory and decoded as UTF-8, matching writeJsonFile.
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            PushLog.log(e);
            return null;
        }
    }

    static boolean writeJsonFile(JSONObject json, File file) {
        try {
            // FileOutputStream replaces any existing contents of the file.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            PushLog.log(e);
            return false;
        }
    }

    /**
     * 生成安装标识：有 ANDROID_ID 时用它，否则随机生成
     */
    static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            // Hashing gives a 32-character hex id; without ANDROID_ID a random UUID without
            // dashes, also 32 hex characters, is used, and that one differs on every call.
            return md5Hex(androidId);
        }
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 目录中只保留最新的 keep 个文件
     */
    static void deleteOldFiles(File dir, int keep) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= keep) {
            return;
        }
        // Sorted newest first by modification time, so indexes from keep onward are the oldest;
        // with keep 3 and 5 files the two oldest are deleted, and a null listing does nothing.
        Arrays.sort(files, Collections.reverseOrder(new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        }));
        for (int i = keep; i < files.length; i++) {
            //noinspection ResultOfMethodCallIgnored
            files[i].delete();
        }
    }

    /**
     * GET 请求，返回响应内容
     */
    static String sendHttpRequest(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException, e.g. 304 or 404.
            if (code / 100 != 2) {
                throw new IOException("http " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Disconnecting in finally releases the connection on both success and error paths.
            connection.disconnect();
        }
    }

    /**
     * 当前网络类型，如 "WIFI"、"MOBILE"；无网络时为 "NONE"
     */
    static String getNetworkTypeInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /**
     * 本机第一个非回环的 IPv4 地址，没有时为 null
     */
    static String getLocalIpv4Address() {
        try {
            // Returns the first match in enumeration order; any exception, including a null
            // interface list, is logged and gives null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PushLog.log(e);
        }
        return null;
    }

    static void closeSocket(Socket socket) {
        // A null socket is ignored and a close error only logged, so callers can use this in
        // cleanup without checks.
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            PushLog.log(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
