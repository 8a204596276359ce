package callara.client.android.library.bean;

public class MateInfoBean {
    public MateDetailBean mateInfo;
    public int distance;
}
