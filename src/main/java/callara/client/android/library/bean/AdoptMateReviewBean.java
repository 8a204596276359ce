package callara.client.android.library.bean;

public class AdoptMateReviewBean {
    public long reviewId;
    public long toReviewId;
    public UserBean user;
    public UserBean atUser;
    public String content;
    public long reviewTime;
    public boolean isLocal;
}
