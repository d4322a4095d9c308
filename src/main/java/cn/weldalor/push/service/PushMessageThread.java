/*
 * Keeps one long-lived push connection on a background thread. Each loop pass fetches a route over
 * HTTP when none is cached, opens a plain or TLS socket to the routed host and sends a SYN packet.
 * It then reads frames made of a length varint, a payload and a zero byte until the stream ends or
 * the socket is closed. Received packets update the shared fields: SYNACK marks the handshake
 * done, REROUTE drops the cached route, and HEART and business packets reset the backoff. Other
 * callers steer the thread through requestReconnect, disconnect, shutdown and checkHeartbeat,
 * which act on the same state, route and socket.
 */
package cn.weldalor.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

import proto.push.PushPacket;
import cn.weldalor.push.client.PushClient;

class PushMessageThread extends Thread {

    /**
     * Values held in state. The loop only connects while state is STATE_ALIVE, and it starts as
     * STATE_DEAD, so nothing connects until requestReconnect is called.
     */
    private static final int STATE_ALIVE = 1;
    private static final int STATE_DEAD = 2;

    Context context;
    AlarmManager alarmManager;
    PendingIntent heartbeatIntent;
    // 消息接收
    InputStream inputStream;
    // 消息发送
    OutputStream outputStream;
    // 套接字
    Socket socket;
    /**
     * Trailer byte written after every outgoing packet; readData closes the connection when an
     * incoming frame does not end with zero.
     */
    static final byte[] ZERO_BYTE_ARRAY = new byte[]{0};
    /**
     * Set by a SYNACK packet and cleared after each connection ends. If a connection ends before
     * it was set, run drops the cached route.
     */
    boolean handshakeDone;
    /**
     * Directory of empty files named by received message id; an existing file means that business
     * message was already broadcast.
     */
    File msgIdDir;
    final AtomicInteger state = new AtomicInteger(STATE_DEAD);
    /**
     * Cached route; null makes the next loop pass do an HTTP lookup. It is written by run and
     * handlePacket and read by checkHeartbeat.
     */
    PushRoute route = null;
    /**
     * Exponent of the reconnect backoff. It grows on every loop pass and is reset to zero by
     * heartbeats, business packets and requestReconnect.
     */
    private int retryCount;
    private boolean stopped;
    String clientId;

    /**
     * Both are elapsedRealtime values. lastSendTime is set only when checkHeartbeat sends a
     * heartbeat, and lastRecvTime is set whenever a received packet parses.
     */
    private long lastSendTime;
    private long lastRecvTime;

    /**
     * Gets the alarm manager, builds the broadcast PendingIntent used for heartbeat alarms and
     * creates the message id directory if absent. FLAG_UPDATE_CURRENT reuses one matching intent
     * across constructions. The thread is not started here.
     */
    public PushMessageThread(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        heartbeatIntent = PendingIntent.getBroadcast(context, 1,
                new Intent("cn.xc_common.push.heartbeat"), PendingIntent.FLAG_UPDATE_CURRENT);
        msgIdDir = new File(context.getFilesDir(), "msg_id");
        if (!msgIdDir.exists()) {
            msgIdDir.mkdir();
        }
    }

    /**
     * MD5 hex of a fixed salt prefix plus the id, so a hand-edited install id file fails the check
     * in loadOrCreateInstallId.
     */
    private String signInstallId(String installId) {
        return PushUtils.md5Hex("INSTALL_ID_SALT" + installId);
    }

    /**
     * Reads the per-app JSON file holding the signature under "0" and the id under "1". A missing
     * file, a bad signature or an empty id leads to a newly generated device id, which is saved
     * only when non-empty. A valid id is written back on every call, and the result may be empty
     * if generation yields nothing.
     */
    private String loadOrCreateInstallId() throws JSONException {
        String installId = null;
        File file = new File(PushStorage.baseDir + PushClient.appId + ".install_id");
        JSONObject jsonObject = PushUtils.readJsonFile(file);
        if (null != jsonObject) {
            String sign = jsonObject.optString("0");
            installId = jsonObject.optString("1");
            if (sign.equals(signInstallId(installId))) {
                PushLog.log("MessageThread get install id " + installId + " from disk");
            } else {
                PushLog.log("MessageThread get invalid install id " + installId + " from disk");
                installId = null;
            }
        }
        if (TextUtils.isEmpty(installId)) {
            installId = PushUtils.generateDeviceId(context);

            if (!TextUtils.isEmpty(installId)) {
                PushLog.log("MessageThread get install id " + installId + " from create");
                saveInstallId(installId, file);
            }
        } else {
            saveInstallId(installId, file);
        }
        return installId;
    }

    /**
     * Uses the same "0"/"1" layout that loadOrCreateInstallId reads back.
     */
    private void saveInstallId(String installId, File file) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("0", signInstallId(installId));
        jsonObject.put("1", installId);

        PushUtils.writeJsonFile(jsonObject, file);
    }

    /**
     * Returns an unconnected socket so run can apply its own connect timeout.
     */
    private Socket createSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        PushLog.log("useTLS: " + route.useTls());
        if (route.useTls()) {
            return createTlsSocket();
        } else {
            return new Socket();
        }
    }

    /**
     * The socket is unconnected. Its handshake runs after connect in run, when the hostname check
     * asks for the session.
     */
    private Socket createTlsSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // default trust managers validate the server certificate chain
        sc.init(null, null, null);
        return sc.getSocketFactory().createSocket();
    }

    /**
     * Drains the stream into memory in 1 KB chunks. On an IOException it returns the bytes
     * gathered so far instead of throwing.
     */
    public static byte[] readAll(InputStream input) {
        byte[] buffer = new byte[1024];
        org.apache.commons.io.output.ByteArrayOutputStream output = new org.apache.commons.io.output.ByteArrayOutputStream(1024);
        try {
            int n;
            while ((n = input.read(buffer)) != -1)
                output.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }


    /**
     * Frames a packet as length varint, payload and one zero byte; a 5-byte packet with a one-byte
     * length prefix becomes 7 bytes. Synchronized so acks from the reader and heartbeats from
     * other threads do not interleave frames. On a write failure it closes the socket, which makes
     * the blocking read in readData throw.
     */
    public synchronized boolean sendPacket(PushPacket packet) {
        PushLog.log("MessageThread talk=%s", packet);

        try {
            byte[] packetBytes = packet.toBytes();
            byte[] length = PushUtils.encodeVarint(packetBytes.length);
            byte[] data = PushUtils.concatBytes(length, packetBytes);
            data = PushUtils.concatBytes(data, ZERO_BYTE_ARRAY);
            outputStream.write(data);
            outputStream.flush();
            PushLog.log("MessageThread.write,dataLength=%d,all=%s,allString=%s", packetBytes.length, Arrays.toString(data), new String(data, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            PushUtils.closeSocket(socket);
            return false;
        }
        return true;
    }

    /**
     * Each pass backs off, cancels the old alarm, resolves the route, connects, sends SYN, arms
     * the alarm and blocks in readData. When the connection ends it broadcasts the broken action.
     * Only shutdown ends the loop.
     */
    @Override
    public void run() {
        while (!stopped) {
            if (retryCount > 0) {
                // Waits 2^retryCount seconds, capped at 120 s: 1 gives 2 s, 5 gives 32 s, 7 and
                // above give 120 s. requestReconnect interrupts this sleep.
                long delay = (long) Math.min(120000.0, Math.pow(2, retryCount) * 1000.0);
                PushLog.log("MessageThread sleep begin:%s", delay);
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                    PushLog.log("MessageThread sleep interrupted");
                }
            }
            // Counted before the attempt, so any failed pass lengthens the next wait.
            retryCount++;

            // While inactive, the loop keeps cycling through backoff sleeps at the cap until
            // requestReconnect sets the state alive.
            if (!isActive()) {
                PushLog.log("MessageThread do not need push, continue");
                continue;
            }

            try {
                // Removes the previous connection's alarm so none fires before the new handshake.
                alarmManager.cancel(heartbeatIntent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            try {
                if (route == null) {
                    PushLog.log("MessageThread begin get route");
                    // The response body must be JSON that PushRoute accepts, or the exception ends
                    // this pass.
                    String url = PushClient.serverUrl + "?";
                    url += "installid=" + loadOrCreateInstallId();
                    url += "&tls=true";
                    url += "&bare=true";
                    url += "&app=" + PushClient.appId;
                    url += "&ts=" + System.currentTimeMillis();
                    PushLog.log("route url: " + url);
                    route = new PushRoute(PushUtils.sendHttpRequest(context, url));
                }
                PushLog.log("MessageThread route:%s", route);

                // A socket left from the previous pass is closed before the field is replaced.
                if (socket != null && socket.isConnected()) {
                    PushLog.log("MessageThread origin mSocket connected,force close");
                    PushUtils.closeSocket(socket);
                }
                socket = createSocket();
                // Read timeout is twice the heartbeat interval, so a 60 s route gives 120 s; a
                // read blocking that long throws and ends the pass.
                socket.setSoTimeout((int) route.heartbeatIntervalMs * 2);

                try {
                    // A connect or hostname failure drops the route and restarts the loop without
                    // the broken broadcast. The connect wait is bounded at 20 s.
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(route.hostIp, route.hostPort);
                    int timeout = 20000;
                    socket.connect(inetSocketAddress, timeout);
                    // a TLS server must hold a certificate for the routed address
                    if (socket instanceof SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(route.hostIp, ((SSLSocket) socket).getSession())) {
                        throw new SSLPeerUnverifiedException(route.hostIp);
                    }
                } catch (Exception e) {
                    PushLog.log("MessageThread.run e=%s", e.toString());
                    route = null;
                    continue;
                }

                // Kept in fields so sendPacket can write from other threads while readData reads.
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // The server answers the SYN with SYNACK, which handlePacket turns into
                // handshakeDone and the client id broadcast.
                sendPacket(PushPacket.newBuilder().setType(PushPacket.PacketType.SYN).setNetwork(PushUtils.getNetworkTypeInfo(context)).setInstallId(loadOrCreateInstallId()).setAppId(PushClient.appId).setAppVersion(PushClient.appVersion).setPlatform("android").build());

                // The alarm repeats every half heartbeat interval, for example every 30 s on a 60
                // s route. RTC_WAKEUP wakes the device for it.
                long heartinterval = (long) (route.heartbeatIntervalMs * 0.5);

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + heartinterval, heartinterval, heartbeatIntent);

                // Blocks here for the life of the connection.
                readData();
            } catch (Exception e) {
                //jump to the next while circle
                PushLog.log("MessageThread send begin. Exception at PushHandler(START) ");
                PushLog.log(e);
            }

            // Without a SYNACK on this connection, the next pass fetches a new route.
            if (!handshakeDone) {
                route = null;
            }

            // Reset so the next connection starts unconfirmed before the broken-connection
            // broadcast goes out.
            handshakeDone = false;
            try {
                PushClient.application.sendBroadcast(new Intent(PushClient.getBrokenAction()).putExtra("aid", PushClient.nextTimestamp()), PushClient.getBroadcastPermission());
                PushLog.log("MessageThread end read data");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends socket bytes to data and peels off complete frames. A partial frame waits for more
     * input, and a frame whose last byte is not zero closes the socket and returns. The method
     * ends on EOF, a read timeout or error, or when the state leaves STATE_ALIVE, closing the
     * socket on normal exit.
     */
    void readData() throws IOException {
        byte[] data = new byte[]{};
        byte[] buffer = new byte[1024];

        while (isActive()) {

            PushLog.log("MessageThread.readData.socket=%s,localServer:%s:%d,remoteServer=%s", socket, socket.getLocalAddress(), socket.getLocalPort(), socket.getRemoteSocketAddress());

            PushLog.log("MessageThread.readData.socket Local Address:%s", PushUtils.getLocalIpv4Address());

            int count = inputStream.read(buffer);

            PushLog.log("MessageThread.readData read:%s", count);

            if (count < 0) {
                PushLog.log("MessageThread.readData very break,count < 0");
                break;
            }
            // Appends only the bytes actually read, keeping any partial frame from earlier reads
            // in front.
            data = PushUtils.concatBytesWithLength(data, buffer, count);

            PushLog.log("ClientPush.readData Util.byteMerger,data.length=%d,data=%s,buffer.length=%d", data.length, data.toString(), buffer.length);

            while (data.length > 0) {
                Pair<Long, Integer> varint = PushUtils.decodeVarint(data);
                // A negative decoded length stops parsing until more bytes arrive.
                if (varint.first < 0) {
                    PushLog.log("MessageThread.readData break,varInt.first");
                    break;
                }
                // A 200-byte payload with a 2-byte varint needs 200 + 2 + 1 = 203 buffered bytes;
                // with fewer, parsing waits.
                int totalLength = varint.first.intValue() + varint.second + 1;// length varint + payload length + 1
                if (data.length < totalLength) {
                    PushLog.log("MessageThread.readData break,data.length=%d,totalLength=%d", data.length, totalLength);
                    break;
                }

                if (data[totalLength - 1] != 0) {
                    PushLog.log("MessageThread.readData very break,data[%d - 1]=%d,data=%s", totalLength, data[totalLength - 1], data.toString());
                    PushUtils.closeSocket(socket);
                    return;
                }

                // The payload runs from the end of the varint up to but excluding the zero
                // trailer. A null parse result is skipped, but its bytes are still consumed below.
                PushPacket packet = PushPacket.parse(java.util.Arrays.copyOfRange(data, varint.second, (int) (varint.second + varint.first)));

                PushLog.log("MessageThread.readData talk=%s", packet);

                if (packet != null) {
                    lastRecvTime = SystemClock.elapsedRealtime();
                    try {
                        // Handler errors are logged and swallowed so one bad packet does not end
                        // the read loop.
                        handlePacket(packet);
                    } catch (Throwable throwable) {
                        PushLog.log("MessageThread.readData throwable=%s", throwable.toString());
                        throwable.printStackTrace();
                    }
                }

                // Drops the consumed frame, leaving later bytes for the next inner iteration.
                data = java.util.Arrays.copyOfRange(data, totalLength, data.length);
                PushLog.log("MessageThread.readData Arrays.copyOfRange end,totalLength=%d,data.length=%d,data=%s", totalLength, data.length, data);
            }
        }
        PushUtils.closeSocket(socket);
    }

    /**
     * ERR and REROUTE close the socket, which ends readData; REROUTE also clears the route so a
     * new one is fetched. Other packet types are ignored.
     */
    void handlePacket(PushPacket packet) throws IOException {
        switch (packet.getType()) {
            case SYNACK:
                handshakeDone = true;
                clientId = packet.getClientId();
                PushLog.log("MessageThread clientId:" + clientId);
                Log.i("push", "clientID: " + clientId);
                PushClient.application.sendBroadcast(new Intent(PushClient.getClientIdAction()).putExtra("aid", PushClient.nextTimestamp()).putExtra("client_id", clientId), PushClient.getBroadcastPermission());
                break;
            case ERR:
                PushLog.log("MessageThread send begin. GOT ERROR,talk=%s", packet.toString());
                PushUtils.closeSocket(socket);
                break;
            case REROUTE:
                route = null;
                PushLog.log("MessageThread send begin. GOT RE_ROUTE");
                PushUtils.closeSocket(socket);
                break;
            case HEART:
                retryCount = 0;
                broadcastHeartbeat();
                break;
            // Each business packet is acked before the duplicate check, so a repeated message id
            // is acked again but not broadcast again.
            case BUSSINESS:
                retryCount = 0; // connected
                long msgId = packet.getMsgId();
                PushPacket ack = PushPacket.newBuilder().setType(PushPacket.PacketType.ACK).setMsgId(msgId).setDt(packet.getDt()).build();
                sendPacket(ack);

                File file = new File(msgIdDir, Long.toString(msgId));
                if (!file.exists()) {
                    byte[] data = packet.getPayload().getBytes();
                    byte[] jsonBytes;
                    // Compress type 1 marks a gzip payload; any other value passes the bytes
                    // through unchanged.
                    if (packet.getCompressType() == 1) {
                        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
                        jsonBytes = readAll(gzip);
                    } else {
                        jsonBytes = data;
                    }
                    PushClient.application.sendBroadcast(new Intent(PushClient.getPushAction())
                            .putExtra("aid", PushClient.nextTimestamp())
                            .putExtra("data", jsonBytes)
                            .putExtra("dt", packet.getDt())
                            .putExtra("msg_id", packet.getMsgId()), PushClient.getBroadcastPermission());

                    // The marker file is created after the broadcast, so if creation fails the
                    // same id can be delivered again. deleteOldFiles then prunes the directory
                    // with a limit of 50.
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        file.createNewFile();
                    } catch (IOException ignored) {
                    }
                    PushUtils.deleteOldFiles(msgIdDir, 50);
                }
        }
    }

    private void broadcastHeartbeat() {
        PushClient.application.sendBroadcast(new Intent(PushClient.getHeartbeatAction())
                .putExtra("aid", PushClient.nextTimestamp()), PushClient.getBroadcastPermission());
    }

    /**
     * Closes the socket if a heartbeat was sent and nothing has arrived for more than 60 s since.
     * Otherwise, once the handshake is done, it sends a heartbeat when forced or when 60% of the
     * interval has passed since the last one.
     */
    public void checkHeartbeat(boolean force) {
        // 判断socket是否正常，避免socket假死
        long realtime = SystemClock.elapsedRealtime();
        PushLog.log("MessageThread.checkHeartbeat, sendRealtime: " + lastSendTime + ", recvRealtime: " + lastRecvTime + ", curRealtime: " + realtime);
        if (lastSendTime > lastRecvTime) {
            long time = realtime - lastSendTime;
            if (time > 60000L) {
                PushLog.log("MessageThread.checkHeartbeat, time=%d, kHeartbeatRespTimeout=%d",
                        time, 60000L);
                PushUtils.closeSocket(socket);
                return;
            }
        }

        // 判断连接是否已经建立
        PushRoute currentRoute = route;
        // Reads route once into a local, since the reader thread may set the field to null
        // meanwhile.
        if (!handshakeDone || currentRoute == null) {
            return;
        }

        // On a 60 s route, a heartbeat goes out 36 s or more after the previous one.
        if (force || lastSendTime + (currentRoute.heartbeatIntervalMs * 0.6) <= realtime) {
            PushLog.log("MessageThread.checkHeartbeat, send heartbeat");
            lastSendTime = realtime;
            sendHeartbeat();
        }
    }

    /**
     * Socket writes are not allowed on Android's main thread, so a main-thread caller sends from a
     * pooled AsyncTask. Other threads send directly.
     */
    private void sendHeartbeat() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new CompatAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    sendPacket(PushPacket.newBuilder().setType(PushPacket.PacketType.HEART).build());
                    return null;
                }
            }.executeCompat();
        } else {
            sendPacket(PushPacket.newBuilder().setType(PushPacket.PacketType.HEART).build());
        }
    }

    /**
     * Clears the backoff and interrupts the thread so a pending sleep ends at once.
     */
    public void requestReconnect() {
        retryCount = 0;
        state.set(STATE_ALIVE);
        interrupt();
    }

    /**
     * Closing the socket unblocks readData. The loop then keeps backing off until
     * requestReconnect.
     */
    public void disconnect() {
        state.set(STATE_DEAD);
        PushUtils.closeSocket(socket);
    }

    /**
     * The loop checks stopped only at the start of each pass, so it exits after the current one.
     */
    public void shutdown() {
        stopped = true;
        disconnect();
    }

    public boolean isActive() {
        return state.get() == STATE_ALIVE;
    }
}
