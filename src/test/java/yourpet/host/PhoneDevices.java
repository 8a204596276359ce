// Host stand-in: the phone's cameras and media player, which Robolectric's shadows have only when a test gives them (the recorder and the display's surfaces are ShadowMediaRecorder, ShadowSurfaceView and ShadowTextureView).
package yourpet.host;

import android.hardware.Camera;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A back and a front camera, and a player that opens a file or streams an address (as it plays,
 * a video cache proxy gets the whole video) and plays it for the frames it holds: 40 ms a
 * 188-byte packet, as the phone's recorder writes them. A source it cannot open or that is empty
 * is refused, as a player refuses what it can't play.
 */
public final class PhoneDevices {
    private static final int FRAME_MILLIS = 40;
    private static final int PACKET_BYTES = 188;

    private PhoneDevices() {
    }

    public static void install() {
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowMediaPlayer.setMediaInfoProvider(PhoneDevices::play);
    }

    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** How long the source plays, after half a second of preparing; null when it can't be played. */
    private static ShadowMediaPlayer.MediaInfo play(DataSource source) {
        Uri uri = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource"));
        long bytes = 0;
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                bytes = new File(uri.getPath()).length();
            } else {
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes += n;
                    }
                }
            }
        } catch (IOException e) {
            bytes = 0;
        }
        return bytes < PACKET_BYTES ? null : new ShadowMediaPlayer.MediaInfo((int) (bytes / PACKET_BYTES * FRAME_MILLIS), 500);
    }
}
