package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UpdateResourceResultBean;

import java.util.List;

public class GetUpdateResourceResultsBean {
    public List<UpdateResourceResultBean> latest;
}
