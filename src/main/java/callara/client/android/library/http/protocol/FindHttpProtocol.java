/*
 * Declares tagged POST calls for app and game lists, nearby pets and users, and feeding-reference
 * data. That data includes diseases, knowledge, medicine lists and dose calculation, pet
 * introductions, age conversion and weight tests. Every method takes a caller tag and a FY_CLIENT
 * body and returns the FY_CLIENT reply.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

public interface FindHttpProtocol {

    @POST("/app/appList")
    FY_CLIENT getAppList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/game/gameList")
    FY_CLIENT getGameList(@Tag String tag, @Body FY_CLIENT client);

    /**
     * The server path ends in a suffix the method name lacks, so renaming the method leaves the
     * endpoint unchanged; the weight-test call below works the same way.
     */
    @POST("/search/nearPets_2_0")
    FY_CLIENT getNearPets(@Tag String tag, @Body FY_CLIENT client);

    @POST("/search/nearUsers")
    FY_CLIENT getNearUsers(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/getDiseaseList")
    FY_CLIENT getDiseaseList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/knowledgeList")
    FY_CLIENT getKnowledgeList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/medicine/calculate")
    FY_CLIENT getMedicineCalculate(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/medicine/list")
    FY_CLIENT getMedicineList(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/getPetIntroduce")
    FY_CLIENT getPetIntroduce(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/ageConvert")
    FY_CLIENT ageConvert(@Tag String tag, @Body FY_CLIENT client);

    @POST("/feedtreasury/weightTest_2_0_1")
    FY_CLIENT weightTest(@Tag String tag, @Body FY_CLIENT client);

}
