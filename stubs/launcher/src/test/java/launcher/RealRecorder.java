/*
 * Stand-in for the device (stubs/launcher): the microphone behind MediaRecorder. Robolectric's
 * ShadowMediaRecorder keeps a recorder's settings and states but writes nothing; this shadow,
 * named in robolectric.properties, keeps them the same way and, when the recording stops, writes
 * to the output file a real recording of the time it ran, silence encoded in the output format
 * the recorder was set to: AMR narrow- or wide-band, or mono AAC-LC in ADTS at the recorder's
 * sampling rate (stubserver.AudioLength reads their lengths back).
 */
package launcher;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubserver.AudioLength;

@Implements(MediaRecorder.class)
public class RealRecorder extends ShadowMediaRecorder {
    /** An AMR frame with no speech (frame type 15, NO_DATA): its header byte alone, 20 ms. */
    private static final byte AMR_NO_DATA = 0x7c;
    /** A silent mono AAC-LC raw data block: a channel element with no bands, then the end. */
    private static final byte[] AAC_SILENCE = {0x01, 0x40, 0x20, 0x07};

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] recording = encode(System.currentTimeMillis() - started);
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            out.write(recording);
        } catch (IOException e) {
            throw new IllegalStateException("stop failed: " + e.getMessage(), e);
        }
    }

    private byte[] encode(long millis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int format = getOutputFormat();
        if (format == MediaRecorder.OutputFormat.AMR_NB || format == MediaRecorder.OutputFormat.AMR_WB) {
            byte[] magic = (format == MediaRecorder.OutputFormat.AMR_NB ? "#!AMR\n" : "#!AMR-WB\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            out.write(magic, 0, magic.length);
            for (long frame = 0; frame < millis / 20; frame++) {
                out.write(AMR_NO_DATA);
            }
        } else if (format == MediaRecorder.OutputFormat.AAC_ADTS) {
            int index = 4; // 44.1 kHz unless the recorder was set to another rate ADTS names
            for (int i = 0; i < AudioLength.ADTS_RATES.length; i++) {
                index = AudioLength.ADTS_RATES[i] == getAudioSamplingRate() ? i : index;
            }
            int length = 7 + AAC_SILENCE.length;
            byte[] header = {(byte) 0xff, (byte) 0xf1, (byte) (0x40 | index << 2), (byte) 0x40,
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc};
            for (long frame = 0; frame < millis * AudioLength.ADTS_RATES[index] / 1024 / 1000; frame++) {
                out.write(header, 0, header.length);
                out.write(AAC_SILENCE, 0, AAC_SILENCE.length);
            }
        } else {
            throw new IllegalStateException("this microphone records AMR and AAC in ADTS, not output format " + format);
        }
        return out.toByteArray();
    }
}
