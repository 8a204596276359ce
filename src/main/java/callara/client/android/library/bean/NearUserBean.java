package callara.client.android.library.bean;

public class NearUserBean extends UserBean {
    public int distance;
}
