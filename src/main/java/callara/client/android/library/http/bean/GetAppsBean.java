package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AppBean;

import java.util.List;

public class GetAppsBean extends BasePageBean {
    public List<AppBean> apps;
}
