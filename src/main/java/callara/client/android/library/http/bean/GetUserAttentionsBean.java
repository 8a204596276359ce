package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AttentionUserBean;

import java.util.List;

public class GetUserAttentionsBean extends BasePageBean {
    public List<AttentionUserBean> attentions;
    public int commonAttentionCount;
    public int commonAttentionTotalCount;
}
