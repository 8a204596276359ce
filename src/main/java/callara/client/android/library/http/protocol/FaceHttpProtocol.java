/*
 * Declares POST calls under /maps for fetching info, usage and center lists, deleting, reordering,
 * buying and listing purchase records. Each call takes a caller tag and a FY_CLIENT body and
 * returns a FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface FaceHttpProtocol {

    /**
     * Method names use face while the server paths use maps; the annotation string, not the name,
     * picks the endpoint.
     */
    @POST("/maps/info")
    FY_CLIENT faceInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/useList")
    FY_CLIENT faceUseList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/del")
    FY_CLIENT faceDelete(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/seq")
    FY_CLIENT faceSeq(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/list")
    FY_CLIENT faceCenterList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/buy")
    FY_CLIENT faceBuy(@Tag String tag, @Body FY_CLIENT client);

    @POST("/maps/buyRecords")
    FY_CLIENT faceBuyList(@Tag String tag, @Body FY_CLIENT client);

}
