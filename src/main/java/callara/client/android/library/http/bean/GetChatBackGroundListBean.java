package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ChatBackgroundBean;

import java.util.List;

public class GetChatBackGroundListBean extends BasePageBean {
    public List<ChatBackgroundBean> backgrounds;
}
