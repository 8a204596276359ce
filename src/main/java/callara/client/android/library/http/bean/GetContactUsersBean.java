package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ContactUserBean;

import java.util.List;

public class GetContactUsersBean {
    public List<ContactUserBean> users;
}
