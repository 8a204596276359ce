/*
 * Declares a single tagged POST call to /shop/index that sends a FY_CLIENT body and returns the
 * FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface MallHttpProtocol {

    @POST("/shop/index")
    FY_CLIENT getShopIndex(@Tag String tag, @Body FY_CLIENT client);

}
