package callara.client.android.library.bean;

public class UserAdoptCommentBean {
    public long adoptId;
    public long reviewId;
    public int reviewType;
    public String content;
    public String url;
    public long createTime;
}
