package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * News on HOST_NEWS: categories, lists, search, details, and reviews of a news item.
 */
public interface NewsHttpProtocol {

    @POST("/news/newestReviewList")
    FY_CLIENT getNewestReviewList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/hotReviewList")
    FY_CLIENT getHotReviewList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/review")
    FY_CLIENT reviewNews(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/likeReview")
    FY_CLIENT likeReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/unlikeReview")
    FY_CLIENT unlikeReview(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/cates")
    FY_CLIENT getNewsCates(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/cateNews")
    FY_CLIENT getNewsCateNews(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/imageTextInfo")
    FY_CLIENT getNewsImageTextInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/videoPlay")
    FY_CLIENT newsVideoPlay(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/videoInfo")
    FY_CLIENT getNewsVideoInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/picsInfo")
    FY_CLIENT getNewsPicsInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/search")
    FY_CLIENT getSearchNews(@Tag String tag, @Body FY_CLIENT client);

    @POST("/news/recommend")
    FY_CLIENT getRecommendNews(@Tag String tag, @Body FY_CLIENT client);
}
