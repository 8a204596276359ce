package callara.client.android.library.bean;

public class NewComerBean {
    public UserBean user;
    public ShareBean share;
}
