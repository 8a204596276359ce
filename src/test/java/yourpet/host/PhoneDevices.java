// Host stand-in: the phone's cameras and media player, which Robolectric's shadows have only when a test gives them (the recorder and the display's surfaces are ShadowMediaRecorder, ShadowSurfaceView and ShadowTextureView).
package yourpet.host;

import android.hardware.Camera;
import android.net.Uri;

import java.io.File;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A back and a front camera, and a player that plays a file for the frames it holds (40 ms a
 * 188-byte packet, as the phone's recorder writes them) and refuses a missing or empty one, as a
 * player refuses what it can't open; a stream by address plays for ten seconds (the host decodes
 * no network stream).
 */
public final class PhoneDevices {
    private static final int FRAME_MILLIS = 40;
    private static final int PACKET_BYTES = 188;
    private static final int STREAM_MILLIS = 10000;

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
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, 500);
        }
        long bytes = new File(uri.getPath()).length();
        return bytes < PACKET_BYTES ? null : new ShadowMediaPlayer.MediaInfo((int) (bytes / PACKET_BYTES * FRAME_MILLIS), 500);
    }
}
