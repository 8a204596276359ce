/*
 * Declares POST calls for pet records and events, and for pet detail, add, update and delete. It
 * also covers notice open, reopen, info, history, finish-time change and close, food lists and
 * detail, and race and breed lookups. Each call sends a FY_CLIENT body and returns the FY_CLIENT
 * reply. The record list, detail, notice, food, race and breed calls also take a caller tag; the
 * other record calls and pet add, update and delete do not.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface PetHttpProtocol {

    @POST("/pet/record/list")
    FY_CLIENT petRecordList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/record/del")
    FY_CLIENT petRecordDel(@Body FY_CLIENT client);

    @POST("/pet/record/addEvent")
    FY_CLIENT petRecordAddEvent(@Body FY_CLIENT client);

    @POST("/pet/record/addText")
    FY_CLIENT petRecordAddText(@Body FY_CLIENT client);

    @POST("/pet/record/eventList")
    FY_CLIENT petRecordEventList(@Body FY_CLIENT client);

    @POST("/pet/info")
    FY_CLIENT getPetDetail(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/add")
    FY_CLIENT addPet(@Body FY_CLIENT client);

    /**
     * The method is named only update, but its path ties it to /pet/update.
     */
    @POST("/pet/update")
    FY_CLIENT update(@Body FY_CLIENT client);

    @POST("/pet/delete")
    FY_CLIENT delPet(@Body FY_CLIENT client);

    @POST("/pet/notice/open")
    FY_CLIENT petNoticeOpen(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/notice/reOpen")
    FY_CLIENT petNoticeReOpen(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/notice/info")
    FY_CLIENT petNoticeInfo(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/notice/history")
    FY_CLIENT petNoticeHistory(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/notice/finish")
    FY_CLIENT petNoticeFinish(@Tag String tag, @Body FY_CLIENT client);

    /**
     * This sits under /pet/notice like the other notice calls but has its own path, apart from the
     * finish call above.
     */
    @POST("/pet/notice/updateFinishTime")
    FY_CLIENT updateFinishTime(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/notice/close")
    FY_CLIENT petNoticeClose(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/foodList")
    FY_CLIENT getPetFoodList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/foodInfo")
    FY_CLIENT getPetFoodDetail(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/race")
    FY_CLIENT getPetRaces(@Tag String tag, @Body FY_CLIENT client);

    @POST("/pet/breed")
    FY_CLIENT getPetBreeds(@Tag String tag, @Body FY_CLIENT client);

    /**
     * Hot breeds come from a different path than the full breed list above, so each needs its own
     * request.
     */
    @POST("/pet/hotBreed")
    FY_CLIENT getHotPetBreeds(@Tag String tag, @Body FY_CLIENT client);
}
