package callara.client.android.library.bean;

import java.util.List;

public class OccupationListBean {
    public List<OccupationInfoBean> occupationList;
}
