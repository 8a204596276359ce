package callara.client.android.library.bean;

public class UserShareReviewBean {
    public long shareId;
    public long reviewId;
    public int reviewType;
    public int shareType;
    public String content;
    public String url;
    public String attachment;
    public long createTime;
}
