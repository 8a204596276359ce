// Host stand-in: the phone's camera takes a picture as its JPEG callback gets it (Robolectric's gives none): a blank frame of the picture size asked, as the host has no image sensor.
// Its preview sees the picture a step names (sees), filling the frame, and hands it to the preview callback as NV21 frames, ten a second while previewing.
package yourpet.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(Camera.class)
public class ShadowCamera extends org.robolectric.shadows.ShadowCamera {
    private static final int FRAME_MILLIS = 100;
    /** What the camera sees: a picture, or nothing (a grey frame). */
    private static File sPicture;

    @RealObject
    private Camera mRealCamera;
    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing() && !isReleased()) {
                Camera.Size size = getParameters().getPreviewSize();
                invokePreviewCallback(nv21(seen(size.width, size.height)));
                mMainThread.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    /** The camera is held to this picture (an image file) from now on. */
    public static void sees(File picture) {
        if (!picture.isFile()) {
            throw new IllegalArgumentException("no picture " + picture);
        }
        sPicture = picture;
    }

    @Resetter
    public static void reset() {
        sPicture = null;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        mMainThread.removeCallbacks(mFrame);
        mMainThread.postDelayed(mFrame, FRAME_MILLIS);
    }

    /** The picture seen, whole and centred in a frame of this size on white; grey when none. */
    private static BufferedImage seen(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = frame.createGraphics();
        canvas.setColor(sPicture == null ? Color.GRAY : Color.WHITE);
        canvas.fillRect(0, 0, width, height);
        if (sPicture != null) {
            try {
                BufferedImage picture = ImageIO.read(sPicture);
                double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
                int w = (int) (picture.getWidth() * scale);
                int h = (int) (picture.getHeight() * scale);
                canvas.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        canvas.dispose();
        return frame;
    }

    /** NV21: a brightness byte a pixel, then a V and a U byte for each 2x2 block. */
    private static byte[] nv21(BufferedImage frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = frame.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                data[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = width * height + (y / 2) * width + x;
                    data[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return data;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = frame.createGraphics();
            canvas.setColor(Color.GRAY);
            canvas.fillRect(0, 0, size.width, size.height);
            canvas.dispose();
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            try {
                ImageIO.write(frame, "jpeg", picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            jpeg.onPictureTaken(picture.toByteArray(), mRealCamera);
        }
    }
}
