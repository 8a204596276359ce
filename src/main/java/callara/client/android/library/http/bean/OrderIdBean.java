package callara.client.android.library.http.bean;

public class OrderIdBean {
    public long orderId;
}
