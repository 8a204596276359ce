package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * Adoption (/adopt) and mating (/mate) posts, their reviews and the user's own posts.
 */
public interface AdoptMateHttpProtocol {

    @POST("/adopt/list")
    FY_CLIENT getAdoptList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/publish")
    FY_CLIENT publishAdopt(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/update")
    FY_CLIENT updateAdopt(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/myList")
    FY_CLIENT getAdoptPublishedList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/detail")
    FY_CLIENT getAdoptDetail(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/reviewList")
    FY_CLIENT getAdoptReviewList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/review")
    FY_CLIENT adoptReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/updateStatus")
    FY_CLIENT adoptUpdateStatus(@Tag String tag, @Body FY_CLIENT client);

    @POST("/adopt/delReview")
    FY_CLIENT adoptDelReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/list")
    FY_CLIENT getMateList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/publish")
    FY_CLIENT publishMate(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/detail")
    FY_CLIENT getMateDetail(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/review")
    FY_CLIENT mateReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/reviewList")
    FY_CLIENT getMateReviewList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/delReview")
    FY_CLIENT mateDelReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/del")
    FY_CLIENT deleteMate(@Tag String tag, @Body FY_CLIENT client);

    @POST("/mate/myList")
    FY_CLIENT getMatePublishedList(@Tag String tag, @Body FY_CLIENT client);
}
