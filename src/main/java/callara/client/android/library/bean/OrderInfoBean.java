package callara.client.android.library.bean;

public class OrderInfoBean {
    public long orderId;
    public String orderNo;
    public long createTime;
    public int coinCount;
    public int goodsCount;
    public int expressStatus;
    public String expressStatusName;
    public String expressInfo;
    public String receiveUserName;
    public String tel;
    public String address;
}
