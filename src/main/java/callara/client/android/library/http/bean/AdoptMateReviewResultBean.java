package callara.client.android.library.http.bean;

public class AdoptMateReviewResultBean {
    public long reviewId;
    public long toReviewId;
}
