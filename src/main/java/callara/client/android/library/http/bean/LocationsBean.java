package callara.client.android.library.http.bean;

import callara.client.android.library.bean.TrackLocationBean;

import java.util.ArrayList;
import java.util.List;

public class LocationsBean {
    public List<TrackLocationBean> locations;

    public List<TrackLocationBean> getTrackLocationList() {
        return locations == null ? new ArrayList<TrackLocationBean>() : locations;
    }
}
