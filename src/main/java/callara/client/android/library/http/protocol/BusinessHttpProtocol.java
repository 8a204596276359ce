/*
 * Declares request methods that each send a FY_CLIENT message as the POST body to one fixed server
 * path and return a FY_CLIENT reply. They cover SMS-code login, version and configuration checks,
 * stickers, push and upload tokens, chat privacy, daily sign-in, reports, prepayment and resource
 * updates. Each method returns the reply as its value, not a call wrapper, so the caller receives
 * the result directly.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface BusinessHttpProtocol {

    @POST("/login/getSmsCode")
    FY_CLIENT getVerifyCode(@Tag String tag, @Body FY_CLIENT client);

    @POST("/login/checkSmsCode")
    FY_CLIENT checkVerifyCode(@Tag String tag, @Body FY_CLIENT client);

    @POST("/login/checkVersion")
    FY_CLIENT checkVersion(@Tag String tag, @Body FY_CLIENT client);

    @POST("/login/getConfigure")
    FY_CLIENT getConfigure(@Tag String tag, @Body FY_CLIENT client);

    @POST("/system/sticker/categoryList")
    FY_CLIENT stickerCategoryList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/system/sticker/categoryInfo")
    FY_CLIENT stickerCategoryInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/user/updateToken")
    FY_CLIENT updatePushToken(@Body FY_CLIENT client);

    @POST("/upload/getToken")
    FY_CLIENT getUploadToken(@Body FY_CLIENT client);

    @POST("/user/getChatPrivacy")
    FY_CLIENT getChatPrivacy(@Body FY_CLIENT client);

    @POST("/user/updateChatPrivacy")
    FY_CLIENT updateChatPrivacy(@Body FY_CLIENT client);

    @POST("/score/daySign")
    FY_CLIENT daySign(@Tag String tag, @Body FY_CLIENT client);

    @POST("/system/report")
    FY_CLIENT report(@Tag String tag, @Body FY_CLIENT client);

    @POST("/swiftpass/prepayment")
    FY_CLIENT prepayment(@Tag String tag, @Body FY_CLIENT client);

    @POST("/resource/update")
    FY_CLIENT updateResource(@Body FY_CLIENT client);

}
