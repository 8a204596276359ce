package callara.client.android.library.http.bean;

import callara.client.android.library.bean.POIBean;

import java.util.List;

public class GetPOIListBean extends BasePageBean {
    public List<POIBean> placeList;
}
