package callara.client.android.library.entity;

import android.net.Uri;

/**
 * Image chat message (type 2) as shown: the source picture and its thumbnail, the uploaded copy
 * (srcImageUriBackup, null until uploaded), the source size and the bubble size in pixels.
 */
public class ImageMessage {
    public Uri srcImageUri;
    public Uri thumbImageUri;
    public Uri srcImageUriBackup;
    public int sourceWidth;
    public int sourceHeight;
    public int width;
    public int height;
}
