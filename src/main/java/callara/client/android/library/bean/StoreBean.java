package callara.client.android.library.bean;

public class StoreBean {
    public long goodsId;
    public String name;
    public String icon;
    public int coinCount;
}
