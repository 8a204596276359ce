package callara.client.android.library.bean;

public class AdoptInfoBean {
    public AdoptDetailBean adoptInfo;
    public int distance;
}
