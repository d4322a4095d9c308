/*
 * Models one push-connection packet and converts it to and from protobuf wire bytes by hand.
 * Builder fills a fresh instance, and toBytes writes the set fields in field-number order while
 * skipping zero, empty and null values. parse rebuilds an instance starting from those same
 * defaults, so an omitted field reads back as its default. Both directions share the varint
 * helpers, and parse threads its read position through them in a one-element array.
 */
package proto.push;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 推送长连接上的一个包。编码为 protobuf 线格式：每个字段 tag = (字段号 << 3 | 线类型)，
 * 数值字段为 varint（线类型 0），字符串和字节为长度前缀（线类型 2）；默认值不写出。
 * 帧（长度 varint + 包 + 0x00）由 PushMessageThread 负责。
 */
public final class PushPacket {

    /**
     * The numbers 1 to 7 are the values carried in field 1; the enum's order is not used on the
     * wire.
     */
    public enum PacketType {
        SYN(1),
        SYNACK(2),
        ERR(3),
        REROUTE(4),
        HEART(5),
        BUSSINESS(6),
        ACK(7);

        private final int value;

        PacketType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear scan over the seven constants. An unknown number gives null, which makes parse
         * reject the packet unless a later type field is known.
         */
        static PacketType fromValue(int value) {
            for (PacketType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 业务数据（compressType 为 1 时是 gzip 压缩过的）
     */
    public static final class Payload {
        private final byte[] bytes;

        Payload(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * These are the field numbers written into each tag. toBytes and parse must use the same ones;
     * a number they disagree on is read back as an unknown field and dropped.
     */
    private static final int FIELD_TYPE = 1;
    private static final int FIELD_CLIENT_ID = 2;
    private static final int FIELD_NETWORK = 3;
    private static final int FIELD_INSTALL_ID = 4;
    private static final int FIELD_APP_ID = 5;
    private static final int FIELD_APP_VERSION = 6;
    private static final int FIELD_PLATFORM = 7;
    private static final int FIELD_MSG_ID = 8;
    private static final int FIELD_DT = 9;
    private static final int FIELD_PAYLOAD = 10;
    private static final int FIELD_COMPRESS_TYPE = 11;

    private PacketType type;
    private String clientId = "";
    private String network = "";
    private String installId = "";
    private String appId = "";
    private String appVersion = "";
    private String platform = "";
    private long msgId;
    private int dt;
    /**
     * The defaults match what parse leaves when a field is absent, so empty strings and the empty
     * array never reach the wire.
     */
    private byte[] payload = new byte[0];
    private int compressType;

    private PushPacket() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PacketType getType() {
        return type;
    }

    public String getClientId() {
        return clientId;
    }

    public String getInstallId() {
        return installId;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getDt() {
        return dt;
    }

    /**
     * Wraps the packet's own array without copying it, so changes to the returned bytes show in
     * the packet.
     */
    public Payload getPayload() {
        return new Payload(payload);
    }

    public int getCompressType() {
        return compressType;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A packet without a type writes no field 1, and parse returns null for such bytes.
        if (type != null) {
            writeVarintField(out, FIELD_TYPE, type.getValue());
        }
        writeStringField(out, FIELD_CLIENT_ID, clientId);
        writeStringField(out, FIELD_NETWORK, network);
        writeStringField(out, FIELD_INSTALL_ID, installId);
        writeStringField(out, FIELD_APP_ID, appId);
        writeStringField(out, FIELD_APP_VERSION, appVersion);
        writeStringField(out, FIELD_PLATFORM, platform);
        writeVarintField(out, FIELD_MSG_ID, msgId);
        writeVarintField(out, FIELD_DT, dt);
        writeBytesField(out, FIELD_PAYLOAD, payload);
        writeVarintField(out, FIELD_COMPRESS_TYPE, compressType);
        return out.toByteArray();
    }

    /**
     * @return 解析出的包；数据不合法或包类型未知时为 null
     */
    public static PushPacket parse(byte[] data) {
        PushPacket packet = new PushPacket();
        // A one-element array used as a mutable cursor that readVarint advances.
        int[] pos = {0};
        try {
            while (pos[0] < data.length) {
                long tag = readVarint(data, pos);
                // Tag 0x52 splits into field 10 and wire type 2; tag 0x08 splits into field 1 and
                // wire type 0.
                int field = (int) (tag >>> 3);
                int wireType = (int) (tag & 7);
                if (wireType == 0) {
                    long value = readVarint(data, pos);
                    // Later occurrences of a field overwrite earlier ones, and unknown numeric
                    // fields are read and dropped.
                    switch (field) {
                        case FIELD_TYPE:
                            packet.type = PacketType.fromValue((int) value);
                            break;
                        case FIELD_MSG_ID:
                            packet.msgId = value;
                            break;
                        case FIELD_DT:
                            // Only the low 32 bits are kept, so a negative int written as a
                            // ten-byte varint comes back unchanged.
                            packet.dt = (int) value;
                            break;
                        case FIELD_COMPRESS_TYPE:
                            packet.compressType = (int) value;
                            break;
                        default:
                            break;
                    }
                } else if (wireType == 2) {
                    int length = (int) readVarint(data, pos);
                    // A varint too large for int becomes negative or huge after the cast. Both
                    // cases, and a length that runs past the end of data, return null before any
                    // copying.
                    if (length < 0 || length > data.length - pos[0]) {
                        return null;
                    }
                    byte[] bytes = Arrays.copyOfRange(data, pos[0], pos[0] + length);
                    pos[0] += length;
                    // Every length-delimited value is decoded as UTF-8 text, but the payload case
                    // stores the raw bytes instead.
                    String text = new String(bytes, "UTF-8");
                    switch (field) {
                        case FIELD_CLIENT_ID:
                            packet.clientId = text;
                            break;
                        case FIELD_NETWORK:
                            packet.network = text;
                            break;
                        case FIELD_INSTALL_ID:
                            packet.installId = text;
                            break;
                        case FIELD_APP_ID:
                            packet.appId = text;
                            break;
                        case FIELD_APP_VERSION:
                            packet.appVersion = text;
                            break;
                        case FIELD_PLATFORM:
                            packet.platform = text;
                            break;
                        case FIELD_PAYLOAD:
                            packet.payload = bytes;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Only wire types 0 and 2 are handled. A 64-bit, 32-bit or group field cannot
                    // be skipped here, so the packet is rejected.
                    return null;
                }
            }
        } catch (ArrayIndexOutOfBoundsException | UnsupportedEncodingException e) {
            return null;
        }
        return packet.type == null ? null : packet;
    }

    private static long readVarint(byte[] data, int[] pos) {
        long value = 0;
        // Takes seven bits per byte, low group first, for at most ten bytes (shifts 0 through 63).
        // The bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = data[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // An eleventh continuation byte is reported with the same exception as running off the
        // end, so parse handles both alike.
        throw new ArrayIndexOutOfBoundsException("varint too long");
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Emits groups of seven bits with the high bit set while more bits remain, so 300 becomes
        // 0xAC then 0x02. For negative values, the unsigned shift ends the loop after ten bytes.
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void writeVarintField(ByteArrayOutputStream out, int field, long value) {
        // Zero is skipped. The tag field << 3 carries wire type 0, so msgId becomes 0x40 followed
        // by its varint.
        if (value == 0) {
            return;
        }
        writeVarint(out, field << 3);
        writeVarint(out, value);
    }

    private static void writeBytesField(ByteArrayOutputStream out, int field, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // Writes the tag with wire type 2, then the byte count, then the bytes: a 3-byte payload
        // starts 0x52 0x03.
        writeVarint(out, (field << 3) | 2);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeStringField(ByteArrayOutputStream out, int field, String text) {
        if (text == null) {
            return;
        }
        try {
            // UTF-8 bytes are used so that the length prefix counts bytes, not chars. UTF-8 is a
            // charset every Java platform must support, so the catch is not expected to run.
            writeBytesField(out, field, text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Lists only the non-default identifying fields and the payload size, not the payload
        // contents.
        return "PushPacket{type=" + type
                + (isEmpty(clientId) ? "" : ", clientId=" + clientId)
                + (isEmpty(installId) ? "" : ", installId=" + installId)
                + (isEmpty(appId) ? "" : ", appId=" + appId)
                + (msgId == 0 ? "" : ", msgId=" + msgId)
                + (dt == 0 ? "" : ", dt=" + dt)
                + (payload == null || payload.length == 0 ? "" : ", payload=" + payload.length + " bytes")
                + "}";
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static final class Builder {
        /**
         * build() returns this same instance, so setters called after build() change the packet
         * already handed out.
         */
        private final PushPacket packet = new PushPacket();

        private Builder() {
        }

        public Builder setType(PacketType type) {
            packet.type = type;
            return this;
        }

        public Builder setClientId(String clientId) {
            packet.clientId = clientId;
            return this;
        }

        public Builder setNetwork(String network) {
            packet.network = network;
            return this;
        }

        public Builder setInstallId(String installId) {
            packet.installId = installId;
            return this;
        }

        public Builder setAppId(String appId) {
            packet.appId = appId;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            packet.appVersion = appVersion;
            return this;
        }

        public Builder setPlatform(String platform) {
            packet.platform = platform;
            return this;
        }

        public Builder setMsgId(long msgId) {
            packet.msgId = msgId;
            return this;
        }

        public Builder setDt(int dt) {
            packet.dt = dt;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            packet.payload = payload;
            return this;
        }

        public PushPacket build() {
            return packet;
        }
    }
}
