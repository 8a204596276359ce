package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AdoptInfoBean;

import java.util.List;

public class GetAdoptListBean extends BasePageBean {
    public List<AdoptInfoBean> adopts;
}
