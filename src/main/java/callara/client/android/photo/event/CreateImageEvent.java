package callara.client.android.photo.event;

import android.graphics.Bitmap;

/**
 * A taken picture, posted sticky under the key of its capture; a null bitmap means the capture failed.
 */
public class CreateImageEvent {
    public final long eventKey;
    public final Bitmap bitmap;

    public CreateImageEvent(long eventKey, Bitmap bitmap) {
        this.eventKey = eventKey;
        this.bitmap = bitmap;
    }
}
