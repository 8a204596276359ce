package callara.client.android.library.http.bean;

import callara.client.android.library.bean.KnowledgeBean;

import java.util.List;

public class GetDiseasesBean {
    public List<KnowledgeBean> diseases;
}
