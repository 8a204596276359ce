package callara.client.android.library.bean;

public class UserMateCommentBean {
    public long mateId;
    public long reviewId;
    public int reviewType;
    public String content;
    public String url;
    public long createTime;
}
