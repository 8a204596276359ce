package callara.client.android.library.http.bean;

import java.util.List;

public class LocationStatusListBean {
    public List<Long> days;
}
