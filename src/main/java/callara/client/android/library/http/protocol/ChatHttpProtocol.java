package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * Chat extras: places to send as a location (/poi) and chat backgrounds (/chat).
 */
public interface ChatHttpProtocol {

    @POST("/poi/list")
    FY_CLIENT listPOI(@Tag String tag, @Body FY_CLIENT client);

    @POST("/poi/search")
    FY_CLIENT searchPOI(@Tag String tag, @Body FY_CLIENT client);

    @POST("/chat/background/list")
    FY_CLIENT getBackgroundList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/chat/background/use")
    FY_CLIENT useBackground(@Tag String tag, @Body FY_CLIENT client);
}
