/*
 * Stand-in for the app's backend (stubs/server): the length of an audio file, read from its
 * container as a media server would, for the files the stand-in serves and receives: WAV (the
 * seed's page audio), AMR narrow- and wide-band (voice messages and comments), AAC in ADTS (page
 * recordings) and MPEG-4 (its movie header). The device's part (TestApplication) tells
 * Robolectric's MediaPlayer the same lengths.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

public final class AudioLength {
    /** Bytes of an AMR frame after its header byte, by frame type (RFC 4867, section 5.3). */
    private static final int[] AMR_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] AMR_WB = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};
    /** ADTS sampling frequency index to rate. */
    public static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350};

    private AudioLength() {
    }

    /** The length in milliseconds, or -1 when the bytes are none of the containers above. */
    public static long millis(byte[] b) {
        if (starts(b, 0, "RIFF") && starts(b, 8, "WAVE")) {
            return wav(b);
        }
        if (starts(b, 0, "#!AMR\n")) {
            return amr(b, 6, AMR_NB);
        }
        if (starts(b, 0, "#!AMR-WB\n")) {
            return amr(b, 9, AMR_WB);
        }
        if (b.length >= 7 && (b[0] & 0xff) == 0xff && (b[1] & 0xf6) == 0xf0) {
            return adts(b);
        }
        if (starts(b, 4, "ftyp")) {
            return mp4(b);
        }
        return -1;
    }

    private static long wav(byte[] b) {
        long byteRate = 0;
        for (int at = 12; at + 8 <= b.length; ) {
            long size = le(b, at + 4, 4);
            if (starts(b, at, "fmt ")) {
                byteRate = le(b, at + 16, 4);
            } else if (starts(b, at, "data") && byteRate > 0) {
                return Math.min(size, b.length - at - 8) * 1000 / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        return -1;
    }

    /** Each frame, speech or not, is 20 ms. */
    private static long amr(byte[] b, int at, int[] sizes) {
        long frames = 0;
        while (at < b.length) {
            at += 1 + sizes[(b[at] >> 3) & 0x0f];
            frames++;
        }
        return frames * 20;
    }

    /** Each raw data block holds 1024 samples at the rate its frame header names. */
    private static long adts(byte[] b) {
        long micros = 0;
        for (int at = 0; at + 7 <= b.length && (b[at] & 0xff) == 0xff && (b[at + 1] & 0xf6) == 0xf0; ) {
            int rate = ADTS_RATES[Math.min((b[at + 2] >> 2) & 0x0f, ADTS_RATES.length - 1)];
            int blocks = (b[at + 6] & 0x03) + 1;
            micros += 1024L * blocks * 1000000 / rate;
            int length = ((b[at + 3] & 0x03) << 11) | ((b[at + 4] & 0xff) << 3) | ((b[at + 5] & 0xe0) >> 5);
            at += Math.max(length, 7);
        }
        return micros / 1000;
    }

    /** The movie header's duration in its time scale. */
    private static long mp4(byte[] b) {
        for (int at = 4; at + 32 <= b.length; at++) {
            if (starts(b, at, "mvhd")) {
                boolean wide = b[at + 4] == 1;
                long scale = be(b, at + (wide ? 24 : 16), 4);
                long duration = be(b, at + (wide ? 28 : 20), wide ? 8 : 4);
                return scale > 0 ? duration * 1000 / scale : -1;
            }
        }
        return -1;
    }

    private static boolean starts(byte[] b, int at, String tag) {
        byte[] t = tag.getBytes(StandardCharsets.ISO_8859_1);
        if (at + t.length > b.length) {
            return false;
        }
        for (int i = 0; i < t.length; i++) {
            if (b[at + i] != t[i]) {
                return false;
            }
        }
        return true;
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (at + i < b.length ? b[at + i] & 0xff : 0);
        }
        return v;
    }

    private static long be(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }
}
