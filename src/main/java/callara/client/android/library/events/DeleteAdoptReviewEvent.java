/*
 * Carries the id of the adopt review given at construction.
 */
package callara.client.android.library.events;

public class DeleteAdoptReviewEvent {

    public long reviewId;

    public DeleteAdoptReviewEvent(long reviewId){
        this.reviewId = reviewId;
    }

}
