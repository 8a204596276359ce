package callara.client.android.library.bean;

import java.util.List;

public class InviteFriendsBean {
    public List<ContactUserBean> invited;
    public List<ContactUserBean> unInvite;
}
