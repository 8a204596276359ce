package callara.client.android.library.bean;

public class FansUserBean {
    public UserBean user;
}
