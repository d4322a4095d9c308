/*
 * Parses the route server's JSON answer into host, port, heartbeat interval and connect mode;
 * PushMessageThread reads the fields directly.
 */
package cn.weldalor.push.service;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class PushRoute {

    public long heartbeatIntervalMs;
    public String hostIp;
    public int hostPort;
    private String connectMode;
    public String originData;


    /**
     * Throws if "heart", "ip" or "port" is missing or a number field is not a decimal integer. A
     * missing "connect" becomes empty, which selects TLS. For example, heart "60" gives 60000 ms.
     */
    public PushRoute(String str) throws JSONException {
        originData = str;
        JSONObject json = new JSONObject(str);
        int heartbeatInterval = Integer.parseInt(json.getString("heart"));
        // 转换心跳间隔单位，原来是秒（s），现在要换成毫秒（ms）
        this.heartbeatIntervalMs = TimeUnit.SECONDS.toMillis(heartbeatInterval);
        this.hostIp = json.getString("ip");
        this.hostPort = Integer.parseInt(json.getString("port"));
        this.connectMode = json.optString("connect");
    }

    @Override
    public String toString() {
        return "Route{" +
                "mHeartbeatInterval=" + heartbeatIntervalMs +
                ", mHostIp='" + hostIp + '\'' +
                ", mHostPort=" + hostPort +
                ", mOriginData='" + originData + '\'' +
                ", mConnect='" + connectMode + '\'' +
                '}';
    }

    /**
     * Only the exact value "bare" turns TLS off.
     */
    public boolean useTls() {
        return !"bare".equals(connectMode);
    }
}
