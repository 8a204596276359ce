package callara.client.android.library.location;

import java.io.Serializable;

/**
 * A position with its address: province and city as the app knows them (id, name and position in
 * the app's lists), district, street and full address.
 */
public class ClientLocation implements Serializable {
    public String provinceName;
    public int provinceId;
    public int provincePosition;
    public String cityName;
    public int cityId;
    public int cityPosition;
    public String district;
    public String street;
    public String addr;
    public double latitude;
    public double longitude;
    public long time;

    /** Latitude in millionths of a degree, as the server takes it. */
    public long getLat() {
        return (long) (latitude * 1E6);
    }

    /** Longitude in millionths of a degree, as the server takes it. */
    public long getLng() {
        return (long) (longitude * 1E6);
    }

    /** The address the app sends with it (a post's, a share's, a sign-up's): the full address when known, else province and city. */
    @Override
    public String toString() {
        return addr != null && !addr.isEmpty() ? addr : (provinceName == null || provinceName.isEmpty() ? "" : provinceName + " ") + cityName;
    }
}
