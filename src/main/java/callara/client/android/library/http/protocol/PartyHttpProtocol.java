/*
 * Declares POST calls under /activity for the full and personal activity lists, activity detail,
 * subscribing, unsubscribing and the user's activity feed. Each call carries a FY_CLIENT body and
 * returns the FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface PartyHttpProtocol {

    @POST("/activity/list")
    FY_CLIENT getAllPartyList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/activity/detail")
    FY_CLIENT getPartyDetail(@Tag String tag, @Body FY_CLIENT client);

    @POST("/activity/myList")
    FY_CLIENT getFeedPartyList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/activity/subscribe")
    FY_CLIENT subscribe(@Body FY_CLIENT client);

    @POST("/activity/cancelSubscribe")
    FY_CLIENT cancelSubscribe(@Body FY_CLIENT client);

    @POST("/activity/myActivityDynamic")
    FY_CLIENT myActivityDynamic(@Body FY_CLIENT client);

}
