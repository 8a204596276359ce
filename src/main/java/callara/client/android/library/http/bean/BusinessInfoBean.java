package callara.client.android.library.http.bean;

import java.io.Serializable;
import java.util.List;

public class BusinessInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String name;
    public String icon;
    public String address;
    public String tel;
    public String openTime;
    public String introduce;
    public List<String> images;
    public int isCollect;
    private long lat;
    private long lng;

    public double getLat() {
        return lat / 1e6;
    }

    public double getLng() {
        return lng / 1e6;
    }

    public boolean isCollect() {
        return isCollect == 1;
    }

    public void toggleCollect() {
        isCollect = isCollect() ? 0 : 1;
    }
}
