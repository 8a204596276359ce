package callara.client.android.library.http.bean;

import callara.client.android.library.bean.KnowledgeBean;

import java.util.List;

public class KnowledgeListBean {
    public List<KnowledgeBean> knowledgeList;
}
