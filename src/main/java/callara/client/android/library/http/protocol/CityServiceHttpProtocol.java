/*
 * Declares POST calls for the city-service business list, map data, categories, search and detail,
 * all under the /cityserver/business prefix. Each call sends and returns a FY_CLIENT message.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface CityServiceHttpProtocol {

    @POST("/cityserver/business/list")
    FY_CLIENT getBusinessList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cityserver/business/maps")
    FY_CLIENT getBusinessMapInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cityserver/business/categoryList")
    FY_CLIENT getCategoryList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/cityserver/business/search")
    FY_CLIENT searchBusiness(@Body FY_CLIENT client);

    @POST("/cityserver/business/info")
    FY_CLIENT getBusinessInfo(@Body FY_CLIENT client);
}
