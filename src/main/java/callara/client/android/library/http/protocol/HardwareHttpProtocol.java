/*
 * Declares POST calls under /device for binding and unbinding a device, turning it off, pet lists,
 * location and health data, and sports ranks. They also cover walk, real-time location and
 * Bluetooth toggles, notices and fences. None of them takes a @Tag argument, so Tag is not
 * imported and every method sends only its FY_CLIENT body and returns the FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;

public interface HardwareHttpProtocol {

    @POST("/device/sportsRanks")
    FY_CLIENT petSportsRanks(@Body FY_CLIENT client);

    @POST("/device/bind")
    FY_CLIENT deviceBind(@Body FY_CLIENT client);

    @POST("/device/off")
    FY_CLIENT deviceOff(@Body FY_CLIENT client);

    @POST("/device/petList")
    FY_CLIENT petList(@Body FY_CLIENT client);

    @POST("/device/petLocationList")
    FY_CLIENT petLocationList(@Body FY_CLIENT client);

    @POST("/device/petLocationStatus")
    FY_CLIENT petLocationStatus(@Body FY_CLIENT client);

    @POST("/device/healthList")
    FY_CLIENT petHealthList(@Body FY_CLIENT client);

    @POST("/device/petHealthStatus")
    FY_CLIENT petHealthStatus(@Body FY_CLIENT client);

    @POST("/device/uploadUserLocation")
    FY_CLIENT uploadUserLocaion(@Body FY_CLIENT client);

    /**
     * Walk, real-time location and Bluetooth each come as separate open and close paths rather
     * than one call with a flag in the body.
     */
    @POST("/device/openWalk")
    FY_CLIENT openWalk(@Body FY_CLIENT client);

    @POST("/device/closeWalk")
    FY_CLIENT closeWalk(@Body FY_CLIENT client);

    @POST("/device/info")
    FY_CLIENT deviceInfo(@Body FY_CLIENT client);

    @POST("/device/location")
    FY_CLIENT deviceLocation(@Body FY_CLIENT client);

    @POST("/device/cancelBind")
    FY_CLIENT cancelBind(@Body FY_CLIENT client);

    /**
     * Notice settings are read and written through two distinct paths, getNotice and setNotice.
     */
    @POST("/device/getNotice")
    FY_CLIENT getNotice(@Body FY_CLIENT client);

    @POST("/device/setNotice")
    FY_CLIENT setNotice(@Body FY_CLIENT client);

    @POST("/device/openRealTimeLocation")
    FY_CLIENT openRealTimeLocation(@Body FY_CLIENT client);

    @POST("/device/closeRealTimeLocation")
    FY_CLIENT closeRealTimeLocation(@Body FY_CLIENT client);

    @POST("/device/openBluetooth")
    FY_CLIENT openBluetooth(@Body FY_CLIENT client);

    @POST("/device/closeBluetooth")
    FY_CLIENT closeBluetooth(@Body FY_CLIENT client);

    @POST("/device/setFence")
    FY_CLIENT setFence(@Body FY_CLIENT client);
}
