package callara.client.android.library.bean;

import java.io.Serializable;

public class BusinessBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String name;
    public String icon;
    public String categoryDesc;
    public String address;
    public int distance;
    private long lat;
    private long lng;

    public double getLat() {
        return lat / 1e6;
    }

    public double getLng() {
        return lng / 1e6;
    }
}
