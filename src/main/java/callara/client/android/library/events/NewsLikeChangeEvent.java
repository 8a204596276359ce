package callara.client.android.library.events;

public class NewsLikeChangeEvent {
    public long reviewId;
    public boolean isLike;

    public NewsLikeChangeEvent(long reviewId, boolean isLike) {
        this.reviewId = reviewId;
        this.isLike = isLike;
    }
}
