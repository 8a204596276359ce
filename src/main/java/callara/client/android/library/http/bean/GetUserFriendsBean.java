package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AttentionUserBean;

import java.util.List;

public class GetUserFriendsBean extends BasePageBean {
    public List<AttentionUserBean> friends;
}
