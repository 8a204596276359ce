package callara.client.android.library.bean;

public class GoodsInfoBean {
    public long id;
    public String name;
    public String icon;
}
