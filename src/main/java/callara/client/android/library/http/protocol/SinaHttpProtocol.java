/*
 * Calls Sina Weibo's open API instead of the app's own server. An access token is passed as a
 * plain parameter, and JSON replies decode into bean classes rather than FYPB envelopes.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.InviteSinaFriendBean;
import callara.client.android.retrofit.http.Field;
import callara.client.android.retrofit.http.FormUrlEncoded;
import callara.client.android.retrofit.http.GET;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Query;

public interface SinaHttpProtocol {

    /**
     * Reads mutual friends one page at a time; page and count go into the query string.
     */
    @GET("/2/friendships/friends/bilateral.json")
    GetSinaFriendsBean getBilateral(@Query("access_token") String accessToken, @Query("uid") String uid,
                        @Query("page") int page, @Query("count") int count);


    @FormUrlEncoded
    @POST("/2/messages/invite.json")
    InviteSinaFriendBean inviteFriend(@Field("access_token") String accessToken, @Field("uid") String uid,
                                          @Field("data") String data);

}
