package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

public class ContactUserBean {
    @Expose
    public String account;
    @Expose
    public String name;
    public String icon;
    public UserBean user;
}
