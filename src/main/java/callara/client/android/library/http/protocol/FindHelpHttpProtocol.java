/*
 * Declares POST calls for help posts, reviews, replies, categories, search and experts, each
 * sending a FY_CLIENT body and returning the FY_CLIENT reply. Only the six list, search, suggest
 * and publish calls at the top accept a caller tag; every later method takes just the body.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface FindHelpHttpProtocol {

    @POST("/help/allList")
    FY_CLIENT getAllHelpList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/help/search")
    FY_CLIENT getHelpSearch(@Tag String tag, @Body FY_CLIENT client);

    @POST("/help/searchSuggest")
    FY_CLIENT getHelpSearchSuggest(@Tag String tag, @Body FY_CLIENT client);

    @POST("/help/essenceList")
    FY_CLIENT getEssenceHelpList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/help/newList")
    FY_CLIENT getNewHelpList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/help/publish")
    FY_CLIENT publishHelp(@Tag String tag, @Body FY_CLIENT client);

    /**
     * This has the same method name as the city-service category call but a different path, so
     * only their interfaces keep the two apart.
     */
    @POST("/help/categoryList")
    FY_CLIENT getCategoryList(@Body FY_CLIENT client);

    @POST("/help/review")
    FY_CLIENT reviewHelp(@Body FY_CLIENT client);

    @POST("/help/reviewInfo")
    FY_CLIENT reviewInfo(@Body FY_CLIENT client);

    @POST("/help/detail")
    FY_CLIENT getHelpDetail(@Body FY_CLIENT client);

    @POST("/help/categoryInfo")
    FY_CLIENT getCategoryInfo(@Body FY_CLIENT client);

    @POST("/help/deleteReply")
    FY_CLIENT deleteHelpReply(@Body FY_CLIENT client);

    @POST("/help/deleteReview")
    FY_CLIENT deleteHelpReview(@Body FY_CLIENT client);

    @POST("/help/delete")
    FY_CLIENT deleteHelp(@Body FY_CLIENT client);

    @POST("/help/reviewReplyList")
    FY_CLIENT getHelpReviewReplyList(@Body FY_CLIENT client);

    /**
     * The expert calls live under /expert rather than /help, though they share this interface.
     */
    @POST("/expert/expertList")
    FY_CLIENT getExpertList(@Body FY_CLIENT client);

    @POST("/expert/expertDetail")
    FY_CLIENT getExpertDetail(@Body FY_CLIENT client);

    @POST("/help/reply")
    FY_CLIENT replyHelp(@Body FY_CLIENT client);

    @POST("/help/usefulReview")
    FY_CLIENT usefulReview(@Body FY_CLIENT client);

    @POST("/help/cancelUsefulReview")
    FY_CLIENT cancelUsefulReview(@Body FY_CLIENT client);

    @POST("/help/recommendList")
    FY_CLIENT getRecommendList(@Body FY_CLIENT client);

    /**
     * The path keeps its numeric suffix, which the method name repeats; changing one does not
     * change the other.
     */
    @POST("/help/reviewList_1_2")
    FY_CLIENT getReviewList_1_2(@Body FY_CLIENT client);

}
