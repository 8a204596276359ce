// Host stand-in: the phone's recorder writes what it recorded to its output file (Robolectric's writes nothing): an MPEG-TS of empty packets, one a frame (the camera gives no picture).
package yourpet.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
    /** A frame a 40 ms (25 frames a second); a transport stream packet of 188 bytes, PID 0x1FFF (null packet). */
    private static final int FRAME_MILLIS = 40;
    private long mStarted;

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStarted = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = 0x1F;
        packet[3] = 0x10;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            for (long frame = 0; frame < (System.currentTimeMillis() - mStarted) / FRAME_MILLIS; frame++) {
                out.write(packet);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
