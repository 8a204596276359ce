package callara.client.android.library.http.bean;

public class UserWealthBean {
    public int coinCount;
}
