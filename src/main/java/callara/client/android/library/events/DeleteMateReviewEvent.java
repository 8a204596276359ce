/*
 * Carries the id of the mate review given at construction.
 */
package callara.client.android.library.events;

public class DeleteMateReviewEvent {

    public long reviewId;

    public DeleteMateReviewEvent(long reviewId){
        this.reviewId = reviewId;
    }

}
