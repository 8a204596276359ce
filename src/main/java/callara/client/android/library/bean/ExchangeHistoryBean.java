package callara.client.android.library.bean;

public class ExchangeHistoryBean {
    public GoodsInfoBean goodsInfo;
    public OrderInfoBean orderInfo;
}
