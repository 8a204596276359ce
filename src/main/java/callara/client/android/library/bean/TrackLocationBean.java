package callara.client.android.library.bean;

import com.amap.api.maps.model.LatLng;

public class TrackLocationBean {
    public long lat;
    public long lng;

    public LatLng getLatLng() {
        return new LatLng(lat / 1e6, lng / 1e6);
    }
}
