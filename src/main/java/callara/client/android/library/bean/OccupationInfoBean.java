package callara.client.android.library.bean;

import java.util.List;

public class OccupationInfoBean {
    public String groupName;
    public List<OccupationBean> occupations;
}
