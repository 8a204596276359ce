package callara.client.android.library.socket.bean;

import callara.client.android.library.bean.UserNoticeBean;

import java.util.List;

public class ReceiveUserNoticeRequestBody {
    public List<UserNoticeBean> notices;
}
