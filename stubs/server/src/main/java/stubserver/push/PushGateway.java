/*
 * Stand-in for the push gateway (stubs/server), whose real server can't be had: the TCP side of
 * the push connection that cn.weldalor.push.service.PushMessageThread and PushRoute speak, on
 * 127.0.0.1, plain socket (the route it gives says connect=bare). The route JSON is served over
 * HTTP by stubserver.Server at Server.PUSH_ROUTE_PATH; /push/bind and /push/unbind call bind and
 * unbind, and the IM send paths call deliver.
 *
 * Frames, both ways: varint(length) + proto.push.PushPacket bytes + 0x00.
 *   SYN{installId}      -> SYNACK{clientId} (the client id is fixed per install), then every
 *                          message the client has not acknowledged yet, again
 *   HEART               -> HEART
 *   BUSSINESS{msgId, dt=2, payload}, sent by deliver; the client answers ACK{msgId}
 *   a frame that does not parse, does not end in 0x00, or comes before SYN -> ERR, then close
 *   stop()              -> REROUTE to every client, then close
 */
package stubserver.push;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import proto.push.PushPacket;

public final class PushGateway {
    private static final Logger LOG = Logger.getLogger("stubserver.push");
    /** Heartbeat interval handed out in the route, seconds. */
    static final int HEART_SECONDS = 30;
    /** Data type of a message whose payload is JSON text (PushReceiver reads dt 2). */
    static final int DT_JSON = 2;

    private final int requestedPort;
    private ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** client id -> uid */
    private final Map<String, Long> bindings = new ConcurrentHashMap<>();
    /** client id -> its live connection */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /** client id -> messages sent but not acknowledged, by msg id, in order */
    private final Map<String, Map<Long, PushPacket>> unacked = new ConcurrentHashMap<>();
    private final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis());

    public PushGateway(int tcpPort) {
        this.requestedPort = tcpPort;
    }

    public synchronized void start() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        } catch (IOException e) {
            throw new IllegalStateException("push gateway cannot listen on port " + requestedPort, e);
        }
        final ServerSocket listening = serverSocket;
        executor.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    if (!listening.isClosed()) {
                        LOG.warning("accept: " + e);
                    }
                }
            }
        });
        LOG.info("push gateway on 127.0.0.1:" + port());
    }

    public synchronized void stop() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.send(PushPacket.newBuilder().setType(PushPacket.PacketType.REROUTE).build());
            connection.close();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The route the app's PushMessageThread reads: heart (s), ip, port, connect. */
    public String routeJson() {
        try {
            return new JSONObject()
                    .put("heart", String.valueOf(HEART_SECONDS))
                    .put("ip", "127.0.0.1")
                    .put("port", String.valueOf(port()))
                    .put("connect", "bare")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void bind(String clientId, long uid) {
        bindings.put(clientId, uid);
    }

    public void unbind(String clientId) {
        bindings.remove(clientId);
    }

    /**
     * Sends payloadJson to every client bound to uid. A client that is not connected gets it when
     * it next connects.
     *
     * @return whether it went out on at least one live connection
     */
    public boolean deliver(long uid, String payloadJson) {
        PushPacket packet = PushPacket.newBuilder()
                .setType(PushPacket.PacketType.BUSSINESS)
                .setMsgId(nextMsgId.incrementAndGet())
                .setDt(DT_JSON)
                .setPayload(payloadJson.getBytes(StandardCharsets.UTF_8))
                .build();
        boolean sent = false;
        for (Map.Entry<String, Long> binding : bindings.entrySet()) {
            if (binding.getValue() != uid) {
                continue;
            }
            String clientId = binding.getKey();
            Map<Long, PushPacket> pending = unacked.computeIfAbsent(clientId, k -> new LinkedHashMap<>());
            synchronized (pending) {
                pending.put(packet.getMsgId(), packet);
            }
            Connection connection = connections.get(clientId);
            if (connection != null && connection.send(packet)) {
                sent = true;
            }
        }
        return sent;
    }

    /** Closes every client socket at once, as a broken network would (the clients reconnect). */
    public void dropConnections() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    private void serve(Socket socket) {
        Connection connection = new Connection(socket);
        String clientId = null;
        try {
            // Nothing from the client for three heartbeat intervals: it is gone.
            socket.setSoTimeout(HEART_SECONDS * 3 * 1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                PushPacket packet = readFrame(in);
                if (packet == null) {
                    connection.send(PushPacket.newBuilder().setType(PushPacket.PacketType.ERR).build());
                    break;
                }
                PushPacket.PacketType type = packet.getType();
                if (type == PushPacket.PacketType.SYN && !packet.getInstallId().isEmpty()) {
                    clientId = "c" + packet.getInstallId();
                    Connection previous = connections.put(clientId, connection);
                    if (previous != null && previous != connection) {
                        previous.close();
                    }
                    connection.send(PushPacket.newBuilder()
                            .setType(PushPacket.PacketType.SYNACK).setClientId(clientId).build());
                    for (PushPacket pending : pendingFor(clientId)) {
                        connection.send(pending);
                    }
                } else if (clientId == null) {
                    connection.send(PushPacket.newBuilder().setType(PushPacket.PacketType.ERR).build());
                    break;
                } else if (type == PushPacket.PacketType.HEART) {
                    connection.send(PushPacket.newBuilder().setType(PushPacket.PacketType.HEART).build());
                } else if (type == PushPacket.PacketType.ACK) {
                    Map<Long, PushPacket> pending = unacked.get(clientId);
                    if (pending != null) {
                        synchronized (pending) {
                            pending.remove(packet.getMsgId());
                        }
                    }
                } else {
                    connection.send(PushPacket.newBuilder().setType(PushPacket.PacketType.ERR).build());
                    break;
                }
            }
        } catch (EOFException | SocketException e) {
            // the client went away, or the socket was closed here
        } catch (IOException e) {
            LOG.info("push connection " + clientId + ": " + e);
        } finally {
            if (clientId != null) {
                connections.remove(clientId, connection);
            }
            connection.close();
        }
    }

    private List<PushPacket> pendingFor(String clientId) {
        Map<Long, PushPacket> pending = unacked.get(clientId);
        if (pending == null) {
            return new ArrayList<>();
        }
        synchronized (pending) {
            return new ArrayList<>(pending.values());
        }
    }

    /** @return the packet, or null when the frame is not valid */
    private static PushPacket readFrame(DataInputStream in) throws IOException {
        long length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            length |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            if (shift > 28) {
                return null;
            }
        }
        if (length > 1 << 20) {
            return null;
        }
        byte[] body = new byte[(int) length];
        in.readFully(body);
        if (in.readUnsignedByte() != 0) {
            return null;
        }
        return PushPacket.parse(body);
    }

    private static final class Connection {
        private final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized boolean send(PushPacket packet) {
            byte[] body = packet.toBytes();
            try {
                OutputStream out = socket.getOutputStream();
                long length = body.length;
                while (length >= 0x80) {
                    out.write((int) ((length & 0x7f) | 0x80));
                    length >>>= 7;
                }
                out.write((int) length);
                out.write(body);
                out.write(0);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
