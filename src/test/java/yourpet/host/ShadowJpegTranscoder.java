// Host stand-in: Fresco scales and turns JPEGs with libjpeg (its imagepipeline library, Android code); here the JDK's image codecs do it.
package yourpet.host;

import com.facebook.imagepipeline.nativecode.JpegTranscoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JpegTranscoder.class)
public class ShadowJpegTranscoder {
    /** Instead of loading the native library. */
    protected static void __staticInitializer__() {
    }

    /** Scales the JPEG by scaleNumerator/8, turns it clockwise by rotationAngle degrees and writes it at this quality. */
    @Implementation
    protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle, int scaleNumerator, int quality) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("not a JPEG");
        }
        double scale = scaleNumerator / 8.0;
        boolean sideways = rotationAngle % 180 != 0;
        int width = (int) Math.max(1, Math.round(image.getWidth() * scale));
        int height = (int) Math.max(1, Math.round(image.getHeight() * scale));
        AffineTransform transform = new AffineTransform();
        transform.translate((sideways ? height : width) / 2.0, (sideways ? width : height) / 2.0);
        transform.rotate(Math.toRadians(rotationAngle));
        transform.scale(scale, scale);
        transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        BufferedImage result = new BufferedImage(sideways ? height : width, sideways ? width : height, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = result.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        canvas.drawImage(image, transform, null);
        canvas.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(result, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
