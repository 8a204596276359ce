package callara.client.android.library.http.bean;

import callara.client.android.library.bean.SinaFriendBean;

import java.util.List;

public class GetSinaFriendsBean {
    public int error_code;
    public List<SinaFriendBean> users;
}
