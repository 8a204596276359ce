package callara.client.android.library.http.bean;

public class ReviewNewsBean {
    public long reviewId;
    public long toReviewId;
    public int floor;
}
