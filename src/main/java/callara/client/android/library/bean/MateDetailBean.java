package callara.client.android.library.bean;

import java.util.List;

public class MateDetailBean {
    public long id;
    public PetBean pet;
    public UserBean user;
    public String content;
    public String address;
    public int status;
    public long createTime;
    public List<String> imageUrls;
}
