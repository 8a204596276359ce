// Host stand-in: the platform stores a picture file in the gallery by decoding it with ImageDecoder, whose file source Robolectric's legacy graphics lacks; here BitmapFactory decodes it, as the platform did before.
package yourpet.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    /** The picture of the file, stored as a new picture of the gallery; its content URI. */
    @Implementation
    protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) throws FileNotFoundException {
        Bitmap picture = BitmapFactory.decodeFile(imagePath);
        if (picture == null) {
            throw new FileNotFoundException("no picture in " + imagePath);
        }
        return MediaStore.Images.Media.insertImage(resolver, picture, name, description);
    }
}
