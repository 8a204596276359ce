package callara.client.android.library.entity;

/**
 * Body of a sticker face chat message (type 9).
 */
public class MapFaceMessage {
    public long mapsId;
    public long picId;
    public String name;
}
