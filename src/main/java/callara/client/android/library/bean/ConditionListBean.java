package callara.client.android.library.bean;

import java.util.List;

public class ConditionListBean {
    public List<ConditionBean> authConditions;
}
