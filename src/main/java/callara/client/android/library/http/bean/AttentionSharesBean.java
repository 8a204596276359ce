package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class AttentionSharesBean extends BasePageBean {
    public List<ShareBean> shares;
}
