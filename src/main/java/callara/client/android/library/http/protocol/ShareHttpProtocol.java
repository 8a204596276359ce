/*
 * Declares the client's HTTP calls for shared posts, their reviews and likes, and several /search
 * and /recommend lists of pets and users, using Retrofit-style annotations. Each method POSTs one
 * FYPB.FY_CLIENT request envelope to a fixed relative path. The reply comes back as another
 * FY_CLIENT, returned directly rather than through a callback, so a call finishes before it
 * returns and should not run on the main thread. The methods keep no state of their own, so they
 * can be called in any order, and any ordering between them lies with the server.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * Method names and paths do not always match: partyShares posts to /share/activityShares and
 * getLikeUsers to /share/userLikes. Callers bind to the Java name and the server binds to the path
 * string, so renaming one leaves the other unchanged.
 */
public interface ShareHttpProtocol {

    @POST("/share/add")
    FYPB.FY_CLIENT addShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * None of these methods has a path or query argument, so any cursor or filter for this feed
     * has to be set inside the request envelope.
     */
    @POST("/share/latest")
    FYPB.FY_CLIENT newShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/friendShares
     * 获取关注用户动态列表
     */
    @POST("/share/friendShares")
    FYPB.FY_CLIENT friendShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/userShares
     * 获取单个用户动态列表
     */
    @POST("/share/userShares")
    FYPB.FY_CLIENT userShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/petShares
     * 获取宠物动态列表
     */
    @POST("/share/petShares")
    FYPB.FY_CLIENT petShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/activityShares
     * 获取活动参与者的头像列表
     */
    @POST("/share/activityShares")
    FYPB.FY_CLIENT partyShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * The path carries no share id, so the target share can only be named inside the envelope.
     */
    @POST("/share/info")
    FYPB.FY_CLIENT getShareInfo(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/review
     * 评论
     */
    @POST("/share/review")
    FYPB.FY_CLIENT reviewShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/delReview
     * 删除评论
     */
    @POST("/share/delReview")
    FYPB.FY_CLIENT deleteShareReview(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/reviews_1_2
     * 获取评论列表
     */
    @POST("/share/reviews_1_2")
    FYPB.FY_CLIENT getShareReviews(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * Unlike likeShare and unlikeShare, /share/ignore has no reversing endpoint in this interface.
     */
    @POST("/share/ignore")
    FYPB.FY_CLIENT ignoreShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * Reviews are removed through deleteShareReview at /share/delReview, not through this path.
     */
    @POST("/share/del")
    FYPB.FY_CLIENT deleteShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * Its reverse, unlikeShare, posts to /share/unLike with a capital L. Paths are sent exactly as
     * written, so keep that casing when editing either method.
     */
    @POST("/share/like")
    FYPB.FY_CLIENT likeShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/unLike
     * 取消喜欢
     */
    @POST("/share/unLike")
    FYPB.FY_CLIENT unlikeShare(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/likes
     * 获取喜欢用户列表
     */
    @POST("/share/likes")
    FYPB.FY_CLIENT getShareLikes(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/userLikes
     * 获取我所有喜欢的动态ID列表
     */
    @POST("/share/userLikes")
    FYPB.FY_CLIENT getLikeUsers(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/userLikesMessage
     * 获取赞消息列表
     */
    @POST("/share/userLikesMessage")
    FYPB.FY_CLIENT getUserLikesMessage(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/search/nearPets_2_0
     * 查找附近宠物
     */
    @POST("/search/nearPets_2_0")
    FYPB.FY_CLIENT getNearPetList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/recommend/starPets
     * 获取明星宠物列表
     */
    @POST("/recommend/starPets")
    FYPB.FY_CLIENT getStarPetList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/recommend/newPets
     * 获取宠物列表
     */
    @POST("/recommend/newPets")
    FYPB.FY_CLIENT getNewComerPetList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/choice
     * 获取特选动态列表
     */
    @POST("/share/choice")
    FYPB.FY_CLIENT choiceShares(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/recommend/list
     * 获取推荐宠物列表
     */
    @POST("/recommend/list")
    FYPB.FY_CLIENT getRecommendPetList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/recommend/friendsLikes
     */
    @POST("/recommend/friendsLikes")
    FYPB.FY_CLIENT getFriendsLikePetList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/search/recommendUsers
     * 推荐用户列表
     */
    @POST("/search/recommendUsers")
    FYPB.FY_CLIENT getRecommendUserList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/dayRankList
     * 获取当日Hot20
     */
    @POST("/share/dayRankList")
    FYPB.FY_CLIENT getDayRankList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/share/historyRankList
     * 获取历史Hot20
     */
    @POST("/share/historyRankList")
    FYPB.FY_CLIENT getHistoryRankList(@Tag String tag, @Body FYPB.FY_CLIENT request);
}
