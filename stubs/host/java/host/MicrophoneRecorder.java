// Stand-in for the phone's recorder: Robolectric's MediaRecorder writes nothing, so this one, on
// stop, writes what a quiet microphone gives for the time it ran: an MPEG-4 audio file ("M4A ")
// whose media data is silence. Use with @Config(shadows = MicrophoneRecorder.class).
package host;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicrophoneRecorder extends ShadowMediaRecorder {
    /** Bytes of media data per second, about a 16 kbit/s voice stream. */
    static final int BYTES_PER_SECOND = 2000;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] clip = silence((System.currentTimeMillis() - startedAt) / 1000.0);
        try (FileOutputStream out = getOutputFileDescriptor() != null
                ? new FileOutputStream(getOutputFileDescriptor()) : new FileOutputStream(getOutputPath())) {
            out.write(clip);
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
    }

    static byte[] silence(double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] brands = {"M4A ", "mp42", "isom"};
        out.writeBytes(ByteBuffer.allocate(16).putInt(8 + 8 + 4 * brands.length).put(ascii("ftyp")).put(ascii("M4A ")).putInt(0).array());
        for (String b : brands) out.writeBytes(ascii(b));
        int data = (int) Math.max(1, Math.round(seconds * BYTES_PER_SECOND));
        out.writeBytes(ByteBuffer.allocate(8).putInt(8 + data).put(ascii("mdat")).array());
        out.writeBytes(new byte[data]);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
