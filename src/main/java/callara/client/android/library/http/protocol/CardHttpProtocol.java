/*
 * Maps card list, add, delete, info, ordering and usage-history requests, plus one help-replace
 * and one home-page request, to POST paths. Each method takes a caller tag and a FY_CLIENT body
 * and returns the FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface CardHttpProtocol {

    @POST("/cards/list")
    FY_CLIENT getCardList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cards/add")
    FY_CLIENT addCardReq(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cards/del")
    FY_CLIENT delCardReq(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cards/info")
    FY_CLIENT getCardInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cards/seq")
    FY_CLIENT seqCards(@Tag String tag, @Body FY_CLIENT client);

    /**
     * This method and the home-page method sit outside the /cards prefix. Their annotation
     * strings, not this interface, decide which server path they hit.
     */
    @POST("/help/replace")
    FY_CLIENT replaceHelp(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cards/usedList")
    FY_CLIENT getCardUsedList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/home/homePage")
    FY_CLIENT getHomePage(@Tag String tag, @Body FY_CLIENT client);
}
