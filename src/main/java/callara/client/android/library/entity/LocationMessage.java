package callara.client.android.library.entity;

/**
 * Body of a location chat message (type 5); lat and lng are in millionths of a degree.
 */
public class LocationMessage {
    public String address;
    public long lat;
    public long lng;
}
