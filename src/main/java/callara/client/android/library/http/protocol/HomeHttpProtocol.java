/*
 * Declares a single tagged POST call to /home/weather that sends a FY_CLIENT body and returns the
 * FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface HomeHttpProtocol {

    @POST("/home/weather")
    FY_CLIENT getWeather(@Tag String tag, @Body FY_CLIENT client);
}
