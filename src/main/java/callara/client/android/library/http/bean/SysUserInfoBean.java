package callara.client.android.library.http.bean;

import callara.client.android.library.bean.UserBean;

public class SysUserInfoBean {
    public long uid;
    public String name;
    public String icon;
    public String job;
    public String content;

    public UserBean makeUserBean() {
        UserBean user = new UserBean();
        user.uid = uid;
        user.nickName = name;
        user.icon = icon;
        user.setAttention(true);
        return user;
    }
}
