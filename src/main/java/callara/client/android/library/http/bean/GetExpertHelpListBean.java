package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpBean;

import java.util.List;

public class GetExpertHelpListBean extends BasePageBean {
    public List<ExpertHelpBean> helps;
}
