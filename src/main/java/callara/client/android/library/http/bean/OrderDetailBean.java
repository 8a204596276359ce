package callara.client.android.library.http.bean;

import callara.client.android.library.bean.GoodsInfoBean;
import callara.client.android.library.bean.OrderInfoBean;

public class OrderDetailBean {
    public GoodsInfoBean goodsInfo;
    public OrderInfoBean orderInfo;
}
