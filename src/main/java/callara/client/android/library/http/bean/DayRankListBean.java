package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class DayRankListBean {
    public List<ShareBean> shares;
}
