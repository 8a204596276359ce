package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;

/**
 * The user's notices (/message).
 */
public interface MessageHttpProtocol {

    @POST("/message/setReadedAll")
    FY_CLIENT setReadedAll(@Body FY_CLIENT client);
}
