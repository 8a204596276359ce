package callara.client.android.library.entity;

import java.io.Serializable;

/**
 * Video chat message (type 4): the video and its thumbnail, each with its uploaded copy.
 */
public class VideoMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public String urlBackup;
    public String thumb;
    public String thumbBackup;
}
