package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ShareBean;

public class AddShareBean {
    public ShareBean shareInfo;
}
