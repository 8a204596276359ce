package callara.client.android.library.bean;

public class SinaFriendBean {
    public long id;
    public String name;
    public String remark;
    public String profile_image_url;
}
