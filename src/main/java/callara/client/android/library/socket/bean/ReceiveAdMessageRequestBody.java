package callara.client.android.library.socket.bean;

import callara.client.android.library.bean.AdBean;

import java.util.List;

public class ReceiveAdMessageRequestBody {
    public List<AdBean> ads;
}
