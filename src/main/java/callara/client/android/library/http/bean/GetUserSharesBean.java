package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class GetUserSharesBean extends BasePageBean {
    public List<ShareBean> shares;
}
