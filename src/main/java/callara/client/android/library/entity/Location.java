package callara.client.android.library.entity;

import java.io.Serializable;

/**
 * A chosen place; lat and lng are in millionths of a degree.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;

    public String address;
    public long lat;
    public long lng;
}
