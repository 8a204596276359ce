package callara.client.android.library.entity;

/**
 * A gallery picture: its file, an optional smaller thumbnail file, its name and when it was added.
 */
public class Image {
    public String fileName;
    public String thumbFileName;
    public String name;
    public long dateTime;

    public Image(String fileName, String thumbFileName, String name, long dateTime) {
        this.fileName = fileName;
        this.thumbFileName = thumbFileName;
        this.name = name;
        this.dateTime = dateTime;
    }
}
