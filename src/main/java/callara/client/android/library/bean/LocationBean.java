package callara.client.android.library.bean;

import java.io.Serializable;

public class LocationBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String address;
    public double lat;
    public double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
